/*
 * Reads a one- or two-digit day, optionally followed by "W", into a DayOfMonthWeekdayNumber; any
 * other token gives null.
 */
package com.dalsatro.n6platform.util.date.cron.dayOfMonth;

import com.dalsatro.n6platform.util.date.cron.CronElement;
import com.dalsatro.n6platform.util.date.cron.CronElementParser;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DayOfMonthWeekdayNumberParser implements CronElementParser {

    /**
     * The W is optional, so a bare "11" matches here as well as "11W".
     */
    private static final Pattern dayOfMonthWeekdayPattern = Pattern.compile("(\\d{1,2})W?");

    @Override
    public CronElement parse(String s, int i) throws ParseException {

        final Matcher matcher = dayOfMonthWeekdayPattern.matcher(s);

        if (matcher.matches()) {
            String group = matcher.group(1);
            int dayNumber = Integer.parseInt(group);
            try {
                return new DayOfMonthWeekdayNumber(dayNumber);
            } catch (IllegalArgumentException e) {
                throw new ParseException(e.getMessage(), i);
            }
        }
        return null;
    }
}
