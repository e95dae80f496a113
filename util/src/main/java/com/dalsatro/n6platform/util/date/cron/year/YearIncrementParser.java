/*
 * Parser for year step expressions: the inherited IncrementParser does the parsing with
 * YEAR_OF_ERA and YEARS, and build wraps each parsed start and step in a YearIncrement.
 */
package com.dalsatro.n6platform.util.date.cron.year;

import com.dalsatro.n6platform.util.date.cron.CronElement;
import com.dalsatro.n6platform.util.date.cron.generic.IncrementParser;

import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;

public class YearIncrementParser extends IncrementParser {

    public YearIncrementParser() {
        super(ChronoField.YEAR_OF_ERA, ChronoUnit.YEARS);
    }

    @Override
    protected CronElement build(int start, int increment) {
        return new YearIncrement(start, increment);
    }
}
