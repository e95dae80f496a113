/*
 * Stores one module's properties by name. setProperty creates each one with a back-reference to
 * this holder and the shared CurrentPropertiesSetter, which the property notifies whenever its
 * name is read.
 */
package com.dalsatro.n6platform.server.core.config.internal;

import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.N6Module;
import com.dalsatro.n6platform.util.basic.AssertionUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ModulePropertiesImpl implements ModuleProperties
{

	/**
	 * A second setProperty call with the same key replaces the earlier property.
	 */
	private final ConcurrentMap<String, ModulePropertyImpl> properties = new ConcurrentHashMap<>();

	private final N6Module n6Module;

	private final CurrentPropertiesSetter currentPropertiesSetter;

	/**
	 * Supplied and later filled by the loader, so the read-only view returned below also shows
	 * keys added after construction.
	 */
	private final List<String> unknownProperties;

	public ModulePropertiesImpl(N6Module n6Module,
								List<String> unknownProperties,
								CurrentPropertiesSetter currentPropertiesSetter)
	{
		// Only the module is checked; a null list or setter is accepted.
		AssertionUtils.notNull(n6Module, "n6Module");
		this.n6Module = n6Module;
		this.unknownProperties = unknownProperties;
		this.currentPropertiesSetter = currentPropertiesSetter;
	}

	@Override
	public ModuleProperty getProperty(String name)
	{
		return properties.get(name);
	}

	@Override
	public N6Module getModule()
	{
		return n6Module;
	}

	@Override
	public ModuleProperty setProperty(String key, String defaultValue, String configuredValue)
	{
		ModulePropertyImpl mioProperty = new ModulePropertyImpl(key,
		        defaultValue,
		        configuredValue,
		        this,
		        currentPropertiesSetter);
		properties.put(key, mioProperty);
		return mioProperty;
	}

	@Override
	public Set<String> getPropertyNames()
	{
		// A live key view of the map, not a copy.
		return properties.keySet();
	}

	@Override
	public List<String> getUnknownProperties()
	{
		return Collections.unmodifiableList(unknownProperties);
	}

}
