/*
 * Checks that ClientRequestTracker leaves unmeasured sizes out of the payload, and that getStats
 * starts a fresh sample each time it is called.
 */
package com.dalsatro.n6platform.restclient.wrapper.internal;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ClientRequestTrackerTest {

    @Test
    void unmeasuredSizesAddNoPayloadAndStatsResetPerSample() {
        ClientRequestTracker tracker = new ClientRequestTracker();
        // Size -1 marks an unmeasured payload and adds nothing, so the payload is just the 100 of
        // the second call.
        tracker.track(10L, -1, true);
        tracker.track(30L, 100, false);

        ClientRequestTracker.Stats stats = tracker.getStats();
        assertEquals(100, stats.getPayload());
        assertEquals(2, stats.getCount());
        assertEquals(30, stats.getMaxTime());
        assertEquals(1, stats.getFailed());
        // The first getStats call reset the sample, while the invocation count below keeps
        // counting.
        assertEquals(0, tracker.getStats().getCount());
        assertEquals(2, tracker.getInvocationCount());
    }
}
