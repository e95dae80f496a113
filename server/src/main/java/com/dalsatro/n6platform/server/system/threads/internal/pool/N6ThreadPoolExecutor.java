/*
 * Configurable thread pool whose sizes and keep-alive time follow live IntegerConfig and
 * DurationConfig values through listeners registered in the constructor. Without a custom
 * rejection handler, it counts rejections and throws ThreadPoolDepletedException. Around every
 * task it notifies the PoolThread worker and hands responsibility to the pool's class reference.
 */
package com.dalsatro.n6platform.server.system.threads.internal.pool;

import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.config.types.IntegerConfig;
import com.dalsatro.n6platform.server.core.incidents.IncidentTracker;
import com.dalsatro.n6platform.server.core.incidents.Responsible;
import com.dalsatro.n6platform.server.system.threads.internal.thread.N6ThreadFactory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class N6ThreadPoolExecutor extends ThreadPoolExecutor implements NamedThreadPoolExecutor {

    private final AtomicLong rejected = new AtomicLong();

    private final IntegerConfig corePoolSize;
    private final IntegerConfig maximumPoolSize;
    private final DurationConfig keepAliveTime;

    private final String name;
    private final Class<?> codeReference;

    @SuppressWarnings({"ConstantConditions", "ConstantValue"})
    public N6ThreadPoolExecutor(IntegerConfig corePoolSize, IntegerConfig maximumPoolSize, DurationConfig keepAliveTime, BlockingQueue<Runnable> queue,
                                Class<?> codeReference, String name, RejectedExecutionHandler rejectedExecutionHandler, IncidentTracker incidentTracker, boolean daemon) {
        // Initial sizes and keep-alive are the config values at construction. AbortPolicy stands
        // in when no handler is given because the counting handler below uses this instance, which
        // cannot be referenced before super returns.
        super(corePoolSize.get(), maximumPoolSize.get(), keepAliveTime.getMilliseconds(), TimeUnit.MILLISECONDS, queue,
                new PoolThreadFactory(codeReference, name, incidentTracker, daemon, true),
                rejectedExecutionHandler == null ? new AbortPolicy() : rejectedExecutionHandler);
        this.corePoolSize = corePoolSize;
        this.maximumPoolSize = maximumPoolSize;
        this.codeReference = codeReference;
        this.name = name;

        // Only this default path counts rejections; with a custom handler, getRejectedCount stays
        // 0.
        if (rejectedExecutionHandler == null) {
            this.setRejectedExecutionHandler((r, executor) -> {
                rejected.incrementAndGet();
                throw new ThreadPoolDepletedException(((N6ThreadFactory) this.getThreadFactory()).getName());
            });
        }

        // ThreadPoolExecutor rejects a core size above the current maximum and a maximum below the
        // current core, so a config change that crosses the other limit throws from its listener.
        // Raising both sizes needs the maximum changed first; lowering both needs the core changed
        // first.
        corePoolSize.addListener(() -> setCorePoolSize(corePoolSize.get()));
        maximumPoolSize.addListener(() -> setMaximumPoolSize(maximumPoolSize.get()));
        this.keepAliveTime = keepAliveTime;

        this.keepAliveTime.addListener(() -> setKeepAliveTime(keepAliveTime.getMilliseconds(), TimeUnit.MILLISECONDS));
    }

    // === Monitoring ===
    public long getRejectedCount() {
        return rejected.get();
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        ((PoolThread) t).beforeExecute();

        // Responsibility is handed over to the pool's code reference, whichever wrapper r may be.
        Responsible.handOver(codeReference);

        super.beforeExecute(t, r);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        ((PoolThread) Thread.currentThread()).afterExecute();

        // Runs after every task, even one that threw, which balances the handOver in
        // beforeExecute.
        Responsible.takeBack();

        super.afterExecute(r, t);
    }

    public IntegerConfig getCorePoolSizeConfig() {
        return corePoolSize;
    }

    public IntegerConfig getMaximumPoolSizeConfig() {
        return maximumPoolSize;
    }

    public DurationConfig getKeepAliveTimeConfig() {
        return keepAliveTime;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class<?> getCodeReference() {
        return codeReference;
    }
}
