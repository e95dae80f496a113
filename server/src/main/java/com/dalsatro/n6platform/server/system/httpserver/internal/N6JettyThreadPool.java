/*
 * Adapts a ThreadPoolExecutor to Jetty's ThreadPool: tasks go straight to the executor, thread
 * counts come from its pool size and active count, and getHttpServerPoolMetrics reports the
 * active, current and maximum pool sizes.
 */
package com.dalsatro.n6platform.server.system.httpserver.internal;

import com.dalsatro.n6platform.server.system.httpserver.HttpServerPoolMetrics;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.util.thread.ThreadPool;

/**
 * Jetty thread pool backed by a ThreadPoolExecutor that never reports being low on threads.
 */
public class N6JettyThreadPool implements ThreadPool {
    private final ThreadPoolExecutor executorService;

    public N6JettyThreadPool(ThreadPoolExecutor executorService) {
        this.executorService = executorService;
    }

    @Override
    public void join() throws InterruptedException {
        // Shuts the executor down, then waits at most 30 seconds; the result of the wait is
        // ignored, so join can return while tasks are still running.
        executorService.shutdown();
        executorService.awaitTermination(30, TimeUnit.SECONDS);
    }

    @Override
    public int getThreads() {
        return executorService.getPoolSize();
    }

    @Override
    public int getIdleThreads() {
        // Counts the threads not running a task: a pool of 10 threads with 3 busy reports 7 idle.
        return executorService.getPoolSize() - executorService.getActiveCount();
    }

    @Override
    public boolean isLowOnThreads() {
        // never triggers Jetty's "LowResource" behavior
        return false;
    }

    @Override
    public void execute(Runnable command) {
        executorService.execute(command);
    }

    public HttpServerPoolMetrics getHttpServerPoolMetrics() {
        return new HttpServerPoolMetrics(
                executorService.getActiveCount(),
                executorService.getPoolSize(),
                executorService.getMaximumPoolSize()
        );
    }
}
