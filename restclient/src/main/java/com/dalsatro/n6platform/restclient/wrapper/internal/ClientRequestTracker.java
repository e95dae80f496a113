/*
 * Collects timing, payload size and outcome counters for REST requests. getStats returns a
 * snapshot and zeroes the interval counters at the same time, so each snapshot covers only the
 * period since the previous call. A separate lifetime invocation count is never reset.
 */
package com.dalsatro.n6platform.restclient.wrapper.internal;

import com.dalsatro.n6platform.util.basic.Conditions;

import java.util.concurrent.atomic.AtomicLong;

public class ClientRequestTracker {

    /**
     * getStats never touches this counter, so getInvocationCount keeps growing for the life of the
     * tracker.
     */
    private final AtomicLong totalInvocationCount;
    private final AtomicLong maxOperationTime;
    private final AtomicLong totalOperationTime;
    private final AtomicLong operationCount;
    private final AtomicLong operationSuccess;
    private final AtomicLong operationFailed;
    private final AtomicLong payloadTotal;

    public ClientRequestTracker() {
        maxOperationTime = new AtomicLong();
        totalOperationTime = new AtomicLong();
        operationCount = new AtomicLong();
        operationFailed = new AtomicLong();
        operationSuccess = new AtomicLong();
        payloadTotal = new AtomicLong();
        totalInvocationCount = new AtomicLong();
    }

    /**
     * Shares a lock with updateStats, so a snapshot cannot catch a request halfway through
     * recording its time, count and payload. For example, after requests of 10, 20 and 30 ms the
     * snapshot shows max 30, total 60 and count 3, and an immediate second call returns all zeros.
     */
    public synchronized Stats getStats() {
        return new Stats(
                maxOperationTime.getAndSet(0),
                operationCount.getAndSet(0),
                totalOperationTime.getAndSet(0),
                operationSuccess.getAndSet(0),
                operationFailed.getAndSet(0),
                payloadTotal.getAndSet(0));
    }

    public void track(Long executionTime, long bytes, boolean resultOk) {
        updateStats(executionTime, bytes);
        // Each tracked request adds one to either the success counter or the failed counter, never
        // both.
        Conditions.ifElse(resultOk, operationSuccess::incrementAndGet, operationFailed::incrementAndGet);
    }

    private synchronized void updateStats(long executionTime, long payload) {
        // -1 stands for a size that was not measured; it adds nothing.
        payloadTotal.addAndGet(Math.max(payload, 0));
        operationCount.incrementAndGet();
        totalInvocationCount.incrementAndGet();
        totalOperationTime.addAndGet(executionTime);
        // Holds the largest single time seen since the last getStats; accumulateAndGet applies max
        // atomically.
        maxOperationTime.accumulateAndGet(executionTime, Math::max);
    }

    public long getInvocationCount() {
        return totalInvocationCount.get();
    }

    /**
     * Immutable snapshot built by getStats from the drained counters.
     */
    public static class Stats {
        private final long maxTime;
        private final long count;
        private final long totalTime;
        private final long success;
        private final long failed;
        private final long payload;

        Stats(
                long maxTime,
                long count,
                long totalTime,
                long success,
                long failed,
                long payload) {

            this.maxTime = maxTime;
            this.count = count;
            this.totalTime = totalTime;
            this.success = success;
            this.failed = failed;
            this.payload = payload;
        }

        public long getMaxTime() {
            return maxTime;
        }

        public long getCount() {
            return count;
        }

        public long getTotalTime() {
            return totalTime;
        }

        public long getSuccess() {
            return success;
        }

        public long getFailed() {
            return failed;
        }

        public long getPayload() {
            return payload;
        }
    }


}
