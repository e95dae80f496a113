/*
 * Registry where checks are added together with an enabled switch and later looked up by name as
 * ManagedMonitorCheck wrappers. Guice binds it to MonitorCheckRegistryImpl unless another binding
 * is given.
 */
package com.dalsatro.n6platform.server.webconsole.checks;

import com.google.inject.ImplementedBy;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.incidents.FunctionalArea;
import com.dalsatro.n6platform.server.webconsole.checks.internal.ManagedMonitorCheck;
import com.dalsatro.n6platform.server.webconsole.checks.internal.MonitorCheckRegistryImpl;

import java.util.Set;

@ImplementedBy(MonitorCheckRegistryImpl.class)
public interface MonitorCheckRegistry {

    void registerCheck(MonitorCheck monitorCheck, BooleanConfig enabled);

    void registerCheck(MonitorCheck monitorCheck, BooleanConfig enabled, Class<?> moduleClass);

    FunctionalArea getFunctionalArea();

    Set<String> getCheckNames();

    ManagedMonitorCheck getCheck(String name);
}
