/*
 * Parses a start-end token with an optional /step, such as 10-30/5, into a Range for the
 * configured field; text of any other shape yields null.
 */
package com.dalsatro.n6platform.util.date.cron.generic;

import com.dalsatro.n6platform.util.date.cron.CronElement;
import com.dalsatro.n6platform.util.date.cron.CronElementParser;

import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RangeParser implements CronElementParser {
    /**
     * Ends take one to four digits, the step one or two; matches() requires the whole text to fit.
     */
    private static final Pattern range = Pattern.compile("(?<start>\\d{1,4})-(?<end>\\d{1,4})(/(?<increment>\\d{1,2}))?");
    private final ChronoField field;
    private final ChronoUnit parentUnit;

    public RangeParser(ChronoField field, ChronoUnit parentUnit) {

        this.field = field;
        this.parentUnit = parentUnit;
    }


    @Override
    public CronElement parse(String s, int position) {

        Matcher rangeMatcher = range.matcher(s);
        if (rangeMatcher.matches()) {
            String startGroup = rangeMatcher.group("start");
            String endGroup = rangeMatcher.group("end");
            String incrementGroup = rangeMatcher.group("increment");
            int start = Integer.parseInt(startGroup);
            int end = Integer.parseInt(endGroup);
            // A missing step means every value, so 10-30 becomes Range(10, 30, 1); out-of-bounds
            // ends and a zero step are rejected by Range's constructor.
            int increment = 1;
            if (incrementGroup != null) {
                increment = Integer.parseInt(incrementGroup);
            }

            return build(start, end, increment);
        }
        return null;
    }

    protected CronElement build(int start, int end, int increment) {
        return new Range(start, end, increment, field, parentUnit);
    }



}
