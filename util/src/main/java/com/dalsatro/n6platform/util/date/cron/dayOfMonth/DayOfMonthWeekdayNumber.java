package com.dalsatro.n6platform.util.date.cron.dayOfMonth;

import com.dalsatro.n6platform.util.date.cron.CronElement;
import com.dalsatro.n6platform.util.date.cron.Util;

import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;

/**
 * Represents the weekday nearest to a single day of the month (e.g. "1W" or "11W")
 */
public class DayOfMonthWeekdayNumber implements CronElement {

    private final int dayOfMonth;

    /**
     * Finds the target day itself, skipping months too short to hold it.
     */
    private final DayOfMonthNumber dayOfMonthNumber;

    DayOfMonthWeekdayNumber(int dayOfMonth) {

        // Valid range is 1 to 31. Only the day number is stored; the weekday adjustment happens in
        // nextOrSame.
        if (dayOfMonth > 31 || dayOfMonth < 1) {
            throw new IllegalArgumentException("Day of month values must be between 1 and 31");
        }

        this.dayOfMonth = dayOfMonth;
        this.dayOfMonthNumber = new DayOfMonthNumber(dayOfMonth);
    }

    @Override
    public ZonedDateTime nextOrSame(ZonedDateTime current, ZonedDateTime after) {

        ZonedDateTime day;
        // Picks a base date in the target month, then snaps it to a weekday through
        // Util.getNearestWeekDayOfMonth below.
        if (current.getDayOfMonth() == dayOfMonth) {
            day = current;
        } else if (current.getDayOfMonth() < dayOfMonth) {
            day = dayOfMonthNumber.nextOrSame(current, after);
        } else {
            // Past the target day, current may still be at or before the weekday that Util gives
            // for the target, which can lie after it.
            int nearestWeekDayOfMonth = Util.getNearestWeekDayOfMonth(current.withDayOfMonth(dayOfMonth)).getDayOfMonth();
            if (current.getDayOfMonth() == nearestWeekDayOfMonth) {
                day = current;
            } else if (current.getDayOfMonth() < nearestWeekDayOfMonth) {
                day = current.plusDays(1);
            } else {
                // Past that weekday too: moves to the next month long enough to hold the day.
                day = dayOfMonthNumber.nextOrSame(current, after);
            }
        }

        ZonedDateTime nearestWeekDayOfMonth = Util.getNearestWeekDayOfMonth(day);
        // A result earlier than after is moved to the next month long enough to hold the target
        // day, back to the target day, and snapped again on return.
        if (nearestWeekDayOfMonth.isBefore(after)) {
            nearestWeekDayOfMonth = dayOfMonthNumber.nextOrSame(
                    nearestWeekDayOfMonth.with(TemporalAdjusters.firstDayOfNextMonth()), after);
        }

        return Util.getNearestWeekDayOfMonth(nearestWeekDayOfMonth);
    }
}
