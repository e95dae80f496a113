/*
 * Serves as the annotation instance in the Guice key of a property's string binding, and as the
 * state source for the Config later linked to it. It holds the name, the default from the module's
 * properties file, the configured value, the value actually bound, and the linked Config. Reading
 * value() has side effects. It marks the property requested, which is how ModuleConfiguration
 * selects properties, and it makes this the setter's current property, which is what the loader's
 * link attaches a new Config to.
 */
package com.dalsatro.n6platform.server.core.config.internal;

import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.types.Config;
import com.dalsatro.n6platform.server.core.config.types.ConfigState;
import com.dalsatro.n6platform.server.core.config.types.ConfigStateProvider;
import com.dalsatro.n6platform.util.basic.AssertionUtils;

import java.io.Serializable;
import java.lang.annotation.Annotation;

/**
 * Defines a module's property.
 */
public class ModulePropertyImpl implements ModuleProperty, Serializable, ConfigStateProvider
{

	private final String configuredValue;
	private final String defaultValue;
	private final String value;
	private final ModuleProperties moduleProperties;
	private String actualValue;

	/**
	 * Set by value() and never cleared.
	 */
	boolean valueRequested;

	private Config config;

	private final CurrentPropertiesSetter currentPropertiesSetter;

	public ModulePropertyImpl(String value,
	                          String defaultValue,
	                          String configuredValue,
	                          ModuleProperties moduleProperties,
	                          CurrentPropertiesSetter currentPropertiesSetter)
	{
		AssertionUtils.notNull(moduleProperties, "moduleProperties");
		this.moduleProperties = moduleProperties;
		this.currentPropertiesSetter = currentPropertiesSetter;
		this.value = AssertionUtils.notNull(value, "name");
		this.configuredValue = configuredValue;
		this.defaultValue = defaultValue;
	}

	/**
	 * Sets the value to be used for this property
	 */
	public void setActualValue(String actualValue)
	{
		this.actualValue = actualValue;
	}

	@Override
	public String value()
	{
		valueRequested = true;
		currentPropertiesSetter.setCurrentProperty(this);
		return value;
	}

	@Override
	public ConfigState getConfigState()
	{
		// Null until a converter has linked a Config.
		if ( config == null )
		{
			return null;
		}

		// The default is checked first, so a config equal to both the default and the configured
		// value reports DEFAULT. One matching neither, such as a value set from the overrides
		// file, is OVERRIDDEN.
		if ( config.equalsTo(defaultValue) )
		{
			return ConfigState.DEFAULT;
		}

		if ( config.equalsTo(configuredValue) )
		{
			return ConfigState.CONFIGURED;
		}

		return ConfigState.OVERRIDDEN;
	}

	@Override
	public String getStorage()
	{
		return value;
	}

	public String getPropertyName()
	{
		return value;
	}

	/**
	 * Gets the configured value for the property.
	 * 
	 * @return the configured value
	 */
	public String getConfiguredValue()
	{
		return configuredValue;
	}

	/**
	 * Gets the default value for the property.
	 * 
	 * @return the default value
	 */
	public String getDefaultValue()
	{
		return defaultValue;
	}

	/**
	 * Gets the overridden value (i.e., the explicit value set).
	 * 
	 * @return the overridden value
	 */
	public String getOverriddenValue()
	{
		// Null when no Config is linked, when the Config equals the configured value, or when
		// nothing was configured and it equals the bound value. With default "10", no configured
		// value, bound "10" and then an override to "20", this returns "20".
		return config == null ? null
		        : (config.equalsTo(configuredValue) || (configuredValue == null && config.equalsTo(actualValue)) ? null
		                : config.toString());
	}

	public boolean requested()
	{
		return valueRequested;
	}

	@Override
    public Class<? extends Annotation> annotationType() {
        return ModuleProperty.class;
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object o)
	{
		// Compares only the name with the other property's value(), in line with the hash below,
		// which follows the Annotation rule for one member named value; calling value() on another
		// instance of this class also marks that one requested.
		if ( !(o instanceof ModuleProperty) )
		{
			return false;
		}

		ModuleProperty other = (ModuleProperty) o;
		return value.equals(other.value());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode()
	{
		// This is specified in java.lang.Annotation.
		return (127 * "value".hashCode()) ^ value.hashCode();
	}

	public ModuleProperties getModuleProperties()
	{
		return moduleProperties;
	}

	public String getActualValue()
	{
		return actualValue;
	}

	public Config getConfigValue()
	{
		return config;
	}

	public void setConfigValue(Config config)
	{
		this.config = config;
	}

	@Override
	public String toString()
	{
		return "{" + "name=" + value + ", configuredValue=" + configuredValue + ", defaultValue=" + defaultValue + "}";
	}

}
