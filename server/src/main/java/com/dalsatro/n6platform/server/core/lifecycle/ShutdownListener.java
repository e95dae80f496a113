package com.dalsatro.n6platform.server.core.lifecycle;

/**
 * Implemented by objects that need to be notified
 * before the server shuts down its {@link LifeCycleComponent}s
 */
public interface ShutdownListener {

    /**
     * Method called when the {@link LifeCycleManager} to which 
     * the listener of this type was added is going to shut down
     */
    public void aboutToShutDown();
}
