/*
 * Fixed-period ManagedJob: the delay before each next run is simply the configured period, and the
 * projected next start is the last completion plus that period. The job registers itself as a
 * listener on the period config so a change reaches ManagedJob.configChanged, and it removes that
 * listener on shutdown.
 */
package com.dalsatro.n6platform.server.system.jobs.internal;

import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.content.log.ContentLogFactory;
import com.dalsatro.n6platform.server.core.incidents.IncidentTracker;
import com.dalsatro.n6platform.server.system.jobs.Job;

import java.util.Date;

/**
 * Job representation for fixed rate type of schedule
 */
public class FixedRateJob extends ManagedJob {

    private final DurationConfig period;

    public FixedRateJob(Job job, DurationConfig period, DurationConfig maxDuration, IncidentTracker incidentTracker, BooleanConfig enabled, ContentLogFactory contentLogFactory) {
        super(job, maxDuration, incidentTracker, enabled, contentLogFactory);
        this.period = period;
        period.addListener(this);
    }

    public DurationConfig getPeriod() {
        return period;
    }

    @Override
    public Date getNextStart() {
        // Null while disabled, while running, or before the first completion; e.g. a completion at
        // 10000 ms with a 2000 ms period gives 12000 ms.
        return enabled.get() && !running.get() && lastCompletion.get() != null ? new Date(lastCompletion.get().getTime() + period.getMilliseconds()) : null;
    }

    @Override
    public long getDelayToNextRun() {
        return period.getMilliseconds();
    }

    @Override
    public void shutdown() {
        period.removeListener(this);
        super.shutdown();
    }
}
