/*
 * Parses year ranges through the inherited RangeParser and builds each one as a YearRange on
 * YEAR_OF_ERA within YEARS, keeping the parsed step.
 */
package com.dalsatro.n6platform.util.date.cron.year;

import com.dalsatro.n6platform.util.date.cron.CronElement;
import com.dalsatro.n6platform.util.date.cron.generic.RangeParser;

import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;

public class YearRangeParser extends RangeParser {
    public YearRangeParser() {
        super(ChronoField.YEAR_OF_ERA, ChronoUnit.YEARS);
    }

    @Override
    protected CronElement build(int start, int end, int increment) {
        return new YearRange(start, end, increment, ChronoField.YEAR_OF_ERA, ChronoUnit.YEARS);
    }
}
