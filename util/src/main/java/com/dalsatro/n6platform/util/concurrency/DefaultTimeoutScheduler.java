/*
 * Schedules timeouts as delayed tasks on a ScheduledThreadPoolExecutor, taking the timeout in
 * milliseconds. It counts cancellations so that the executor queue is purged periodically.
 */
package com.dalsatro.n6platform.util.concurrency;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class DefaultTimeoutScheduler implements TimeoutScheduler {

    private final ScheduledThreadPoolExecutor scheduledExecutorService;
    /**
     * Number of cancellations between purges; with the default of 1000, the 1000th cancel purges
     * the queue and resets the counter to zero.
     */
    private final int purgeFrequency;
    private final AtomicInteger count = new AtomicInteger();
    private static final int DEFAULT_PURGE_FREQUENCY = 1000;

    public DefaultTimeoutScheduler(ScheduledThreadPoolExecutor scheduledExecutorService) {
        this(scheduledExecutorService, DEFAULT_PURGE_FREQUENCY);
    }

    public DefaultTimeoutScheduler(
            ScheduledThreadPoolExecutor scheduledExecutorService,
            int purgeFrequency) {
        this.scheduledExecutorService = scheduledExecutorService;
        this.purgeFrequency = purgeFrequency;
    }

    @Override
    public ScheduledFuture<?> scheduleTimeout(Runnable runnable, long timeout) {
        return scheduledExecutorService.schedule(runnable, timeout, TimeUnit.MILLISECONDS);
    }

    @Override
    public void cancelTimeout(ScheduledFuture<?> futureTask) {
        // Passing false lets a timeout task that has already started finish without interruption.
        // Unless the executor removes cancelled tasks itself, a cancelled task stays queued until
        // purge clears it.
        futureTask.cancel(false);
        if (count.incrementAndGet() == purgeFrequency) {
            scheduledExecutorService.purge();
            count.set(0);
        }
    }

}
