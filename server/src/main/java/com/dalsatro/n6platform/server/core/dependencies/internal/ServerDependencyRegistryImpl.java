/*
 * Keeps an in-memory list of server dependencies and tells every added listener each time one is
 * registered. Both lists are copy-on-write, so registration, lookup by name, listener dispatch and
 * the content generator's snapshots can run at the same time without locking. Listeners added
 * later are not told about dependencies registered before them.
 */
package com.dalsatro.n6platform.server.core.dependencies.internal;

import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.dependencies.ServerDependency;
import com.dalsatro.n6platform.server.core.dependencies.ServerDependencyRegistry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Singleton
public class ServerDependencyRegistryImpl implements ServerDependencyRegistry {
	private final List<ServerDependency> dependencies = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<ServerDependencyRegistryListener> listeners = new CopyOnWriteArrayList<>();

	@Override
	public void register(ServerDependency serverDependency) {
		register(serverDependency, false);
	}

	@Override
	public void register(ServerDependency serverDependency, boolean replaceIfThere) {
		if (replaceIfThere) {
			// Matching is by getName(), and every entry with that name is removed. Without the
			// flag, entries with duplicate names are kept side by side.
			dependencies.removeIf(dependency -> dependency.getName().equals(serverDependency.getName()));
		}
		// New entries go at the end, so a replaced dependency moves from its old position to the
		// end of the order.
		dependencies.add(serverDependency);

		for (ServerDependencyRegistryListener listener : listeners) {
			listener.dependencyRegistered(serverDependency);
		}
	}

	public void addListener(ServerDependencyRegistryListener serverDependencyRegistryListener) {
		listeners.add(serverDependencyRegistryListener);
	}

	public List<ServerDependency> getDependencies() {
		// Returns the registry's own list, not a copy, so a caller that changes it changes the
		// registry.
		return dependencies;
	}

	public ServerDependency getDependency(String name) {
		for (ServerDependency dependency : dependencies) {
			if (dependency.getName().equals(name)) {
				return dependency;
			}
		}
		// Returns null when no name matches; with duplicate names, the entry registered first
		// wins.
		return null;
	}
}
