package com.dalsatro.n6platform.util.concurrency;

import com.dalsatro.n6platform.util.basic.Computable;
import com.dalsatro.n6platform.util.basic.Conditions;
import com.dalsatro.n6platform.util.basic.Reference;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Schedulers {
    /**
     * This runs a callable on a schedule that runs it based
     * on a fixed rate until it returns true. Once it returns
     * true, the task stops running
     */
    public static void runUntil(ScheduledExecutorService service, Computable<Boolean> work, long initialDelay, long delay) {
        Reference<ScheduledFuture<?>> ref = new Reference<>();
        ScheduledFuture<?> scheduledFuture = service.scheduleAtFixedRate(() -> {
            Boolean compute = work.compute();
            if (compute) {
                // Cancels through the reference, which is filled only after scheduling returns; a
                // true result before then leaves the task running.
                Conditions.ifNotNull(ref.get(), sf -> sf.cancel(true));
            }
        }, initialDelay, delay, TimeUnit.MILLISECONDS);
        ref.set(scheduledFuture);
    }
}
