/*
 * Turns text of the form "L-nW" into a LastWeekDayOfMonth with offset n, and returns null for any
 * other text.
 */
package com.dalsatro.n6platform.util.date.cron.dayOfMonth;

import com.dalsatro.n6platform.util.date.cron.CronElement;
import com.dalsatro.n6platform.util.date.cron.CronElementParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LastWeekDayOfMonthParser implements CronElementParser {

    @Override
    public CronElement parse(String s, int i) {

        // Matches "L-nW" with up to two digits. The offset is not range-checked here.
        final Pattern lastWeekDayOffsetPattern = Pattern.compile("L-(\\d{1,2})W");

        final Matcher lastWeekDayOffsetMatcher = lastWeekDayOffsetPattern.matcher(s);
        if (lastWeekDayOffsetMatcher.matches()) {
            String group = lastWeekDayOffsetMatcher.group(1);
            int offset = Integer.parseInt(group);
            // Offsets 31 to 99 pass the pattern, but the constructor rejects them with an
            // IllegalArgumentException, which leaves this method uncaught rather than as a
            // ParseException.
            return new LastWeekDayOfMonth(offset);
        }
        return null;
    }
}
