/*
 * Registration point for lifecycle listeners; Guice binds it to LifeCycleEventsPoller unless
 * configured otherwise.
 */
package com.dalsatro.n6platform.cloud.agent.lifecycle;

import com.google.inject.ImplementedBy;

@ImplementedBy(LifeCycleEventsPoller.class)
public interface LifeCycleEventListenerRegistrar {
    void register(LifeCycleEventListener lifeCycleEventListener);
}
