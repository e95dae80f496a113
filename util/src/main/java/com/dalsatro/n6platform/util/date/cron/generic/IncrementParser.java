package com.dalsatro.n6platform.util.date.cron.generic;

import com.dalsatro.n6platform.util.date.cron.CronElement;
import com.dalsatro.n6platform.util.date.cron.CronElementParser;

import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.ValueRange;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IncrementParser implements CronElementParser {
    /**
     * start may be empty, a star or up to four digits; inc needs one to four digits.
     */
    private static final Pattern interValPattern = Pattern.compile("(?<start>\\d{0,4}|\\*)/(?<inc>\\d{1,4})");
    private final ChronoField field;
    private final ChronoUnit parentUnit;
    private final int maximum;

    public IncrementParser(ChronoField field, ChronoUnit parentUnit) {

        this.field = field;
        this.parentUnit = parentUnit;
        ValueRange range = field.range();
        // The maximum is stored as an int, so fields whose range exceeds int are refused here.
        if (range.getMaximum() > Integer.MAX_VALUE) {
            throw new RuntimeException("not supported field " + field + ", max exceeds " + Integer.MAX_VALUE);
        }
        this.maximum = (int) range.getMaximum();
    }

    @Override
    public CronElement parse(String s, int position) {

        Matcher rangeMatcher = interValPattern.matcher(s);
        if (rangeMatcher.matches()) {
            String startGroup = rangeMatcher.group("start");
            String incGroup = rangeMatcher.group("inc");
            int start;
            if (startGroup.isEmpty() || startGroup.equals("*")) {
                start = 0;
            } else {
                start = Integer.parseInt(startGroup);
            }

            int inc = Integer.parseInt(incGroup);
            return build(start, inc);
        }
        return null;
    }

    protected CronElement build(int start, int inc) {
        return new Range(start, maximum, inc, field, parentUnit);
    }



}
