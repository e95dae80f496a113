/*
 * Records which pool a thread belongs to and when its current task began. beforeExecute stores the
 * wall-clock time in milliseconds, afterExecute resets it to zero, and getStartTime reads it from
 * any thread.
 */
package com.dalsatro.n6platform.server.system.threads.internal.pool;

import com.dalsatro.n6platform.server.system.threads.internal.thread.N6Thread;

import java.util.concurrent.atomic.AtomicLong;

public class PoolThread extends N6Thread {

    /**
     * Atomic so other threads can read it without locking; zero means no task is in progress,
     * which includes before the first beforeExecute.
     */
    private final AtomicLong startTime;

    private final String poolName;

    public PoolThread(Runnable r, String name, Class<?> codeReference,
                      UncaughtExceptionHandler uncaughtExceptionHandler,
                      String poolName) {
        super(r,name,codeReference,uncaughtExceptionHandler);
        this.startTime = new AtomicLong();
        this.poolName = poolName;
    }

    public void beforeExecute() {
        startTime.set(System.currentTimeMillis());
    }

    public void afterExecute() {
        startTime.set(0);
    }

    public long getStartTime() {
        return startTime.get();
    }

    public String getPoolName() {
        return poolName;
    }

}
