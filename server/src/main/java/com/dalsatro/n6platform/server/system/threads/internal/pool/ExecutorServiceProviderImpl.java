/*
 * Creates the platform's executors and keeps a shared registry of them for monitoring. The factory
 * methods build N6ThreadPoolExecutor, N6ScheduledThreadPoolExecutor or N6VirtualThreadsExecutor
 * instances carrying the caller's class reference, the name and the incident tracker, then add
 * each one to a single list. Creation, unregister and getExecutors all synchronize on that list.
 * getExecutors also removes executors that have been shut down, so such executors disappear from
 * the registry without an explicit unregister.
 */
package com.dalsatro.n6platform.server.system.threads.internal.pool;

import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.IntegerConfig;
import com.dalsatro.n6platform.server.core.incidents.IncidentTracker;
import com.dalsatro.n6platform.server.system.threads.ExecutorScalingQueue;
import com.dalsatro.n6platform.server.system.threads.ExecutorServiceProvider;
import com.dalsatro.n6platform.server.system.threads.ThreadPoolConfiguration;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

@Singleton
public class ExecutorServiceProviderImpl implements ExecutorServiceProvider {

    /**
     * Guarded by its own monitor; holds executors in creation order until unregister or the
     * shutdown pruning in getExecutors removes them.
     */
    private final List<ExecutorService> executors = new ArrayList<>();
    private final IncidentTracker incidentTracker;


    @Inject
    public ExecutorServiceProviderImpl(IncidentTracker incidentTracker) {
        this.incidentTracker = incidentTracker;
    }

    @Override
    public ExecutorService newSingleThreadExecutor(Class<?> codeReference, String name) {
        return newSingleThreadExecutor(codeReference, name, false);
    }

    @Override
    public ExecutorService newSingleThreadExecutor(Class<?> codeReference, String name, boolean daemon) {
        ThreadPoolConfiguration threadPoolConfiguration = new ThreadPoolConfiguration();
        // Core and maximum sizes of 1 with an unbounded LinkedBlockingQueue give one worker, and
        // extra tasks wait in the queue instead of being rejected.
        threadPoolConfiguration.setCorePoolSize(new IntegerConfig(1));
        threadPoolConfiguration.setMaximumPoolSize(new IntegerConfig(1));
        threadPoolConfiguration.daemon(daemon);
        threadPoolConfiguration.setQueue(new LinkedBlockingQueue<>());

        // Routing through newCachedThreadPool reuses its setup and its registration.
        return newCachedThreadPool(codeReference, name, threadPoolConfiguration);
    }

    @Override
    public ScheduledExecutorService newSingleThreadScheduledExecutor(Class<?> codeReference, String name) {
        N6ScheduledThreadPoolExecutor scheduledExecutorService = new N6ScheduledThreadPoolExecutor(new PoolThreadFactory(codeReference, name, incidentTracker, false));
        synchronized (executors) {
            executors.add(scheduledExecutorService);
        }
        return scheduledExecutorService;
    }

    @Override
    public ScheduledExecutorService newScheduledExecutor(Class<?> codeReference, String name, IntegerConfig corePoolSize) {
        return newScheduledExecutor(codeReference, name, corePoolSize, null);
    }

    @Override
    public ScheduledExecutorService newScheduledExecutor(Class<?> codeReference, String name, IntegerConfig corePoolSize, BooleanConfig allowCoreThreadTimeOut) {
        // Decided once from the size at creation; later changes that reach the executor through
        // the corePoolSize listener never revisit this flag.
        boolean numberInName = corePoolSize.get() > 1;
        N6ScheduledThreadPoolExecutor scheduledExecutorService = new  N6ScheduledThreadPoolExecutor(new PoolThreadFactory(codeReference, name, incidentTracker, numberInName), corePoolSize, allowCoreThreadTimeOut);
        synchronized (executors) {
            executors.add(scheduledExecutorService);
        }
        return scheduledExecutorService;
    }

    @Override
    public ExecutorService newVirtualThreadsExecutor(Class<?> codeReference, String name) {
        N6VirtualThreadsExecutor executorService = new N6VirtualThreadsExecutor(codeReference, incidentTracker, name);
        synchronized (executors) {
            executors.add(executorService);
        }
        return executorService;
    }

    @Override
    public ExecutorService newCachedThreadPool(Class<?> codeReference, String name, IntegerConfig maxPoolSize) {
        return newCachedThreadPool(codeReference, name, new ThreadPoolConfiguration(maxPoolSize));
    }

    @Override
    public ExecutorService newCachedThreadPool(Class<?> codeReference, String name, ThreadPoolConfiguration threadPoolConfiguration) {
        // The ExecutorScalingQueue wiring below relies on this being the same queue object that is
        // handed to the executor.
        BlockingQueue<Runnable> queue = threadPoolConfiguration.getQueue();
        ThreadPoolExecutor executor = new N6ThreadPoolExecutor(
                threadPoolConfiguration.getCorePoolSize(),
                threadPoolConfiguration.getMaximumPoolSize(),
                threadPoolConfiguration.getThreadKeepAliveTime(),
                queue,
                codeReference,
                name,
                threadPoolConfiguration.getRejectedExecutionHandler(),
                incidentTracker,
                threadPoolConfiguration.daemon()
        );

        // Core timeout and prestart are applied after construction because ThreadPoolExecutor's
        // constructors take neither.
        if (threadPoolConfiguration.allowCoreThreadTimeOut()) {
            executor.allowCoreThreadTimeOut(true);
        }

        if (threadPoolConfiguration.preStartAllCoreThreads()) {
            // Starts every core thread now, before any task is submitted.
            executor.prestartAllCoreThreads();
        }

        // The queue exists before the executor, so a scaling queue only receives its executor
        // reference here, once the executor is configured and before it is registered or returned.
        if (queue instanceof ExecutorScalingQueue) {
            ((ExecutorScalingQueue) queue).setExecutor(executor);
        }

        addExecutor(executor);

        return executor;
    }

    private void addExecutor(ThreadPoolExecutor executor) {
        synchronized (executors) {
            executors.add(executor);
        }
    }

    @Override
    public void unregister(ExecutorService executorService) {
        synchronized (executors) {
            // Removes the first equal entry; an executor that is not in the list is ignored.
            executors.remove(executorService);
        }
    }

    @Override
    public Iterable<ExecutorService> getExecutors() {
        // prune shut down executors and copy under the lock so callers can iterate freely
        final Set<ExecutorService> threadPoolExecutors;
        synchronized (executors) {
            // isShutdown becomes true as soon as shutdown is called, so executors that are still
            // finishing tasks also drop out of the registry here.
            executors.removeIf(ExecutorService::isShutdown);
            // The HashSet copy loses creation order, so callers see an unspecified iteration
            // order.
            threadPoolExecutors = new HashSet<>(executors);
        }
        return threadPoolExecutors;
    }
}
