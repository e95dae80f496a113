/*
 * Holds one module's named properties, each made from a default and a configured value, and lists
 * configured keys that the module's defaults did not declare.
 */
package com.dalsatro.n6platform.server.core.config.internal;

import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.N6Module;

import java.util.List;
import java.util.Set;

/**
 * The configured properties resource for a module.
 */
public interface ModuleProperties
{

	ModuleProperty setProperty(String key, String defaultValue, String configuredValue);

	ModuleProperty getProperty(String name);

	Set<String> getPropertyNames();

	N6Module getModule();

	List<String> getUnknownProperties();
}
