/*
 * Takes the date offset days before a month's last day through Util.getNearestWeekDayOfMonth;
 * nextOrSame repeats this from each next month's first day until a result is later than after or
 * equals current.
 */
package com.dalsatro.n6platform.util.date.cron.dayOfMonth;

import com.dalsatro.n6platform.util.date.cron.CronElement;
import com.dalsatro.n6platform.util.date.cron.Util;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAdjusters;

public class LastWeekDayOfMonth implements CronElement {

    private final int offset;

    public LastWeekDayOfMonth(final int offset) {
        // DAY_OF_MONTH allows at most 31, so offsets from 31 up are refused.
        if (offset >= ChronoField.DAY_OF_MONTH.range().getMaximum()) {
            throw new IllegalArgumentException("No month has more than " + offset + " days");
        }
        this.offset = offset;
    }

    @Override
    public ZonedDateTime nextOrSame(ZonedDateTime current, final ZonedDateTime after) {

        ZonedDateTime last = current;

        for (;;) {
            last = getLastWeekDayOfMonth(last);
            // The test is against after, so a result between current and after is passed over
            // unless it equals current.
            if (last.isAfter(after)) {
                break;
            }
            else if (last.isEqual(current)) {
                return last;
            }
            last = last.with(TemporalAdjusters.firstDayOfNextMonth());
        }

        return last;
    }

    private ZonedDateTime getLastWeekDayOfMonth(ZonedDateTime dateTime) {
        ZonedDateTime lastDayOfMonth = getLastDayOfMonth(dateTime);
        return Util.getNearestWeekDayOfMonth(lastDayOfMonth);
    }

    private ZonedDateTime getLastDayOfMonth(final ZonedDateTime dateTime) {
        ZonedDateTime lastDayOfMonth = dateTime.with(TemporalAdjusters.lastDayOfMonth());
        // Months not longer than offset are skipped: with offset 29 a 28-day February fails, and
        // 31 March minus 29 gives 2 March.
        while (lastDayOfMonth.getDayOfMonth() <= offset) {
            lastDayOfMonth = lastDayOfMonth.plusMonths(1).with(TemporalAdjusters.lastDayOfMonth());
        }
        lastDayOfMonth = lastDayOfMonth.minusDays(offset);
        return lastDayOfMonth;
    }

    @Override
    public String toString() {
        return "last weekday of month minus " + offset;
    }
}
