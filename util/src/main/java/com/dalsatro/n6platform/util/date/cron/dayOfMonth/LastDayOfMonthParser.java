/*
 * Reads "L-n" with one or two digits into a LastDayOfMonth with offset n; any other token, a bare
 * "L" included, gives null.
 */
package com.dalsatro.n6platform.util.date.cron.dayOfMonth;

import com.dalsatro.n6platform.util.date.cron.CronElement;
import com.dalsatro.n6platform.util.date.cron.CronElementParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LastDayOfMonthParser implements CronElementParser {

    private static final Pattern lastDayOffsetPattern = Pattern.compile("L-(\\d{1,2})");

    @Override
    public CronElement parse(final String s, final int i) {

        final Matcher lastDayOffsetMatcher = lastDayOffsetPattern.matcher(s);
        if (lastDayOffsetMatcher.matches()) {
            String group = lastDayOffsetMatcher.group(1);
            // The offset is not range-checked, so "L-40" counts back past the start of the month.
            int offset = Integer.parseInt(group);
            return new LastDayOfMonth(offset);
        }

        return null;
    }
}
