/*
 * Base for a field that repeats every inc units from start, such as every 15 minutes from 0; it
 * finds the next slot at or after a time and leaves the clearing of finer fields to subclasses
 * through truncate.
 */
package com.dalsatro.n6platform.util.date.cron.generic;

import com.dalsatro.n6platform.util.date.cron.CronElement;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.ValueRange;

public abstract class AbstractIncrement implements CronElement {

    private final int start;
    private final int inc;
    private final long max;
    private final long min;
    private final ChronoField field;
    private final ChronoUnit parentUnit;

    protected AbstractIncrement(int start, int inc, ChronoField field, ChronoUnit parentUnit) {
        this.start = start;
        if (inc <= 0) {
            throw new IllegalArgumentException("increment must be > 0");
        }
        this.inc = inc;
        this.field = field;
        this.parentUnit = parentUnit;
        ValueRange range = field.range();
        this.max = range.getMaximum();
        this.min = range.getMinimum();
    }

    @Override
    public ZonedDateTime nextOrSame(final ZonedDateTime current, ZonedDateTime after) {
        int value = current.get(field);
        if (value <= start) {
            return value == start ? current : truncate(current.with(field, start));
        }
        // The bound shrinks to the current period's real limit, e.g. 28 for day-of-month in a
        // 28-day February. With start 0, inc 15 and minute 20 the loop lands on 30; at minute 50
        // it passes 45 and ends, rolling to the next hour at the field's minimum.
        long last = Math.min(max, field.rangeRefinedBy(current).getMaximum());
        for (int i = start; i <= last; i += inc) {
            if (i == value) {
                return current;
            } else if (i > value) {
                return truncate(current.with(field, i));
            }
        }

        return truncate(current.plus(1, parentUnit).with(field, min));
    }

    protected abstract ZonedDateTime truncate(ZonedDateTime current);

    @Override
    public String toString() {
        return "starting at " + start + " incrementing with " + inc;
    }
}
