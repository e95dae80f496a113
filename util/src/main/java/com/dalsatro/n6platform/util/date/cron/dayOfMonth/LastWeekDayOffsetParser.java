/*
 * Reads "LW+n" or "LW-n" with one or two digits into a LastWeekDayOffset with increment 1 for plus
 * and -1 for minus; other tokens give null.
 */
package com.dalsatro.n6platform.util.date.cron.dayOfMonth;

import com.dalsatro.n6platform.util.date.cron.CronElement;
import com.dalsatro.n6platform.util.date.cron.CronElementParser;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LastWeekDayOffsetParser implements CronElementParser {

    private final Pattern lastWeekDayOffsetPattern = Pattern.compile("LW([+-])(\\d{1,2})");

    @Override
    public CronElement parse(final String s, final int i) throws ParseException {

        final Matcher lastWeekDayOffsetMatcher = lastWeekDayOffsetPattern.matcher(s);

        if (lastWeekDayOffsetMatcher.matches()) {
            String operator = lastWeekDayOffsetMatcher.group(1);
            // The pattern admits only + or -, so anything but "+" is "-".
            int increment = operator.equals("+") ? 1 : -1;
            String group = lastWeekDayOffsetMatcher.group(2);
            int offset = Integer.parseInt(group);

            try {
                return new LastWeekDayOffset(offset, increment);
            } catch (IllegalArgumentException e) {
                throw new ParseException(e.getMessage(), i);
            }
        }

        return null;
    }
}
