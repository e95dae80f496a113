package com.dalsatro.n6platform.util.date.cron;

import java.time.ZonedDateTime;

/**
 * One value of a cron field. It returns the current date when that date matches, or the next date
 * that does.
 */
public interface CronElement {
    /**
     * Checks if current date is valid or needs to be adjusted.
     * @param current current date, in case nextOrSame is invoked for a sequence of elements
     * @param after original date
     * @return a next date time. The time shoud be on or after the "after" parameter, and on or after the "current" parameter.
     */
    ZonedDateTime nextOrSame(ZonedDateTime current, ZonedDateTime after);
}
