/*
 * No-op hooks the manager fires around startup and shutdown; override only needed ones.
 */
package com.dalsatro.n6platform.server.core.lifecycle;

public interface LifeCycleListener {
    public default void starting() {
    }

    public default void started() {
    }

    /**
     * Fires on every shutdown call, even repeated ones, once startup finishes.
     */
    public default void stopping() {
    }

    public default void stopped() {
    }
}
