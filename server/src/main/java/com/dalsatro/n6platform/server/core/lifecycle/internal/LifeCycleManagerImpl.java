package com.dalsatro.n6platform.server.core.lifecycle.internal;

import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.exceptions.StartupException;
import com.dalsatro.n6platform.server.core.lifecycle.DependentComponent;
import com.dalsatro.n6platform.server.core.lifecycle.LifeCycleComponent;
import com.dalsatro.n6platform.server.core.lifecycle.LifeCycleDependencies;
import com.dalsatro.n6platform.server.core.lifecycle.LifeCycleListener;
import com.dalsatro.n6platform.server.core.lifecycle.LifeCycleManager;
import com.dalsatro.n6platform.server.core.lifecycle.LifeCycleManagerState;
import com.dalsatro.n6platform.server.core.lifecycle.ShutdownListener;
import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.function.CheckedRunnable;
import com.dalsatro.n6platform.util.graph.Graph;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default {@link LifeCycleManager} implementation.
 * <br>
 * Starts and stops registered {@link LifeCycleComponent}s 
 * in accordance with dependencies described in 
 * {@link LifeCycleDependencies} objects and manages 
 * the server life cycle state.
 */
@Singleton
public class LifeCycleManagerImpl implements LifeCycleManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(LifeCycleManagerImpl.class);

    /**
     * The field contains the current state of the server - 
     * {@link LifeCycleManagerState}. The default value is 
     * {@link LifeCycleManagerState#INITIAL}. 
     */
    private final AtomicReference<LifeCycleManagerState> state = new AtomicReference<>(LifeCycleManagerState.INITIAL);

    /**
     * The set of components that should start and stop 
     * according to the server lifecycle methods. 
     */
    private final Collection<LifeCycleComponent> components = new HashSet<>();

    /**
     * The graph structure that describes dependencies 
     * between components in startup phase sequence.
     */
    private final Graph.Builder<LifeCycleComponent> startupGraphBuilder = new Graph.Builder<>();

    /**
     * The graph structure that describes dependencies 
     * between components in shutdown phase sequence.
     */
    private final Graph.Builder<LifeCycleComponent> shutdownGraphBuilder = new Graph.Builder<>();

    /**
     * Thread that called {@link #start()}.
     */
    private final AtomicReference<Thread> startupThread = new AtomicReference<>();

    /**
     * Storage of {@link LifeCycleListener} to be called on 
     * {@link LifeCycleManager} lifecycle events 
     */
    private final CopyOnWriteArrayList<LifeCycleListener> lifeCycleListeners = new CopyOnWriteArrayList<>();

    /**
     * Entries are matched with isAssignableFrom, so allowing a class or interface also allows
     * every subtype of it.
     */
    private final Collection<Class<?>> allowComponentsToRegisterAfterStartup = new HashSet<>();

    /**
     * Time when {@link LifeCycleManagerImpl} was instantiated
     */
    private final Date startTime = new Date();

    /**
     * Counted from instance creation, not from the call to start, and stays 0 until start
     * completes.
     */
    private long startupTime;

    /**
     * Released once, at the end of a successful start. If start throws, it is never released, and
     * waitForStartupReady and shutdown keep waiting.
     */
    private final CountDownLatch latch = new CountDownLatch(1);

    /**
     * Register a {@link LifeCycleComponent} by passing an instance of it
     * 
     * @param lifeCycleComponent
     *            the component, optionally implementing {@link DependentComponent} interface
     * @throws StartupException
     *             if startup has already started and the component's class 
     *             is not allowed to register after startup,
     *             or if component is already registered
     */
    @Override
    public void register(LifeCycleComponent lifeCycleComponent) {
        // Dependencies are read once here and turned into edges, so a later change to what
        // getDependencies returns has no effect.
        LifeCycleDependencies dependencies = (lifeCycleComponent instanceof DependentComponent)
                ? ((DependentComponent) lifeCycleComponent).getDependencies()
                : LifeCycleDependencies.NO_DEPENDENCIES;
        register(lifeCycleComponent, dependencies);
    }

    /**
     * Allow component to register after startup
     *
     * @param lifeCycleComponent
     */
    public void allowComponentToRegisterAfterStartup(Class<?> lifeCycleComponent) {
        allowComponentsToRegisterAfterStartup.add(lifeCycleComponent);
    }

    /**
     * Register a {@link LifeCycleComponent} by passing an instance of it
     * 
     * @param lifeCycleComponent
     *            the component
     * @param dependencies defines startup and shutdown dependencies of a {@link LifeCycleComponent}
     * @throws StartupException
     *             if startup has already started and the component's class 
     *             is not allowed to register after startup,
     *             or if component is already registered
     */
    @Override
    public void register(LifeCycleComponent lifeCycleComponent, LifeCycleDependencies dependencies) {
        synchronized (components) {
            // start holds the same lock, so a register call made during startup waits for it to
            // end. An allowed component registered after start is never started here, but shutdown
            // still stops it, because shutdown walks components and rebuilds the shutdown graph.
            if (this.state.get() != LifeCycleManagerState.INITIAL) {
                if (allowComponentsToRegisterAfterStartup.stream().noneMatch(componentClass -> componentClass.isAssignableFrom(lifeCycleComponent.getClass())))
                    throw new StartupException("Can not register component after startup has started");
            }
            // Duplicates are found by equals and hashCode, because components is a HashSet.
            if (components.contains(lifeCycleComponent)) {
                throw new StartupException("LifeCycleComponent already registered "
                        + lifeCycleComponent.getClass().getName());
            }
            components.add(lifeCycleComponent);
            // Null dependencies are treated like NO_DEPENDENCIES.
            if (dependencies != null) {
                boolean hasShutdownDepends = !dependencies.getShutdownBefore().isEmpty() || !dependencies.getShutdownAfter().isEmpty();
                if (hasShutdownDepends) {
                    // An edge from X to Y puts X among Y's incoming nodes, which are handled
                    // first. For shutdownBefore = [db] on web, web stops before db. A component
                    // named only in a dependency becomes a graph node and is processed through the
                    // graph even if it was never registered.
                    dependencies.getShutdownBefore().forEach(c -> shutdownGraphBuilder.addEdge(lifeCycleComponent, c));
                    dependencies.getShutdownAfter().forEach(c -> shutdownGraphBuilder.addEdge(c, lifeCycleComponent));
                }
                boolean hasStartDepends = !dependencies.getStartupBefore().isEmpty() || !dependencies.getStartupAfter().isEmpty();
                if (hasStartDepends) {
                    dependencies.getStartupBefore().forEach(c -> startupGraphBuilder.addEdge(lifeCycleComponent, c));
                    dependencies.getStartupAfter().forEach(c -> startupGraphBuilder.addEdge(c, lifeCycleComponent));
                }
            }
        }
    }

    @Override
    public void addStartupReadyListener(StartupReadyListener readyListener) {
        // The wrapper is anonymous, so removeLifecycleListener cannot remove it later.
        lifeCycleListeners.add(new LifeCycleListener() {
        	@Override
        	public void started() {
        	    readyListener.startupReady();
        	}
        });
    }

    private void checkGraphCycles(Graph<LifeCycleComponent> graph, String name) {
        List<List<LifeCycleComponent>> cyclesToStartup = graph.findCycles();
        if (!cyclesToStartup.isEmpty()) {
            throw new StartupException(
                    "Instance cannot be started due to cycles in "
                    + name + " sequence:\n" + Graph.cyclesAsString(cyclesToStartup, true)
            );
        }
    }

    private void startComponent(LifeCycleComponent component, Collection<LifeCycleComponent> started) {
        try {
            // A component can be reached from several dependents; the started set makes it start
            // only once.
            if (!started.contains(component)) {
                // The identity hash tells apart instances of one class in the log.
                String componentName = component.getClass().getSimpleName() + " " + Integer.toHexString(System.identityHashCode(component));
                LOGGER.info("startingComponent {}", componentName);
                long start = System.currentTimeMillis();
					component.start();
					// Marked only after start returns. Any Throwable, Errors included, becomes a
					// StartupException that aborts the whole start and leaves the state at
					// STARTING_UP.
					started.add(component);
                LOGGER.info("startedComponent {} in {} sec", componentName, (System.currentTimeMillis() - start) / 1000d);
            }
        } catch (Throwable t) {
            throw new StartupException(t);
        }
    }

    private void start(LifeCycleComponent component, Graph<LifeCycleComponent> graph, Collection<LifeCycleComponent> started) {
        String componentName = component.getClass().getSimpleName() + " " + Integer.toHexString(System.identityHashCode(component));
        LOGGER.info("starting {}", componentName);
        long start = System.currentTimeMillis();
        // Incoming nodes start first. The recursion terminates because start rejected cycles
        // beforehand.
        for (LifeCycleComponent startupDependency : graph.getIncomingNodes(component)) {
            start(startupDependency, graph, started);
        }
        startComponent(component, started);
        LOGGER.info("started {} in {} sec", componentName, (System.currentTimeMillis() - start) / 1000d);
    }

    /**
     * Starts every registered {@link LifeCycleComponent} 
     * respecting the startup dependencies.
     * Components without startup dependencies are started first.
     * 
     * @throws StartupException if there are cycles in the startup or 
     * shutdown dependencies or a component failed to start
     */
    public void start() {
        synchronized (components) {
            startupThread.set(Thread.currentThread());
            // Set before the cycle checks, so registration stays closed even if startup fails.
            state.set(LifeCycleManagerState.STARTING_UP);
            lifeCycleListeners.forEach(LifeCycleListener::starting);

            Graph<LifeCycleComponent> startupGraph = startupGraphBuilder.build();
            checkGraphCycles(startupGraph, "startup");

            Graph<LifeCycleComponent> shutdownGraph = shutdownGraphBuilder.build();
            // Checked here so shutdown cycles fail startup rather than shutdown; edges from later
            // registrations are not checked.
            checkGraphCycles(shutdownGraph, "shutdown");

            Collection<LifeCycleComponent> started = new HashSet<>();

            Collection<LifeCycleComponent> nodes = new HashSet<>(startupGraph.nodes());
            // Components without startup edges start first, in HashSet order, which is
            // unspecified.
            for (LifeCycleComponent component: components) {
                if (!nodes.contains(component)) {
                    startComponent(component, started);
                }
            }

            for (LifeCycleComponent component : nodes) {
                start(component, startupGraph, started);
            }
            state.set(LifeCycleManagerState.ACTIVE);
            // The latch is released before the started listeners run, so a waiter may resume while
            // they are still being called.
            latch.countDown();
            // Example: instance created at t and startup done at t + 4500 ms gives 4500, including
            // any delay before start was called.
            startupTime = System.currentTimeMillis() - startTime.getTime();
            lifeCycleListeners.forEach(LifeCycleListener::started);
        }
    }

    /**
     * @see LifeCycleComponent#shutdown()
     */
    private void shutdownComponent(LifeCycleComponent component, Collection<LifeCycleComponent> stopped) {
        // A failure is logged and the component still counts as stopped, so the rest still shut
        // down and nothing is retried.
        if (!stopped.contains(component)) {
            try {
                component.shutdown();
            } catch (Throwable e) {
                LOGGER.error("Error while shutdownComponent {}", component, e);
            }
            stopped.add(component);
        }
    }

    /**
     * Recursively shuts down a given component with all the ones that should be stopped before.
     *
     * @param component component to be shut down
     * @param graph     graph describing shutdown sequences
     * @param stopped   registry of already shut down components
     */
    private void shutdown(LifeCycleComponent component, Graph<LifeCycleComponent> graph, List<LifeCycleComponent> stopped) {
        for (LifeCycleComponent startupDependency : graph.getIncomingNodes(component)) {
            shutdown(startupDependency, graph, stopped);
        }
        shutdownComponent(component, stopped);
    }

    /**
     * Waits until startup is finished and then shuts down every 
     * registered {@link LifeCycleComponent} respecting the shutdown dependencies.
     * Components without shutdown dependencies are stopped first.
     * Errors of single components are logged and do not stop the procedure.
     * Does nothing if shutdown has already been performed.
     */
    public void shutdown() {
    	// Blocks until start has completed. The stopping listeners fire outside the lock and
    	// before the state check, so they run on every call.
    	Guards.unchecked((CheckedRunnable) this::waitForStartupReady);
        lifeCycleListeners.forEach(LifeCycleListener::stopping);
        synchronized(components) {
            // A repeated call changes nothing beyond the stopping callbacks.
            if(state.get() != LifeCycleManagerState.SHUTDOWN && state.get() != LifeCycleManagerState.SHUTTING_DOWN) {
                state.set(LifeCycleManagerState.SHUTTING_DOWN);
                Graph<LifeCycleComponent> shutdownGraph = shutdownGraphBuilder.build();
                List<LifeCycleComponent> stopped = new LinkedList<>();
                List<LifeCycleComponent> nodes = shutdownGraph.nodes();
                components.stream()
                .filter(component -> !nodes.contains(component))
                .forEach(component -> shutdownComponent(component, stopped));
                for (LifeCycleComponent component : nodes) {
                    shutdown(component, shutdownGraph, stopped);
                }
                state.set(LifeCycleManagerState.SHUTDOWN);
                lifeCycleListeners.forEach(LifeCycleListener::stopped);
            }
        }
    }

    /**
     * @return {@link StackTraceElement} of the thread 
     * that called {@link #start()} method, or {@code null} if it was not called yet.
     */
    @Override
    public StackTraceElement[] getStartupStackTrace() {
        Thread thread = startupThread.get();
        // Returns the thread's current stack, not the one it had during start.
        return thread == null ? null : thread.getStackTrace();
    }

    @Override
    public void waitForStartupReady() throws InterruptedException {
    	latch.await();
    }

    /* (non-Javadoc)
     * @see com.dalsatro.n6platform.server.core.lifecycle.LifeCycleManager#addShutdownListener(com.dalsatro.n6platform.server.core.lifecycle.ShutdownListener)
     */
    @Override
    public void addShutdownListener(ShutdownListener shutdownListener) {
        lifeCycleListeners.add(new LifeCycleListener() {
        	@Override
        	public void stopping() {
        	    shutdownListener.aboutToShutDown();
        	}
        });
    }

    /* (non-Javadoc)
     * @see com.dalsatro.n6platform.server.core.lifecycle.LifeCycleManager#addLifeCycleListener(com.dalsatro.n6platform.server.core.lifecycle.LifeCycleListener)
     */
    @Override
    public void addLifeCycleListener(LifeCycleListener lifecycleListener) {
        // CopyOnWriteArrayList lets listeners be added or removed during a notification, since
        // each loop iterates a snapshot. A listener added twice fires twice.
        lifeCycleListeners.add(lifecycleListener);
    }

    /* (non-Javadoc)
     * @see com.dalsatro.n6platform.server.core.lifecycle.LifeCycleManager#removeLifecycleListener(com.dalsatro.n6platform.server.core.lifecycle.LifeCycleListener)
     */
    @Override
    public void removeLifecycleListener(LifeCycleListener lifecycleListener) {
        lifeCycleListeners.remove(lifecycleListener);
    }

    /**
     * @return {@code true} when {@link LifeCycleManagerState} is not 
     * {@link LifeCycleManagerState#INITIAL}, {@code false} otherwise
     */
    @Override
    public boolean started() {
        // Also true during and after shutdown.
        return (state.get() != LifeCycleManagerState.INITIAL);
    }

    /**
     * @return current state of the {@link LifeCycleManager}
     */
    @Override
    public LifeCycleManagerState getState() {
        return state.get();
    }

    /**
     * @return Returns time when {@link LifeCycleManagerImpl} was instantiated
     */
    public Date getStartTime() {
		return startTime;
	}

    /**
     * @return time spent on startup in msec
     */
    public Long getStartupTime() {
		return startupTime;
	}
}
