/*
 * Recognises a single month name such as FEB and turns it into a one-month MonthRange. Any other
 * text goes to the inherited SingleParser.
 */
package com.dalsatro.n6platform.util.date.cron.month;

import com.dalsatro.n6platform.util.date.cron.CronElement;
import com.dalsatro.n6platform.util.date.cron.Util;
import com.dalsatro.n6platform.util.date.cron.generic.SingleParser;

import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * single month,like FEB
 */
public class MonthSingleParser extends SingleParser {
    private static final Pattern monthNamesPattern = Pattern.compile("(JAN|FEB|MAR|APR|MAY|JUN|JUL|AUG|SEP|OCT|NOV|DEC)");

    public MonthSingleParser() {
        super(ChronoField.MONTH_OF_YEAR, ChronoUnit.YEARS);
    }

    @Override
    public CronElement parse(String value, int index) {
        Matcher m = monthNamesPattern.matcher(value);
        // The looked-up month is both start and end, so FEB yields a range that covers only that
        // month.
        if (m.matches()) {
            String monthString = m.group();
            int month = Util.monthMap().get(monthString);
            return build(month, month);
        }
        return super.parse(value, index);
    }

    @Override
    protected CronElement build(int start, int end) {
        return new MonthRange(start, end, 1, ChronoField.MONTH_OF_YEAR, ChronoUnit.YEARS);
    }
}
