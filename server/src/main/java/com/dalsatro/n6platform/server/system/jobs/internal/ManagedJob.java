/*
 * Base for a scheduled job: it wraps one Job, runs it with bookkeeping, and forwards control
 * requests to a pluggable ScheduleHandler. run() updates the start, completion, success and error
 * times and the success, error and timeout counters. It also stores the last JobResult, logs
 * failures to a job content log and tracks thrown exceptions as incidents. Subclasses supply
 * getNextStart and getDelayToNextRun. shutdown, cancel, runNow, forceReschedule and config changes
 * delegate to the handler when one is set, and shutdown also cancels the future stored by the
 * scheduler.
 */
package com.dalsatro.n6platform.server.system.jobs.internal;

import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.ConfigChangedListener;
import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.content.log.ContentLog;
import com.dalsatro.n6platform.server.core.content.log.ContentLogFactory;
import com.dalsatro.n6platform.server.core.exceptions.DetailsString;
import com.dalsatro.n6platform.server.core.incidents.IncidentTracker;
import com.dalsatro.n6platform.server.core.incidents.IncidentUtil;
import com.dalsatro.n6platform.server.core.incidents.Responsible;
import com.dalsatro.n6platform.server.system.jobs.Job;
import com.dalsatro.n6platform.server.system.jobs.JobResult;
import com.dalsatro.n6platform.server.system.jobs.JobResults;
import com.dalsatro.n6platform.server.webconsole.contentlog.internal.content.JobLogEvent;
import com.dalsatro.n6platform.util.basic.ExceptionUtils;

