/*
 * Parses a bare number into a one-value Range for the configured field, or null when the text is
 * not one to four digits.
 */
package com.dalsatro.n6platform.util.date.cron.generic;

import com.dalsatro.n6platform.util.date.cron.CronElement;
import com.dalsatro.n6platform.util.date.cron.CronElementParser;

import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SingleParser implements CronElementParser{
    private static final Pattern single = Pattern.compile("\\d{1,4}");
    private final ChronoField field;
    private final ChronoUnit parentUnit;

    public SingleParser(ChronoField field, ChronoUnit parentUnit) {

        this.field = field;
        this.parentUnit = parentUnit;
    }


    @Override
    public CronElement parse(String s, int position) {

        Matcher singleMatcher = single.matcher(s);
        if (singleMatcher.matches()) {
            String valueString = singleMatcher.group(0);
            int value = Integer.parseInt(valueString);
            return build(value, value);
        }
        return null;
    }

    protected CronElement build(int start, int end) {
        // start equals end with step 1, so with 30 on minute-of-hour a time at minute 45 rolls to
        // minute 30 of the next hour, and one at minute 10 moves up to 30.
        return new Range(start, end, 1, field, parentUnit);
    }
}
