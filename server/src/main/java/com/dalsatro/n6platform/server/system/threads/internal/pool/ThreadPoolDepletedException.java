package com.dalsatro.n6platform.server.system.threads.internal.pool;

import com.dalsatro.n6platform.server.core.exceptions.BaseN6Exception;

/**
 * Thrown when a task is submitted but there are no threads left in the ThreadPool to handle it.
 */
public class ThreadPoolDepletedException extends BaseN6Exception {

    public ThreadPoolDepletedException(final String threadPool) {
        // The rejecting pool's name goes into the exception details, so the message shows which
        // pool had no thread left.
        super("Thread pool task rejected", null, "Thread pool", threadPool);
    }

}
