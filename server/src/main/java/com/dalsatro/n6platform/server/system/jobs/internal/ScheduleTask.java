package com.dalsatro.n6platform.server.system.jobs.internal;

import com.dalsatro.n6platform.server.system.jobs.JobResult;
import com.dalsatro.n6platform.server.system.jobs.JobResults;
import com.dalsatro.n6platform.util.concurrency.TimeoutScheduler;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One instance drives one run. Every run schedules a fresh instance, and that instance registers
 * itself as the job's schedule handler in its constructor.
 */
public class ScheduleTask implements Runnable, ManagedJob.ScheduleHandler {

    private final ManagedJob managedJob;
    private final ScheduledExecutorService taskSchedulerService;
    private final ExecutorService taskThreadPool;
    private final TimeoutScheduler timeoutScheduler;
    private final List<JobResultListener> listeners;
    private final AtomicBoolean shutdown = new AtomicBoolean();
    private final AtomicReference<Future<?>> taskFuture = new AtomicReference<>();
    private final AtomicBoolean started = new AtomicBoolean();

    public ScheduleTask(ManagedJob managedJob, ScheduledExecutorService taskSchedulerService,
                        ExecutorService taskThreadPool, TimeoutScheduler timeoutScheduler,
                        List<JobResultListener> listeners) {
        this.managedJob = managedJob;
        this.taskSchedulerService = taskSchedulerService;
        this.taskThreadPool = taskThreadPool;
        this.timeoutScheduler = timeoutScheduler;
        this.listeners = listeners;
        // The most recently built task replaces the handler, so shutdown and cancel act on that
        // task's own flag and future.
        managedJob.setScheduleHandler(this);
    }

    @Override
    public void run() {
        // An AtomicReference lets the submitted lambda read a timeout that is set outside it.
        AtomicReference<ScheduledFuture<?>> scheduleTimeout = new AtomicReference<>();

        Future<?> future = null;
        try {
            // A null or non-positive max duration means no timeout. The timer starts before
            // submit, so time spent queued in the pool counts toward the limit.
            if (managedJob.getMaxDuration() != null && managedJob.getMaxDuration().getMilliseconds() > 0) {
                scheduleTimeout.set(timeoutScheduler.scheduleTimeout(this::cancel,
                        managedJob.getMaxDuration().getMilliseconds()));
            }

            // wrap task in future allow for the task to be cancelled
            future = taskThreadPool.submit(() -> {

                // Checked inside the pool task, so a job shut down or cancelled while queued never runs.
                if (started.compareAndSet(false, true) && !shutdown.get()) {

                    JobResult jobResult = null;
                    // The finally schedules the next run even when the job throws. Scheduling
                    // happens before the timeout is cancelled and listeners are told.
                    try {
                        jobResult = managedJob.run();
                    } finally {

                        // finished the run, register for the next one
                        scheduleNext();

                        if (scheduleTimeout.get() != null) {
                            timeoutScheduler.cancelTimeout(scheduleTimeout.get());
                        }

                        // The result is null when run threw, and listeners then get no
                        // notification.
                        if (jobResult != null) {
                            // notify listeners on job result
                            for (JobResultListener listener : listeners) {
                                listener.onJobComplete(managedJob, jobResult);
                            }
                        }
                    }
                }
            });
        } catch (Throwable e) {

            // something wrong with task pool put it back to scheduler
            // task not scheduled
            scheduleNext();

            // A failed submit or timeout setup still keeps the job scheduled, counts as rejected
            // and reports a failure result.
            managedJob.incrementRejected();

            // notify listeners on job result
            for (JobResultListener listener : listeners) {
                listener.onJobComplete(managedJob, JobResults.failure(e));
            }
        }

        // Set only after submit returns, so a cancel before this point sees null and does nothing.
        // It stays null when submit failed.
        taskFuture.set(future);
    }

    /**
     * Schedule handler methods
     */
    @Override
    public void shutdown() {

        // This only blocks future submits and schedules; a run already in progress is not
        // interrupted.
        shutdown.set(true);
    }

    @Override
    public void cancel() {

        Future<?> future = taskFuture.get();

        if (future != null && !future.isDone()) {
            // cancel(true) interrupts the worker thread if the job is already running.
            // A run cancelled before its body starts registers the next run here instead.
            if (future.cancel(true) && started.compareAndSet(false, true)) {
                scheduleNext();
            }
        }
    }

    @Override
    public void runNow() {

        if (!shutdown.get()) {

            // get the current future so we can cancel it
            ScheduledFuture<?> nextScheduledFuture = managedJob.getNextScheduledFuture();
            // cancel(false) fails once the pending run has started or finished. In that case no
            // extra run is scheduled.
            boolean canceled = nextScheduledFuture.cancel(false);
            if (canceled) {

                // task has been canceled so force run now
                ScheduledFuture<?> schedule = taskSchedulerService.schedule(
                        new ScheduleTask(managedJob, taskSchedulerService, taskThreadPool, timeoutScheduler, listeners),
                        0, TimeUnit.MILLISECONDS);
                managedJob.setSchedule(schedule);
            }
        }
    }

    @Override
    public void reschedule(boolean force) {

        if (!shutdown.get()) {

            // get the current future so we can cancel it
            ScheduledFuture<?> nextScheduledFuture = managedJob.getNextScheduledFuture();
            boolean canceled = nextScheduledFuture.cancel(false);
            // With force, a new run is scheduled even when the pending one could not be cancelled.
            if (canceled || force) {

                // task has been canceled or forced,
                // so schedule it again
                scheduleNext();
            }
        }
    }

    /**
     * Schedule the next job run
     */
    private void scheduleNext() {

        if (!shutdown.get()) {

            ScheduledFuture<?> schedule = taskSchedulerService.schedule(
                    new ScheduleTask(managedJob, taskSchedulerService, taskThreadPool, timeoutScheduler, listeners),
                    managedJob.getDelayToNextRun(), TimeUnit.MILLISECONDS);
            managedJob.setSchedule(schedule);
        }
    }
}
