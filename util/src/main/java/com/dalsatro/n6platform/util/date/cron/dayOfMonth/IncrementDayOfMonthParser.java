/*
 * Parses "start/inc" tokens into an IncrementDayOfMonth, defaulting start to 1, checking start
 * against 31 and requiring an increment; tokens of another shape give null.
 */
package com.dalsatro.n6platform.util.date.cron.dayOfMonth;

import com.dalsatro.n6platform.util.date.cron.CronElement;
import com.dalsatro.n6platform.util.date.cron.CronElementParser;
import com.dalsatro.n6platform.util.date.cron.Util;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IncrementDayOfMonthParser implements CronElementParser {

    /**
     * Each group takes zero to two digits, so "/5", "5/" and "/" all match and reach the checks
     * below.
     */
    private static final Pattern interValPattern = Pattern.compile("(?<start>\\d{0,2})/(?<inc>\\d{0,2})");


    @Override
    public CronElement parse(String s, int i) throws ParseException {

        final Matcher interValMatcher = interValPattern.matcher(s);
        if (interValMatcher.matches()) {

            String startString = interValMatcher.group("start");
            String incString = interValMatcher.group("inc");
            int start;

            // A start that fails Util.tryParseInt counts as day 1 rather than an error.
            if (!Util.tryParseInt(startString)) {
                start = 1;
            } else {
                start = Integer.parseInt(startString);
            }
            // Only the upper bound is checked: "0/7" passes with start 0, and a start past a short
            // month's end is left to IncrementDayOfMonth, which moves on to later months.
            if (start > 31) {
                throw new ParseException("Start day of month must not be greater than 31.", i);
            }

            int inc;
            // The increment is required; one that fails Util.tryParseInt gives a ParseException at
            // position i. The increment is not range-checked here.
            if (!Util.tryParseInt(incString)) {
                throw new ParseException("'/' must be followed by an integer.", i);
            } else {
                inc = Integer.parseInt(incString);
            }

            return new IncrementDayOfMonth(start, inc);
        }

        return null;
    }
}
