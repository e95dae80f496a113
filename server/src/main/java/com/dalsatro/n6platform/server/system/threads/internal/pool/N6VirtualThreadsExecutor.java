/*
 * Runs each submitted task on its own new virtual thread instead of a pool. The virtual-thread
 * factory is built reflectively; it names threads from the executor's name and routes uncaught
 * exceptions to the incident tracker. Shutdown is only a latch: it stops new submissions, but
 * running threads are neither interrupted nor awaited, so isTerminated and awaitTermination
 * reflect only the shutdown call. Task and active counters feed the monitoring interface.
 */
package com.dalsatro.n6platform.server.system.threads.internal.pool;

import com.dalsatro.n6platform.server.core.exceptions.DetailsString;
import com.dalsatro.n6platform.server.core.incidents.IncidentTracker;
import com.dalsatro.n6platform.server.core.incidents.IncidentUtil;
import com.dalsatro.n6platform.server.system.threads.internal.thread.N6ThreadFactory;
import com.dalsatro.n6platform.util.basic.AssertionUtils;
import com.dalsatro.n6platform.util.basic.ExceptionUtils;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class N6VirtualThreadsExecutor extends AbstractExecutorService implements NamedThreadPoolExecutor {

    /**
     * A count of 1 means running; counting down to 0 marks shutdown and releases every
     * awaitTermination waiter.
     */
    private final CountDownLatch shutdown = new CountDownLatch(1);

    private final Class<?> codeReference;
    private final IncidentTracker incidentTracker;
    private final ThreadFactory threadFactory;
    private final String name;

    private final AtomicLong taskCount = new AtomicLong();
    /**
     * Number of tasks currently inside run; ManagedRunnable raises and lowers it.
     */
    private final AtomicInteger activeCount = new AtomicInteger();

    public N6VirtualThreadsExecutor(Class<?> codeReference, IncidentTracker incidentTracker, String name) {
        this.codeReference = codeReference;
        this.incidentTracker = incidentTracker;
        this.name = name;
        // Must run after name is set because the builder reads it; the handler field is already
        // initialized because field initializers run before the constructor body.
        this.threadFactory = newVirtualThreadFactory();
    }

    protected final Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // Exceptions whose chain ExecutorUtils reports as containing an InterruptedException
            // are not tracked.
            if (!ExceptionUtils.containsException(e, InterruptedException.class)) {
                incidentTracker.track(
                        N6ThreadFactory.class,
                        "Uncaught " + IncidentUtil.getRootCauseName(e) + (codeReference == null ? "" : " in " + IncidentUtil.getSimpleNameWithOuterClass(codeReference)),
                        new DetailsString(name, "pool"),
                        null,
                        e,
                        true
                );
            }
        }
    };

    // built reflectively so the class still loads on runtimes without virtual threads
    private ThreadFactory newVirtualThreadFactory() {
        try {
            Class<?> builderClass = Class.forName("java.lang.Thread$Builder");
            Object threadBuilder = Thread.class.getMethod("ofVirtual").invoke(null);
            // Names threads with the executor's name followed by a counter starting at 0, e.g. the
            // name io gives io0, io1, io2.
            threadBuilder = builderClass.getMethod("name", String.class, long.class).invoke(threadBuilder, name, 0L);
            threadBuilder = builderClass.getMethod("uncaughtExceptionHandler", Thread.UncaughtExceptionHandler.class).invoke(threadBuilder, uncaughtExceptionHandler);
            return (ThreadFactory) builderClass.getMethod("factory").invoke(threadBuilder);
        } catch (Throwable x) {
            // Any reflection failure, such as a runtime without Thread.ofVirtual, fails
            // construction, so newVirtualThreadsExecutor throws instead of returning an executor.
            throw new IllegalStateException("Virtual thread support is not supported in the current Java runtime " + System.getProperty("java.version"));
        }
    }

    // === Monitoring ===
    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class<?> getCodeReference() {
        return codeReference;
    }

    @Override
    public long getTaskCount() {
        return taskCount.get();
    }

    @Override
    public int getActiveCount() {
        return activeCount.get();
    }

    @Override
    public void shutdown() {
        shutdown.countDown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        shutdown();
        // Tasks start at once on their own threads, so there is never a queue of waiting tasks to
        // return; threads that are already running keep going.
        return Collections.emptyList();
    }

    @Override
    public boolean isShutdown() {
        return shutdown.getCount() == 0;
    }

    @Override
    public boolean isTerminated() {
        // True as soon as shutdown is called, even while tasks are still running.
        return isShutdown();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        // Returns true once shutdown has been called, without waiting for running tasks, and false
        // if the timeout elapses first.
        return shutdown.await(timeout, unit);
    }

    @Override
    public void execute(Runnable command) {
        // Checked before the null check, so a null command after shutdown gets a
        // RejectedExecutionException.
        if (isShutdown()) {
            throw new RejectedExecutionException("VirtualThreadsExecutor already shutdown");
        }
        AssertionUtils.notNull(command, "command");

        threadFactory.newThread(new ManagedRunnable(command)).start();
        // Counted only after start succeeds, so a task may already be running, or finished, before
        // it is counted.
        taskCount.incrementAndGet();
    }

    private class ManagedRunnable implements Runnable {

        private final Runnable runnable;

        ManagedRunnable(Runnable runnable) {
            this.runnable = runnable;
        }
        @Override
        public void run() {
            try {
                // Incremented on the new thread itself, so a started thread that has not yet
                // reached run is not counted as active; the finally decrement keeps the count
                // correct when the task throws.
                activeCount.incrementAndGet();
                runnable.run();
            } finally {
                activeCount.decrementAndGet();
            }
        }
    }
}
