/*
 * Base for a field limited to start..end with a step, checked against the field's overall bounds
 * when built. nextOrSame returns the time unchanged on a step value, moves it up to the next step
 * inside the range, or otherwise rolls to the next parent unit at start, with subclasses deciding
 * through truncate which finer fields are reset.
 */
package com.dalsatro.n6platform.util.date.cron.generic;

import com.dalsatro.n6platform.util.date.cron.CronElement;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.ValueRange;

public abstract class AbstractRange implements CronElement {
    protected final int start;
    protected final int end;
    private final int increment;
    protected final ChronoField field;
    private final ChronoUnit parentUnit;

    protected AbstractRange(int start, int end, int increment, ChronoField field, ChronoUnit parentUnit) {
        this.start = start;
        this.end = end;
        this.increment = increment;
        if (increment < 1) {
            throw new RuntimeException("Range increment must be greater than 0, but is " + increment);
        }
        this.field = field;
        this.parentUnit = parentUnit;
        ValueRange range = field.range();
        long max = range.getMaximum();
        long min = range.getMinimum();
        if (start < min) {
            throw new RuntimeException("start of range " + start + " is less than min " + min + " " + field.name());
        }
        if (end > max) {
            throw new RuntimeException("end of range " + end + " is large than max " + max + " " + field.name());
        }
    }

    @Override
    public ZonedDateTime nextOrSame(final ZonedDateTime current, ZonedDateTime after) {
        int value = current.get(field);
        if (value == start) {
            return current;
        } else if (value < start) {
            return truncate(current.with(field, start));
        } else if (value <= end) {

            // Steps from start; with 10-20/4 and value 15 it returns 18, while value 19 finds no
            // step (22 exceeds 20) and falls through to the roll-over below.
            for (int i = start + increment; i <= end; i += increment) {
                if (i == value) {
                    return current;
                } else if (i > value) {
                    return truncate(current.with(field, i));
                }
            }
        }
        // no match left in this range -> we move to next higher value (e.g. month)
        ZonedDateTime jump = current.plus(1, parentUnit);
        // Truncating before setting start clears the finer fields of the jumped time; e.g. at
        // minute 21 with 10-20, the next hour is cut back and its minute set to 10.
        ZonedDateTime truncated = truncate(jump);
        return truncated.with(field, start);
    }


    protected abstract ZonedDateTime truncate(ZonedDateTime current);

    @Override
    public String toString() {
        // Prints one value for a single-value range and omits a step of 1, e.g. 5, 10-20 or
        // 10-20/4.
        if (start == end) {
            return String.valueOf(end);
        } else {
            String desc = start + "-" + end;
            if (increment > 1) {
                desc += "/" + increment;
            }
            return desc;
        }
    }
}
