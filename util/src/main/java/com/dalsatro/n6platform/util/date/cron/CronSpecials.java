/*
 * Wildcard and no-value cron field markers that accept every date as it is.
 */
package com.dalsatro.n6platform.util.date.cron;

import java.time.ZonedDateTime;

public enum CronSpecials implements CronElement {
    NO_SPEC,ALL_SPEC;

    @Override
    public ZonedDateTime nextOrSame(ZonedDateTime current, ZonedDateTime after) {
        // Returning current unchanged tells the evaluation loop this field already matches.
        return current;
    }
}
