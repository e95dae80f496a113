package com.dalsatro.n6platform.server.core.lifecycle;

/**
 * Defines all possible life cycle state of a server(container)
 */
public enum LifeCycleManagerState {
    /**
     * LifeCycleManagerImpl only moves forward through these, in declaration order.
     */
    INITIAL,
    STARTING_UP,
    ACTIVE,
    SHUTTING_DOWN,
    SHUTDOWN;
}
