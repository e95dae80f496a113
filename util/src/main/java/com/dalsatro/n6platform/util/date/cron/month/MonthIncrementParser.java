/*
 * Parser for month step expressions: the inherited IncrementParser is configured with
 * MONTH_OF_YEAR and YEARS, and the build hook turns each parsed start and step into a
 * MonthIncrement.
 */
package com.dalsatro.n6platform.util.date.cron.month;

import com.dalsatro.n6platform.util.date.cron.CronElement;
import com.dalsatro.n6platform.util.date.cron.generic.IncrementParser;

import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;

public class MonthIncrementParser extends IncrementParser {
    public MonthIncrementParser() {
        super(ChronoField.MONTH_OF_YEAR, ChronoUnit.YEARS);
    }

    @Override
    protected CronElement build(int start, int increment) {
        return new MonthIncrement(start, increment);
    }
}
