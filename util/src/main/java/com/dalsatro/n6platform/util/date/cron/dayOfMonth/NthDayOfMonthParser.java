/*
 * Parses "d#n" tokens, the nth occurrence of a weekday in the month, into an NthDayOfMonth; the
 * weekday is a digit read by Util.getDayOfWeek or an upper-case three-letter name read by
 * Util.parseDayOfWeek, and other tokens give null.
 */
package com.dalsatro.n6platform.util.date.cron.dayOfMonth;

import com.dalsatro.n6platform.util.date.cron.CronElement;
import com.dalsatro.n6platform.util.date.cron.CronElementParser;
import com.dalsatro.n6platform.util.date.cron.Util;

import java.text.ParseException;
import java.time.DayOfWeek;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NthDayOfMonthParser implements CronElementParser {

    private final Pattern nthDayOfWeekByNumberPattern = Pattern.compile("(\\d)#(\\d)");
    private final Pattern nthDayOfWeekByNamePattern = Pattern.compile("(MON|TUE|WED|THU|FRI|SAT|SUN|[1-7])#(\\d)");

    @Override
    public CronElement parse(String s, int i) throws ParseException {

        final Matcher nthDayOfWeekMatcher = nthDayOfWeekByNumberPattern.matcher(s);
        final Matcher nthDayOfWeekByNameMatcher = nthDayOfWeekByNamePattern.matcher(s);

        // The digit form is tried first, so any "d#n" with a digit day, such as "2#3", takes this
        // branch.
        if (nthDayOfWeekMatcher.matches()) {
            String group1 = nthDayOfWeekMatcher.group(1);
            int day = Integer.parseInt(group1);

            String group2 = nthDayOfWeekMatcher.group(2);
            int nth = Integer.parseInt(group2);

            DayOfWeek dayOfWeek = Util.getDayOfWeek(day);

            // n is one digit, so 0 and 6 to 9 pass the pattern but fail the constructor's 1 to 5
            // check and are rethrown as a ParseException at position i.
            try {
                return new NthDayOfMonth(nth, dayOfWeek);
            } catch (IllegalArgumentException e) {
                throw new ParseException(e.getMessage(), i);
            }

        } else if (nthDayOfWeekByNameMatcher.matches()) {

            String group1 = nthDayOfWeekByNameMatcher.group(1);
            String group2 = nthDayOfWeekByNameMatcher.group(2);

            // Names are matched case-sensitively, so "mon#2" fits neither pattern and yields null.
            DayOfWeek dayOfWeek = Util.parseDayOfWeek(group1);
            int nth = Integer.parseInt(group2);

            try {
                return new NthDayOfMonth(nth, dayOfWeek);
            } catch (IllegalArgumentException e) {
                throw new ParseException(e.getMessage(), i);
            }
        }
        return null;
    }
}
