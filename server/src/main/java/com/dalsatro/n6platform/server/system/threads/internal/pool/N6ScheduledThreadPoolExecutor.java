/*
 * Scheduled executor whose tasks run under the pool's class reference. Around each task it
 * notifies the PoolThread worker and, when a class reference exists, hands responsibility to that
 * reference through Responsible, taking it back afterwards. Core size and core timeout can follow
 * live configuration through listeners.
 */
package com.dalsatro.n6platform.server.system.threads.internal.pool;

import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.IntegerConfig;
import com.dalsatro.n6platform.server.core.incidents.Responsible;
import com.dalsatro.n6platform.server.system.threads.internal.thread.N6ThreadFactory;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

public class N6ScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor implements NamedThreadPoolExecutor {

    private final Class<?> codeReference;

    public N6ScheduledThreadPoolExecutor(PoolThreadFactory threadFactory) {
        // Single-thread form: the core size is fixed at 1, no configuration listeners are added,
        // and rejected tasks get AbortPolicy.
        super(1, threadFactory, new ThreadPoolExecutor.AbortPolicy());
        codeReference = threadFactory.getCodeReference();
    }

    public N6ScheduledThreadPoolExecutor(PoolThreadFactory threadFactory, IntegerConfig corePoolSize, BooleanConfig allowCoreThreadTimeOut) {
        super(corePoolSize.get(), threadFactory, new ThreadPoolExecutor.AbortPolicy());
        codeReference = threadFactory.getCodeReference();

        // Keeps the core size in step with the configuration after construction.
        corePoolSize.addListener(() -> setCorePoolSize(corePoolSize.get()));

        // A null allowCoreThreadTimeOut leaves the executor's default in place and registers no
        // listener.
        if (allowCoreThreadTimeOut != null) {
            this.allowCoreThreadTimeOut(allowCoreThreadTimeOut.get());
            allowCoreThreadTimeOut.addListener(() -> allowCoreThreadTimeOut(allowCoreThreadTimeOut.get()));
        }
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        ((PoolThread) t).beforeExecute();

        if (codeReference != null) {
            // Paired with takeBack in afterExecute, which the executor runs on the same worker
            // thread once the task ends, whether normally or with an exception.
            Responsible.handOver(codeReference);
        }

        super.beforeExecute(t, r);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        ((PoolThread) Thread.currentThread()).afterExecute();

        if (codeReference != null) {
            Responsible.takeBack();
        }

        super.afterExecute(r, t);
    }

    @Override
    public String getName() {
        // Read from the thread factory on every call and requires it to be an N6ThreadFactory, so
        // replacing the factory via setThreadFactory with another type breaks this method.
        return ((N6ThreadFactory) getThreadFactory()).getName();
    }

    @Override
    public Class<?> getCodeReference() {
        return ((N6ThreadFactory) getThreadFactory()).getCodeReference();
    }

}
