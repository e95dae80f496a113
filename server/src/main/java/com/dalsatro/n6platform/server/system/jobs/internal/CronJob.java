/*
 * Cron-driven ManagedJob: each delay runs from now to the next cron fire time. The fire time
 * handed out last is remembered, so the same instant is not handed out twice in a row. The job
 * listens to its cron schedule config so edits reach ManagedJob.configChanged, and it drops that
 * listener on shutdown before the base shutdown runs.
 */
package com.dalsatro.n6platform.server.system.jobs.internal;

import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.CronScheduleConfig;
import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.content.log.ContentLogFactory;
import com.dalsatro.n6platform.server.core.incidents.IncidentTracker;
import com.dalsatro.n6platform.server.system.jobs.Job;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Job representation for cron type of schedule
 */
public class CronJob extends ManagedJob {

    private final CronScheduleConfig cronScheduleConfig;

    public CronJob(Job job, CronScheduleConfig cronScheduleConfig, DurationConfig maxDuration, IncidentTracker incidentTracker, BooleanConfig enabled, ContentLogFactory contentLogFactory) {
        super(job, maxDuration, incidentTracker, enabled, contentLogFactory);
        this.cronScheduleConfig = cronScheduleConfig;
        cronScheduleConfig.addListener(this);
    }

    public CronScheduleConfig getCronScheduleConfig() {
        return cronScheduleConfig;
    }

    @Override
    public Date getNextStart() {
        Instant now = Instant.now();
        // No projection while disabled or running; a null from getTimeAfter also yields null.
        Instant next = enabled.get() && !running.get() ? cronScheduleConfig.get().getTimeAfter(now) : null;
        return next == null ? null : Date.from(next);
    }


    /**
     * Fire instant returned by the last getDelayToNextRun call, not the moment the job actually
     * started.
     */
    private final AtomicReference<Instant> cronJobLastStart = new AtomicReference<>();

    @Override
    public long getDelayToNextRun() {
        Instant now = Instant.now();
        Instant nextValidTimeAfter = now;
        // If the task fires early, say 3 ms before fire time M, getTimeAfter yields M again, which
        // equals the stored instant, so the loop moves on to the following fire time.
        do {
            nextValidTimeAfter = cronScheduleConfig.get().getTimeAfter(nextValidTimeAfter);
        } while (cronJobLastStart.get() != null && cronJobLastStart.get().equals(nextValidTimeAfter));
        cronJobLastStart.set(nextValidTimeAfter);
        return Duration.between(now, nextValidTimeAfter).toMillis();
    }

    @Override
    public void shutdown() {
        cronScheduleConfig.removeListener(this);
        super.shutdown();
    }
}
