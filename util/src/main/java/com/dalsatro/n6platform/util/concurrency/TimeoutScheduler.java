/*
 * Contract for scheduling a runnable after a timeout and later cancelling the returned future.
 */
package com.dalsatro.n6platform.util.concurrency;

import java.util.concurrent.ScheduledFuture;

public interface TimeoutScheduler {

    ScheduledFuture<?> scheduleTimeout(Runnable runnable, long timeout);

    void cancelTimeout(ScheduledFuture<?> futureTask);

}
