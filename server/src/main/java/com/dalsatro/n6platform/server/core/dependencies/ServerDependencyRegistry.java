/*
 * Registers dependencies; the second form decides whether an existing entry is replaced. Guice
 * binds ServerDependencyRegistryImpl by default.
 */
package com.dalsatro.n6platform.server.core.dependencies;

import com.google.inject.ImplementedBy;
import com.dalsatro.n6platform.server.core.dependencies.internal.ServerDependencyRegistryImpl;

@ImplementedBy(ServerDependencyRegistryImpl.class)
public interface ServerDependencyRegistry {
    void register(ServerDependency serverDependency);

    void register(ServerDependency serverDependency, boolean replaceIfThere);
}
