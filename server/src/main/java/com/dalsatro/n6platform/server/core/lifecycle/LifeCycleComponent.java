package com.dalsatro.n6platform.server.core.lifecycle;

/**
 * This interface describes independent server components 
 * that have to be started and eventually shut down
 * by {@link LifeCycleManager}.
 * <br>
 * This interface does not describe dependencies between components.
 * An implementation can provide dependencies description by 
 * implementing {@link DependentComponent} interface.
 */
public interface LifeCycleComponent {

    /**
     * This method should not be overridden in implementations
     * instead {@link #doStart()} method must the be overridden
     * 
     * @throws Exception in the case there was any error
     */
    public default void start() throws Exception {
        // Default start only delegates to doStart, so an override of start that skips doStart also
        // skips the component's own startup logic. LifeCycleManagerImpl calls start, never
        // doStart, and wraps whatever it throws in StartupException.
        doStart();
    }

    /**
     * This method SHOULD NOT be called directly
     * It will be called by {@link #start()} method. 
     * {@link #start()} method was made default in order to 
     * remove boilerplate code of implementing blank 
     * {@link #doStart()} method by every {@link LifeCycleComponent} 
     * that don't need to override it
     * 
     * @throws Exception in the case there was any error
     */
    public default void doStart() throws Exception {
    }

    /**
     * Every implementation of this method must provide logic of 
     * releasing all resources allocated by implementation.
     * 
     * @throws Exception in the case there was any error
     */
    public void shutdown() throws Exception;
}
