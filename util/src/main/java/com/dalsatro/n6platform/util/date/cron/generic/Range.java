/*
 * Concrete range whose truncate cuts to the field's own base unit, so for minute-of-hour the
 * seconds and nanoseconds are zeroed while the minute stays.
 */
package com.dalsatro.n6platform.util.date.cron.generic;

import com.dalsatro.n6platform.util.date.cron.CronElement;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;

public class Range extends AbstractRange implements CronElement {
    public Range(int min, int max, int increment, ChronoField field, ChronoUnit parentUnit) {
        super(min, max, increment, field, parentUnit);
    }

    @Override
    protected ZonedDateTime truncate(ZonedDateTime current) {
        return current.truncatedTo(field.getBaseUnit());
    }


}
