package com.dalsatro.n6platform.server.core.dependencies;

/**
 * ServerDependencyStateManager never returns DISABLED. It returns INITIAL, OK or one of the four
 * issue states.
 */
public enum ServerDependencyState {
    /**
     * Is and will change to this state if the dependency is not in active state
     */
    INITIAL,

    /**
     * Is and will change to this state if the dependency is unreachable
     */
    UNREACHABLE,

    /**
     * Is and will change to this state if the dependency is unavailable
     */
    UNAVAILABLE,

    /**
     * Is and will change to this state if the dependency is malfunctional
     */
    MAL_FUNCTIONAL,

    /**
     * Is and will change to this state if the dependency is unauthorized
     */
    UNAUTHORIZED,

    /**
     * Is and will change to this state if the dependency is ok
     */
    OK,

    /**
     * Server dependency is disabled by user configuration
     */
    DISABLED
}
