/*
 * Matches days start, start+inc, start+2·inc and so on in each month: nextOrSame jumps to start
 * while it still lies ahead in this month, else findDay scans the sequence and months are stepped
 * through from their 1st until one holds a match.
 */
package com.dalsatro.n6platform.util.date.cron.dayOfMonth;

import com.dalsatro.n6platform.util.date.cron.CronElement;

import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;

public class IncrementDayOfMonth implements CronElement {
    private final int start;
    private final int inc;

    IncrementDayOfMonth(int start, int inc) {
        this.start = start;
        this.inc = inc;
    }

    @Override
    public ZonedDateTime nextOrSame(ZonedDateTime current, ZonedDateTime after) {

        int day = current.getDayOfMonth();

        if (day < start && start <= current.toLocalDate().lengthOfMonth()) {
            return current.withDayOfMonth(start);
        }

        // findDay hands back the same instance when no matching day is left in the month
        ZonedDateTime ret;
        while ((ret = findDay(current)) == current) {
            current = current.with(TemporalAdjusters.firstDayOfNextMonth());
        }

        return ret;
    }

    private ZonedDateTime findDay(ZonedDateTime dateTime) {
        int day = dateTime.getDayOfMonth();
        int eom = dateTime.with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth();

        // Example: start 5, inc 10 on the 28th of a 31-day month: 5, 15 and 25 are too early and
        // 35 too late, so the next month's 5th is found.
        for (int i = start; i <= eom; i = i + inc) {
            if (i >= day) {
                return dateTime.withDayOfMonth(i);
            }
            // With inc 0 only start is tried; the break keeps i from repeating forever.
            if (inc == 0) {
                break;
            }
        }

        return dateTime;
    }

    @Override
    public String toString() {
        return "day of month starting at " + start + " incremented with " + inc;
    }
}
