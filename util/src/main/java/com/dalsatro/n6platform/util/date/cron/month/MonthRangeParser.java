/*
 * Parses month ranges written with names, such as MAR-SEP or JAN-DEC/3, into MonthRange objects
 * and hands any other text to the inherited RangeParser. Names become numbers through
 * Util.monthMap, and build fixes the field to MONTH_OF_YEAR within YEARS.
 */
package com.dalsatro.n6platform.util.date.cron.month;

import com.dalsatro.n6platform.util.date.cron.CronElement;
import com.dalsatro.n6platform.util.date.cron.Util;
import com.dalsatro.n6platform.util.date.cron.generic.RangeParser;

import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MonthRangeParser extends RangeParser {
    /**
     * Accepts only uppercase three-letter names, and matches() below needs the whole string, so
     * input like mar-sep goes to the inherited parser.
     */
    private static final Pattern monthRangePattern = Pattern.compile(
            "(JAN|FEB|MAR|APR|MAY|JUN|JUL|AUG|SEP|OCT|NOV|DEC)-(JAN|FEB|MAR|APR|MAY|JUN|JUL|AUG|SEP|OCT|NOV|DEC)(/(?<increment>\\d{1,2}))?");

    public MonthRangeParser() {
        super(ChronoField.MONTH_OF_YEAR, ChronoUnit.YEARS);
    }

    @Override
    public CronElement parse(String value, int index) {
        Matcher m = monthRangePattern.matcher(value);
        if (m.matches()) {
            String startString = m.group(1);
            String endString = m.group(2);
            String incrString = m.group("increment");
            int start = Util.monthMap().get(startString);
            int end = Util.monthMap().get(endString);
            // With no step every month in the range counts. The pattern allows at most two digits,
            // so parseInt cannot overflow; for JAN-DEC/3 the increment is 3.
            int increment;
            if (incrString == null) {
                increment = 1;
            } else {
                increment = Integer.parseInt(incrString);
            }
            return build(start, end, increment);
        }
        return super.parse(value, index);
    }

    @Override
    protected CronElement build(int start, int end, int increment) {
        return new MonthRange(start, end, increment, ChronoField.MONTH_OF_YEAR, ChronoUnit.YEARS);
    }
}
