package com.dalsatro.n6platform.server.core.lifecycle.internal;

/**
 * {@link StartupReadyListener} will be notified 
 * as soon as the server was started.
 */
@FunctionalInterface
public interface StartupReadyListener {
    /**
     * Called on the starting thread through LifeCycleListener.started, after the state becomes
     * ACTIVE.
     */
    public void startupReady();
}
