/*
 * Creates an error-tracking monitor check for each server dependency that names an error check.
 * This covers both dependencies registered later through the registry listener and, at life-cycle
 * start, all already known ones. Each check is enabled with a fixed true config and registered
 * under the dependency's class.
 */
package com.dalsatro.n6platform.server.webconsole.checks.internal.checks;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.dependencies.ServerDependency;
import com.dalsatro.n6platform.server.core.dependencies.internal.ServerDependencyRegistryImpl;
import com.dalsatro.n6platform.server.core.dependencies.internal.ServerDependencyRegistryListener;
import com.dalsatro.n6platform.server.core.exceptions.ServerApiException;
import com.dalsatro.n6platform.server.core.lifecycle.LifeCycleComponent;
import com.dalsatro.n6platform.server.core.lifecycle.LifeCycleManager;
import com.dalsatro.n6platform.server.webconsole.checks.ErrorTracker;
import com.dalsatro.n6platform.server.webconsole.checks.ErrorTrackerCheck;
import com.dalsatro.n6platform.server.webconsole.checks.MonitorCheckRegistry;

import java.util.HashMap;
import java.util.Map;

@Singleton
public class DependencyCheckRegister implements ServerDependencyRegistryListener, LifeCycleComponent {

    private final ServerDependencyRegistryImpl serverDependencyRegistry;
    private final MonitorCheckRegistry monitorCheckRegistry;
    private final LifeCycleManager lifeCycleManager;

    @Inject
    public DependencyCheckRegister(LifeCycleManager lifeCycleManager, ServerDependencyRegistryImpl serverDependencyRegistry, MonitorCheckRegistry monitorCheckRegistry) {
        this.serverDependencyRegistry = serverDependencyRegistry;
        this.monitorCheckRegistry = monitorCheckRegistry;
        this.lifeCycleManager = lifeCycleManager;
        
        // Listens for new dependencies and takes part in the life cycle so that start() can replay
        // those that arrived too early.
        serverDependencyRegistry.addListener(this);
        lifeCycleManager.register(this);
    }

    @Override
    public void dependencyRegistered(ServerDependency serverDependency) {
        // Before the life cycle starts, start() registers it: its account name may be an
        // encrypted value that cannot be decrypted yet.
        if (!lifeCycleManager.started()) {
            return;
        }
        // Dependencies without an error check name get no check; one with a name but no error log
        // fails with ServerApiException.
        if (serverDependency.getErrorCheckName() != null) {
            if (serverDependency.getErrorLog() == null) {
                throw new ServerApiException("Error log must be provided by serverDependency to register check");
            }
            // The tracker uses the dependency's check name, error log, issue period and critical
            // threshold.
            ErrorTracker<?> tracker = new ErrorTracker<>(serverDependency.getErrorCheckName(), serverDependency.getErrorLog(), serverDependency.getIssuePeriod(), serverDependency.getCriticalThreshold());
            Map<String, Object> additionalCheckInfo = new HashMap<>();
            // Extra check info carries the connect string and, only when present, the account
            // name.
            additionalCheckInfo.put("connectString", serverDependency.getConnectString());
            if (serverDependency.getAccountName() != null) {
                additionalCheckInfo.put("accountName", serverDependency.getAccountName());
            }
            ErrorTrackerCheck errorTrackerCheck = new ErrorTrackerCheck(serverDependency.getErrorCheckName(), null, tracker, additionalCheckInfo);
            monitorCheckRegistry.registerCheck(errorTrackerCheck, new BooleanConfig(true), serverDependency.getClass());
        }
    }

    @Override
    public void start() throws Exception {
        // Replays every known dependency, which relies on lifeCycleManager.started() already being
        // true here; otherwise dependencyRegistered returns early for each one.
        serverDependencyRegistry.getDependencies().forEach(this::dependencyRegistered);
	}

	/**
	 * Nothing to release; registered checks stay in the registry.
	 */
	@Override
	public void shutdown() throws Exception {
	}

}
