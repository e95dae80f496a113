/*
 * Matches one fixed day of the month: nextOrSame keeps a date already on that day, else moves
 * month by month, skipping months too short for the day, and sets it, keeping the time of day.
 */
package com.dalsatro.n6platform.util.date.cron.dayOfMonth;

import com.dalsatro.n6platform.util.date.cron.CronElement;

import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;

/**
 * Represents a single day of the month (e.g. "1" or "11")
 */
public class DayOfMonthNumber implements CronElement {

    private final int dayOfMonth;

    DayOfMonthNumber(int dayOfMonth) {

        if (dayOfMonth > 31 || dayOfMonth < 1) {
            throw new IllegalArgumentException("Day of month values must be between 1 and 31");
        }

        this.dayOfMonth = dayOfMonth;
    }

    @Override
    public ZonedDateTime nextOrSame(ZonedDateTime current, ZonedDateTime after) {

        if (current.getDayOfMonth() == dayOfMonth) {
            return current;
        }

        if (current.getDayOfMonth() > dayOfMonth) {
            current = current.with(TemporalAdjusters.firstDayOfNextMonth());
        }

        // Example: target 30 from 31 January gives 1 February; February ends before the 30th, so
        // March is tried and 30 March returned.
        while (current.with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth() < dayOfMonth) {
            current = current.with(TemporalAdjusters.firstDayOfNextMonth());
        }

        return current.withDayOfMonth(dayOfMonth);
    }
}
