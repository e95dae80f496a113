package com.dalsatro.n6platform.server.core.lifecycle;

import com.google.inject.ImplementedBy;
import com.dalsatro.n6platform.server.core.lifecycle.internal.LifeCycleManagerImpl;
import com.dalsatro.n6platform.server.core.lifecycle.internal.StartupReadyListener;

/**
 * This class is intended to control 
 * starting and stopping of {@link LifeCycleComponent}s.
 * <br>
 * {@link LifeCycleManager} registers all {@link LifeCycleComponent} 
 * passed it. Every registered component starts and stops in accordance 
 * with dependencies described in {@link LifeCycleDependencies} object.
 * <br>
 * One of the tasks of the {@link LifeCycleManager} is managing 
 * the server life cycle state. The states of the server are defined 
 * in {@link LifeCycleManagerState}.
 */
@ImplementedBy(LifeCycleManagerImpl.class)
public interface LifeCycleManager {

    /**
     *  Register a {@link LifeCycleComponent} by passing an instance of it
     * 
     * @param lifeCycleComponent
     *            the component, optionally implementing {@link DependentComponent} interface
     * @throws StartupException
     *             if startup has already started
     *             or if component is already registered
     */
    public void register(LifeCycleComponent lifeCycleComponent);

    /**
     * Register a {@link LifeCycleComponent} by passing an instance of it
     * 
     * @param lifeCycleComponent
     *            the component
     * @param dependencies defines startup and shutdown dependencies of a {@link LifeCycleComponent}
     * @throws StartupException
     *             if startup has already started
     *             or if component is already registered
     */
    public void register(LifeCycleComponent lifeCycleComponent, LifeCycleDependencies dependencies);

    /**
     * Registers a listener called when every {@link LifeCycleComponent} was started
     * 
     * @param readyListener {@link StartupReadyListener}
     */
    public void addStartupReadyListener(StartupReadyListener readyListener);

    /**
     * Registers {@link ShutdownListener} called when a server is going to shut down
     * 
     * @param shutdownListener {@link ShutdownListener}
     */
    public void addShutdownListener(ShutdownListener shutdownListener);

    /**
     * @param lifecycleListener {@link LifeCycleListener}
     */
    public void addLifeCycleListener(LifeCycleListener lifecycleListener);

    /**
     * Removes previously registered by 
     * {@link #addLifeCycleListener(LifeCycleListener)} listener
     * 
     * @param lifecycleListener {@link LifeCycleListener}
     */
    public void removeLifecycleListener(LifeCycleListener lifecycleListener);

    /**
     * @return {@link StackTraceElement} of the thread 
     * that started the components, or {@code null} if startup has not begun
     */
    public StackTraceElement[] getStartupStackTrace();

    /**
     * Awaits until startup has finished its execution 
     * @throws InterruptedException if the waiting thread is interrupted
     */
    public void waitForStartupReady() throws InterruptedException;

    /**
     * @return current state of the {@link LifeCycleManager}
     */
    public LifeCycleManagerState getState();

    /**
     * @return {@code true} when {@link LifeCycleManagerState} is not 
     * {@link LifeCycleManagerState#INITIAL}, {@code false} otherwise
     */
    public boolean started();
}
