/*
 * Turns a day-of-week token into a NextDayOfMonth via Util.parseDayOfWeek, returning null when
 * that gives null.
 */
package com.dalsatro.n6platform.util.date.cron.dayOfMonth;

import com.dalsatro.n6platform.util.date.cron.CronElement;
import com.dalsatro.n6platform.util.date.cron.CronElementParser;
import com.dalsatro.n6platform.util.date.cron.Util;

import java.time.DayOfWeek;

public class NextDayOfMonthParser implements CronElementParser {

    @Override
    public CronElement parse(String s, int i) {

        DayOfWeek day = Util.parseDayOfWeek(s);

        if (day == null) {
            return null;
        }

        return new NextDayOfMonth(day);
    }
}
