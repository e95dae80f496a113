/*
 * Turns a day-of-month token into a CronElement: "a-b" with one- or two-digit bounds becomes a
 * DayOfMonthNumberRange, a lone one- or two-digit number a DayOfMonthNumber, and any other token
 * gives null.
 */
package com.dalsatro.n6platform.util.date.cron.dayOfMonth;

import com.dalsatro.n6platform.util.date.cron.CronElement;
import com.dalsatro.n6platform.util.date.cron.CronElementParser;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DayOfMonthNumberParser implements CronElementParser {

    private static final Pattern dayOfMonthPattern = Pattern.compile("\\d{1,2}");
    private static final Pattern dayOfMonthRangePattern = Pattern.compile("(\\d{1,2})-(\\d{1,2})");

    @Override
    public CronElement parse(String s, int i) throws ParseException {

        CronElement ret = null;

        Matcher dayOfMonthRangeMatcher = dayOfMonthRangePattern.matcher(s);

        if (dayOfMonthRangeMatcher.matches()) {

            String from = dayOfMonthRangeMatcher.group(1);
            String to = dayOfMonthRangeMatcher.group(2);

            final int first = Integer.parseInt(from);
            final int last = Integer.parseInt(to);

            // The range bounds are not checked here, so "0-45" is passed on as it stands.
            return new DayOfMonthNumberRange(first, last);
        }

        final Matcher dayOfMonthMatcher = dayOfMonthPattern.matcher(s);
        if (dayOfMonthMatcher.matches()) {
            int dayNumber = Integer.parseInt(s);
            try {
                ret = new DayOfMonthNumber(dayNumber);
            } catch (IllegalArgumentException e) {
                throw new ParseException(e.getMessage(), i);
            }
        }

        return ret;

    }
}
