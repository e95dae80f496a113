/*
 * Callbacks driven by ConsumerResponseParser: onInstance must be implemented, while every other
 * hook here defaults to doing nothing, so implementers override only what they use.
 */
package com.dalsatro.n6platform.restclient.consumer;

import com.dalsatro.n6platform.datadictionary.instance.model.Instance;

import java.util.Map;

public interface ConsumerResponseHandler extends BaseConsumerResponseHandler {

    void onInstance(Instance instance);
    
    default void onAfter(String after) {}
    
    default void onTimeToFirstWrite(long millis) {}
    
    default void onRequestId(String requestId) {}
    
    default void onTrace(Map<String,Object> traceInfo) {}
    
    default void onComplete(String url, int responseSize, long retrieveTime, long parseQueueTime, long parserTime) {}
    
}
