/*
 * Cooperative pause switch shared between a controlling thread and worker threads, built on a
 * volatile flag plus a lock and condition. pause and resume flip the flag under the lock, and
 * resume wakes every waiter through signalAll. Workers call waitIfPaused at safe points to block
 * while the flag is set. The timed variants clear the flag and signal all waiters when their wait
 * ends, so a timed wait also ends the pause for every other thread.
 */
package com.dalsatro.n6platform.util.basic;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class ThreadPauser {

    private volatile boolean paused = false;

    private final ReentrantLock pauseLock = new ReentrantLock();
    private final Condition pauseCondition = pauseLock.newCondition();

    public boolean isPaused() {
        return paused;
    }

    public void pause() {
        // The unlocked read of the volatile flag is a fast path; when it is already paused the
        // lock is not taken.
        if (!paused) {
            pauseLock.lock();
            try {
                paused = true;
            } finally {
                pauseLock.unlock();
            }
        }
    }

    public void resume() {
        if (paused) {
            pauseLock.lock();
            try {
                paused = false;
                pauseCondition.signalAll();
            } finally {
                pauseLock.unlock();
            }
        }
    }

    public void waitIfPaused() throws InterruptedException {
        if (paused) {
            pauseLock.lock();
            try {
                // The loop re-checks the flag after each wake-up, so a spurious wake-up or a
                // signal while still paused puts the thread back to waiting.
                while (paused) {
                    pauseCondition.await();
                }
            } finally {
                pauseLock.unlock();
            }
        }
    }

    public void waitIfPaused(long millis) throws InterruptedException {
        if (paused) {
            pauseLock.lock();
            try {
                // Waits at most millis, or less if resume signals; the finally block then unpauses
                // for everyone, even if the wait was interrupted.
                pauseCondition.await(millis, TimeUnit.MILLISECONDS);
            } finally {
                paused = false;
                pauseCondition.signalAll();
                pauseLock.unlock();
            }
        }
    }

    public void pauseAndWait(long millis) throws InterruptedException {
        if (!paused) {
            pauseLock.lock();
            try {
                paused = true;
                // Pauses, then blocks the calling thread for up to millis before resuming all
                // waiters itself.
                pauseCondition.await(millis, TimeUnit.MILLISECONDS);
            } finally {
                paused = false;
                pauseCondition.signalAll();
                pauseLock.unlock();
            }
        }
    }

    public void pauseAndWait() throws InterruptedException {
        if (!paused) {
            pauseLock.lock();
            try {
                paused = true;
                // Blocks until another thread calls resume, since nothing in this call clears the
                // flag.
                while (paused) {
                    pauseCondition.await();
                }
            } finally {
                pauseLock.unlock();
            }
        }
    }

}
