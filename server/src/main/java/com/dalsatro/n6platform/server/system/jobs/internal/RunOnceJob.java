package com.dalsatro.n6platform.server.system.jobs.internal;

import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.content.log.ContentLogFactory;
import com.dalsatro.n6platform.server.core.incidents.IncidentTracker;
import com.dalsatro.n6platform.server.system.jobs.Job;
import com.dalsatro.n6platform.server.system.jobs.JobResult;

import java.util.Date;

/**
 * Job that runs once after the given delay and shuts itself down afterwards.
 */
public class RunOnceJob extends ManagedJob {

    private final Date expectedStart;
    private final Runnable onDone;
    private final Runnable postDone;

    public RunOnceJob(Job job, long delay, DurationConfig maxDuration, IncidentTracker incidentTracker,
                      BooleanConfig enabled, Runnable onDone, Runnable postDone, ContentLogFactory contentLogFactory) {
        super(job, maxDuration, incidentTracker, enabled, contentLogFactory);
        // The delay counts from construction, not from when the job is first scheduled: a delay of
        // 5000 puts the expected start five seconds after this object is created.
        expectedStart = new Date(System.currentTimeMillis() + delay);
        this.onDone = onDone;
        this.postDone = postDone;
    }

    @Override
    public Date getNextStart() {
        // No next start when disabled or currently running
        return enabled.get() && !running.get() ? expectedStart : null;
    }

    @Override
    public long getDelayToNextRun() {
        // run now
        return 0;
    }

    @Override
    public JobResult run() {
        // The finally blocks make onDone, shutdown and postDone run even when the job throws. If
        // onDone itself throws, shutdown and postDone are skipped.
        try {
            return super.run();
        } finally {
            // running the corresponding job has completed
            onDone.run();

            // this job runs only once, so shut it down
            try {
                // Each nested finally still runs postDone when shutdown throws.
                shutdown();
            } finally {
                // perform any clean up post shutdown
                postDone.run();
            }
        }
    }
}
