/*
 * Counts events in fixed-length time buckets keyed by span number, which is the current time in
 * milliseconds divided by spanTime, and keeps a running total. trackEvent adds to the current
 * bucket and to the total. cleanup drops buckets more than spans older than the current one and
 * subtracts their counts, so after cleanup runs the total covers only the retained window. Both
 * methods lock the map, which keeps the buckets and the total in step.
 */
package com.dalsatro.n6platform.util.counter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class EventCounter {

    protected final Map<Long, Long> spanCountMap = new HashMap<>();
    private final int spans;
    private final int spanTime;
    private final AtomicLong totalCount = new AtomicLong();

    public EventCounter(int spans, int spanTime) {
        this.spans = spans;
        this.spanTime = spanTime;
    }

    /**
     * Clean up the older spans of time slots so no memory is wasted
     */
    public void cleanup() {
        long currentSpan = getCurrentSpan();
        synchronized (spanCountMap) {
            Iterator<Long> iterator = spanCountMap.keySet().iterator();
            while (iterator.hasNext()) {
                Long spanNumber = iterator.next();
                // For example, spanTime 1000 and spans 60 at time 125000 give span 125, so buckets
                // below 65 are removed.
                if (spanNumber < currentSpan - this.spans) {
                    this.totalCount.set(this.totalCount.get() - spanCountMap.get(spanNumber));
                    iterator.remove();
                }
            }
        }
    }

    public void trackEvent() {
        long currentSpan = getCurrentSpan();
        synchronized (spanCountMap) {
            Long count = spanCountMap.get(currentSpan);
            if (count == null) {
                spanCountMap.put(currentSpan, 1L);
            } else {
                spanCountMap.put(currentSpan, count + 1L);
            }

            totalCount.incrementAndGet();
        }
    }

    private long getCurrentSpan() {
        return System.currentTimeMillis() / spanTime;
    }

    public long getTotalCount() {
        return this.totalCount.get();
    }

}
