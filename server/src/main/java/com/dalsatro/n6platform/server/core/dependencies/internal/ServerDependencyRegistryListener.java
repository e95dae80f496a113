/*
 * Callback that register calls right after each add, on the registering thread, once per listener.
 */
package com.dalsatro.n6platform.server.core.dependencies.internal;

import com.dalsatro.n6platform.server.core.dependencies.ServerDependency;

public interface ServerDependencyRegistryListener {
	void dependencyRegistered(ServerDependency serverDependency);
}
