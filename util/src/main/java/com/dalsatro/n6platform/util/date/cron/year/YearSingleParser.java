/*
 * Recognises an exact four-digit year and builds a YearRange that holds only that year. Any other
 * text goes to the inherited SingleParser.
 */
package com.dalsatro.n6platform.util.date.cron.year;

import com.dalsatro.n6platform.util.date.cron.CronElement;
import com.dalsatro.n6platform.util.date.cron.generic.SingleParser;

import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * single year,e.g. 1995
 */
public class YearSingleParser extends SingleParser {
    /**
     * Exactly four digits are checked with matches(), so 1995 is handled here while 95 or 12345
     * fall through. Four digits also keep parseInt from overflowing.
     */
    private static final Pattern yearPattern = Pattern.compile("\\d{4}");

    public YearSingleParser() {
        super(ChronoField.YEAR_OF_ERA, ChronoUnit.YEARS);
    }

    @Override
    public CronElement parse(String value, int from) {
        Matcher m = YearSingleParser.yearPattern.matcher(value);
        if (m.matches()) {
            String yearStr = m.group();
            int year = Integer.parseInt(yearStr);
            return build(year, year);
        }
        return super.parse(value, from);
    }

    @Override
    protected CronElement build(int start, int end) {
        return new YearRange(start, end, 1, ChronoField.YEAR_OF_ERA, ChronoUnit.YEARS);
    }
}