import java.util.Date;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public abstract class ManagedJob implements ConfigChangedListener {

    private final Job job;
    private final IncidentTracker incidentTracker;
    private final DurationConfig maxDuration;

    /**
     * Last result of a run that reached the job, whether returned or built from a thrown
     * exception; null until then.
     */
    private final AtomicReference<JobResult> lastResult = new AtomicReference<>();

    protected final AtomicReference<Date> lastStart = new AtomicReference<>();
    protected final AtomicReference<Date> lastCompletion = new AtomicReference<>();
    protected final AtomicReference<Date> lastSuccess = new AtomicReference<>();
    protected final AtomicReference<Date> lastError = new AtomicReference<>();

    protected final AtomicLong successCount = new AtomicLong();
    protected final AtomicLong errorCount = new AtomicLong();
    protected final AtomicLong timeoutCount = new AtomicLong();
    protected final AtomicLong rejectedCount = new AtomicLong();
    /**
     * True only inside run(); subclasses read it to suppress a next-start projection while a run
     * is active.
     */
    protected final AtomicBoolean running = new AtomicBoolean();

    protected final BooleanConfig enabled;

    private final ContentLog<JobLogEvent> jobLog;

    /**
     * Set by setScheduleHandler; while it is null, every delegating method is a no-op.
     */
    private final AtomicReference<ScheduleHandler> scheduleHandler = new AtomicReference<>();

    /**
     * Future stored by setSchedule; JobLivelinessChecker reads it to spot a schedule that has
     * ended.
     */
    private final AtomicReference<ScheduledFuture<?>> nextScheduledFuture = new AtomicReference<>();

    public ManagedJob(Job job, DurationConfig maxDuration, IncidentTracker incidentTracker, BooleanConfig enabled, ContentLogFactory contentLogFactory) {
        this.job = job;
        this.incidentTracker = incidentTracker;
        this.maxDuration = maxDuration;
        this.enabled = enabled;
        jobLog = contentLogFactory.create(JobLogEvent.class, true);
    }

    public JobResult run() {
        // A disabled job returns null and touches no timestamp or counter, so a disabled run
        // leaves the statistics unchanged.
        if (!enabled.get()) {
            return null;
        }

        JobResult result;
        boolean handedOver = false;
        try {
            running.set(true);
            lastStart.set(new Date());
            // The flag records that handOver succeeded, so takeBack in finally runs only when
            // there is something to take back.
            Responsible.handOver(job.getClass());
            handedOver = true;
            result = job.run();

            lastResult.set(result);
            // A returned non-success result counts as an error and is logged, but raises no
            // incident; only thrown exceptions are tracked.
            if (result.getSuccess()) {
                successCount.incrementAndGet();
                lastSuccess.set(new Date());
            } else {
                errorCount.incrementAndGet();
                lastError.set(new Date());
            }
            if (!result.getSuccess()) {
                jobLog.log(new JobLogEvent(job.getName(), result));
            }
        } catch (Throwable e) {
            // An InterruptedException found by ExceptionUtils in the thrown exception marks a
            // timeout: it raises timeoutCount instead of errorCount, and the incident class is the
            // fixed text Job timeout.
            InterruptedException interruptedException = ExceptionUtils.getException(e, InterruptedException.class);

            String incidentClass;
            if (interruptedException != null) {
                incidentClass = "Job timeout";
                timeoutCount.incrementAndGet();
            } else {
                // Otherwise the incident class is built from the root-cause name and the job's
                // class name.
                incidentClass = IncidentUtil.getRootCauseName(e)+" in "+ IncidentUtil.getSimpleNameWithOuterClass(job.getClass());
                errorCount.incrementAndGet();
            }
            // A thrown failure sets lastError but not lastSuccess, and the wrapped JobFailure is
            // both stored and returned.
            result = JobResults.failure(e);
            lastResult.set(result);
            lastError.set(new Date());

            incidentTracker.track(ManagedJob.class, incidentClass, new DetailsString(job.getName(), "job"), null, e);

            jobLog.log(new JobLogEvent(job.getName(), result));

            return result;
        } finally {
            running.set(false);
            // lastCompletion is stamped on every path that got past the enabled check, including
            // thrown failures.
            lastCompletion.set(new Date());
            // Taken back after the catch has tracked the incident, so the incident names the job.
            if (handedOver) {
                Responsible.takeBack();
            }
        }

        return result;
    }

    public JobResult getLastResult() {
        return lastResult.get();
    }

    public Job getJob() {
        return job;
    }

    public abstract Date getNextStart();


    public abstract long getDelayToNextRun();


    public DurationConfig getMaxDuration() {
        return maxDuration;
    }

    public long getErrorCount() {
        return errorCount.get();
    }

    public long getSuccessCount() {
        return successCount.get();
    }

    public long getTimeoutCount() {
        return timeoutCount.get();
    }

    public void incrementRejected() {
        rejectedCount.incrementAndGet();
    }

    public long getRejectedCount() {
        return rejectedCount.get();
    }

    public void shutdown() {
        ScheduledFuture<?> scheduledFuture = nextScheduledFuture.get();
        if (scheduledFuture != null) {
            // Passing false lets an execution already in progress finish instead of interrupting
            // it.
            scheduledFuture.cancel(false);
        }

        ScheduleHandler handler = this.scheduleHandler.get();
        if (handler != null) {
            handler.shutdown();
        }

    }

    /**
     * Unlike shutdown, this leaves the stored future alone and only asks the handler to cancel.
     */
    public void cancel() {
        ScheduleHandler handler = this.scheduleHandler.get();
        if (handler != null) {
            handler.cancel();
        }
    }

    public void setScheduleHandler(ScheduleHandler scheduleHandler) {
        this.scheduleHandler.set(scheduleHandler);
    }

    public Date getLastStart() {
        return lastStart.get();
    }

    public Date getLastCompletion() {
        return lastCompletion.get();
    }

    public boolean isRunning() {
        return running.get();
    }

    public void setSchedule(ScheduledFuture<?> schedule) {
        nextScheduledFuture.set(schedule);
    }

    public ScheduledFuture<?> getNextScheduledFuture() {
        return nextScheduledFuture.get();
    }

    public void runNow() {
        ScheduleHandler handler = this.scheduleHandler.get();
        if (handler != null) {
            handler.runNow();
        }
    }

    public void forceReschedule() {
        ScheduleHandler handler = this.scheduleHandler.get();
        if (handler != null) {
            // Passes true, where configChanged passes false to the same reschedule call.
            handler.reschedule(true);
        }
    }

    public BooleanConfig getEnabled() {
        return enabled;
    }

    /**
     * Invoked on changes to any config this job listens to; CronJob and FixedRateJob subscribe to
     * their schedule settings.
     */
    @Override
    public void configChanged() {
        ScheduleHandler handler = this.scheduleHandler.get();
        if (handler != null) {
            handler.reschedule(false);
        }
    }

    public interface ScheduleHandler {

        void shutdown();

        void cancel();

        void runNow();

        void reschedule(boolean isRunning);
    }

}
