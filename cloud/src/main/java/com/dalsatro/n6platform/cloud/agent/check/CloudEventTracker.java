package com.dalsatro.n6platform.cloud.agent.check;

/**
 * Defines an interface for the classes that may track the error events in the cloud.
 */
public interface CloudEventTracker {
    /**
     * Tracks the given cloud error event.
     * @param cloudErrorEvent the cloud error event to be tracked.
     */
    void trackEvent(CloudErrorEvent cloudErrorEvent);
}
