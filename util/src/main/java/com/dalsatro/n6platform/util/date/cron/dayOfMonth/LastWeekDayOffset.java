/*
 * Finds a date near each month's end from its last weekday, Monday to Friday: the minus form
 * counts back offset weekdays from it, the plus form adds offset calendar days, which can leave
 * the month. nextOrSame tries the previous month's result, then this month's, then the next
 * month's.
 */
package com.dalsatro.n6platform.util.date.cron.dayOfMonth;

import com.dalsatro.n6platform.util.date.cron.CronElement;

import java.time.DayOfWeek;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.EnumSet;

public class LastWeekDayOffset implements CronElement {

    private final boolean isPositive;
    private final int offset;

    private final EnumSet<DayOfWeek> weekdays = EnumSet.of(DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY,
            DayOfWeek.THURSDAY, DayOfWeek.FRIDAY);

    public LastWeekDayOffset(final int offset, int increment) {
        this.offset = offset;

        if (offset > 5 || offset < 0) {
            throw new IllegalArgumentException("Offset must be 0-5");
        }

        if (increment != -1 && increment != 1) {
            throw new IllegalArgumentException("Increment must be -1 or 1");
        }

        // Only 1 selects the plus form; -1, the only other value let through, selects minus.
        this.isPositive = increment == 1;
    }

    @Override
    public ZonedDateTime nextOrSame(final ZonedDateTime current, final ZonedDateTime after) {

        // The plus form can end in the following month: last month's result, if not before
        // current, comes first.
        ZonedDateTime previous = getLastWeekDayOfMonth(current.minusMonths(1));
        if (!previous.isBefore(current)) {
            return previous;
        }
        ZonedDateTime next = getLastWeekDayOfMonth(current);
        // If this month's result is already behind current, the next month's is taken.
        while (next.isBefore(current)) {
            next = getLastWeekDayOfMonth(current.with(TemporalAdjusters.firstDayOfNextMonth()));
        }

        return next;
    }


    private ZonedDateTime getLastWeekDayOfMonth(final ZonedDateTime dateTime) {
        final ZonedDateTime lastDayOfMonth = dateTime.with(TemporalAdjusters.lastDayOfMonth());
        int count = 0;
        ZonedDateTime last = lastDayOfMonth;
        label:
        for (;;) {
            if (weekdays.contains(last.getDayOfWeek())) {
                if (this.isPositive) {
                    // Plus example: from Friday the 30th in a 31-day month, offset 2 gives Sunday,
                    // the 1st of the next month.
                    last = last.plusDays(offset);
                    break label;
                } else if (count == offset) {
                    break label;
                }
                count++;
            }
            last = last.minusDays(1);
        }
        return last;
    }

    @Override
    public String toString() {
        return "last weekday of month " + (isPositive ? "plus" : "minus") + " " + offset;
    }
}
