/*
 * Parses a last-weekday-of-month token, a single digit followed by L such as 5L, into a
 * LastDayOfWeek element; other text yields null.
 */
package com.dalsatro.n6platform.util.date.cron.dayOfWeek;

import com.dalsatro.n6platform.util.date.cron.CronElement;
import com.dalsatro.n6platform.util.date.cron.CronElementParser;
import com.dalsatro.n6platform.util.date.cron.Util;

import java.time.DayOfWeek;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LastDayOfWeekParser implements CronElementParser {

    private static final Pattern lastDayOffsetPattern = Pattern.compile("(\\d)L");

    @Override
    public CronElement parse(String s, int position) {
        Matcher lastDayOffsetMatcher = lastDayOffsetPattern.matcher(s);
        if (lastDayOffsetMatcher.matches()) {
            String group = lastDayOffsetMatcher.group(1);
            int day = Integer.parseInt(group);

            // The digit is mapped to a weekday by Util; any digit 0 to 9 passes the pattern.
            DayOfWeek dayOfWeek = Util.getDayOfWeek(day);
            return new LastDayOfWeek(dayOfWeek);
        }
        return null;
    }

}
