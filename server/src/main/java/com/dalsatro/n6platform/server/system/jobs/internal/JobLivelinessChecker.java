/*
 * Periodic watchdog job that finds jobs which are enabled and idle but whose scheduled future has
 * already finished or been cancelled, and forces them to reschedule. It registers itself with the
 * scheduler from its constructor. It first runs 10000 ms after construction and then at the
 * configured liveliness period, gated by the liveliness-enabled setting. Each run walks the
 * scheduler's current job names, this checker's own name included.
 */
package com.dalsatro.n6platform.server.system.jobs.internal;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.incidents.FunctionalArea;
import com.dalsatro.n6platform.server.core.incidents.internal.WebConsoleProvider;
import com.dalsatro.n6platform.server.system.jobs.Job;
import com.dalsatro.n6platform.server.system.jobs.JobResult;
import com.dalsatro.n6platform.server.system.jobs.JobResults;

import java.util.concurrent.ScheduledFuture;

@Singleton
public class JobLivelinessChecker implements Job {

    private final JobSchedulerImpl jobScheduler;
    private final WebConsoleProvider webConsoleProvider;
    private final DurationConfig jobLivelinessPeriod;

    @Inject
    public JobLivelinessChecker(JobSchedulerImpl jobScheduler, final WebConsoleProvider webConsoleProvider,
                                @ModuleProperty("Server.system.jobs.jobLivelinessPeriod") DurationConfig jobLivelinessPeriod,
                                @ModuleProperty("Server.system.jobs.jobLivelinessEnabled") BooleanConfig jobLivelinessEnabled) {
        this.jobScheduler = jobScheduler;
        this.webConsoleProvider = webConsoleProvider;
        this.jobLivelinessPeriod = jobLivelinessPeriod;

        jobScheduler.scheduleAtFixedRate(this, 10000L, jobLivelinessPeriod, null, jobLivelinessEnabled);
    }

    @Override
    public String getName() {
        return "Job liveliness checker";
    }

    @Override
    public JobResult run() {
        long now = System.currentTimeMillis();

        for(String jobName : jobScheduler.getJobNames()) {
            ManagedJob managedJob = jobScheduler.getJob(jobName);
            // A job can be unregistered between listing its name and looking it up.
            if (managedJob == null) {
                continue;
            }
            ScheduledFuture<?> nextScheduledFuture = managedJob.getNextScheduledFuture();

            // Only jobs that have started at least once and whose last start is older than one
            // period qualify; e.g. with period 60000 ms and now 1000000 ms, a start at 900000 ms
            // (below 940000) triggers, while one at 950000 ms does not.
            if (managedJob.getEnabled().get() && !managedJob.isRunning() && nextScheduledFuture != null && (nextScheduledFuture.isDone() || nextScheduledFuture.isCancelled()) &&
                    managedJob.getLastStart() != null && managedJob.getLastStart().getTime() < (now - jobLivelinessPeriod.getMilliseconds())) {
                managedJob.forceReschedule();
            }
        }
        // Always reports success, whether or not any job was rescheduled.
        return JobResults.success();
    }

    @Override
    public FunctionalArea getFunctionalArea() {
        return webConsoleProvider.getWebconsole();
    }
}
