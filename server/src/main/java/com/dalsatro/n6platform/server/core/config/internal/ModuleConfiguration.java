/*
 * Collects every module property that was read during binding, once the injector exists, and
 * manages the saved overrides for those properties. init loads overrides.properties from the
 * server overrides data directory and scans the bindings once for the environment name and its
 * allow flag. A second pass records each requested property in propertyMap, copies its bound
 * string into it, applies any saved override to its Config, and passes on the environment.
 * persistOverrides later writes back every property whose Config differs from its configured or
 * bound value.
 */
package com.dalsatro.n6platform.server.core.config.internal;

import com.google.inject.Binding;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.N6Module;
import com.dalsatro.n6platform.server.core.config.ResourceProvider;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.Config;
import com.dalsatro.n6platform.server.core.config.types.EnvSubstitutable;
import com.dalsatro.n6platform.server.core.config.types.StringConfig;
import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.datastructures.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

@Singleton
public class ModuleConfiguration
{

	/**
	 * Boolean property read by getEnvironment; the environment reaches EnvSubstitutable configs
	 * only when this is true.
	 */
	public static final String SERVER_CORE_ENVIRONMENT_ALLOW_AS_VARIABLE = "Server.core.environment.allowAsVariable";
	public static final String SERVER_CORE_ENVIRONMENT = "Server.core.environment";

	/**
	 * Keyed by property name and filled only by init, so it holds only properties whose value()
	 * had been called before init ran.
	 */
	private final Map<String, ModulePropertyImpl> propertyMap;

	private final List<N6Module> modules;

	private ResourceProvider resourceProvider;

	public ModuleConfiguration(List<N6Module> modules)
	{
		this.propertyMap = new HashMap<>();
		this.modules = modules;
	}

	/**
	 * Returns null both for an unknown name and for a property that init did not record.
	 */
	public String getPropertyValue(String propertyName)
	{
		ModulePropertyImpl property = propertyMap.get(propertyName);
		return property == null ? null : property.getActualValue();
	}

	public void init(Injector injector, ResourceProvider resourceProvider)
	{
		// Must be stored before loadOverrides runs, because getOverrideDirectory reads it.
		this.resourceProvider = resourceProvider;

		Properties overrides = loadOverrides();

		Pair<String, Boolean> envAsVariable = getEnvironment(injector);

		for ( Map.Entry<Key<?>, Binding<?>> entry : injector.getBindings().entrySet() )
		{
			Key<?> key = entry.getKey();
			// The cast below holds because these annotations are the ModulePropertyImpl instances
			// that ModulePropertiesLoader binds.
			if ( key.getAnnotation() instanceof ModuleProperty )
			{
				ModulePropertyImpl moduleProperty = (ModulePropertyImpl) key.getAnnotation();
				// A null environment tells addPropertyIfRequested to skip environment processing.
				addPropertyIfRequested(moduleProperty,
				        injector,
				        overrides,
				        envAsVariable.getB() ? envAsVariable.getA() : null);
			}
		}
	}

	private static Pair<String, Boolean> getEnvironment(Injector injector)
	{
		String env = null;
		boolean envAsVariable = false;
		for ( Map.Entry<Key<?>, Binding<?>> entry : injector.getBindings().entrySet() )
		{
			Key<?> key = entry.getKey();
			if ( key.getAnnotation() instanceof ModuleProperty )
			{
				ModulePropertyImpl moduleProperty = (ModulePropertyImpl) key.getAnnotation();
				if ( SERVER_CORE_ENVIRONMENT.equals(moduleProperty.getPropertyName()) )
				{
					// A configured value of "Prod" yields "prod". If either property is absent,
					// the environment stays null and the flag stays false.
					env = ((StringConfig) moduleProperty.getConfigValue()).get().toLowerCase();
				}
				if ( SERVER_CORE_ENVIRONMENT_ALLOW_AS_VARIABLE.equals(moduleProperty.getPropertyName()) )
				{
					envAsVariable = ((BooleanConfig) moduleProperty.getConfigValue()).get();
				}
			}
		}

		return new Pair<String, Boolean>(env, envAsVariable);
	}

	/**
	 * @param environment
	 *            (If null, environment will not be processed.)
	 */
	private void addPropertyIfRequested(ModulePropertyImpl mioProperty,
	                                    Injector injector,
	                                    Properties overrides,
	                                    String environment)
	{
		// Properties never requested are left out of propertyMap. The provider lookup below uses
		// the property itself as the key annotation, so it returns the substituted string bound
		// for it.
		if ( mioProperty.requested() )
		{
			// Force binding, the value is needed
			mioProperty.setActualValue(injector.getProvider(Key.get(String.class, mioProperty)).get());

			// Calling value() here also marks the property requested and makes it the loader's
			// current property.
			propertyMap.put(mioProperty.value(), mioProperty);

			String propertyName = mioProperty.getPropertyName();

			// An entry such as a.b=5 on a property injected as IntegerConfig calls set("5") on
			// that config. Without a linked Config, the entry is ignored.
			if ( overrides.containsKey(propertyName) )
			{
				Config<?> configValue = mioProperty.getConfigValue();
				if ( configValue != null )
				{
					// Explicitly set value
					setCatchError(overrides, propertyName, configValue);
				}
			}

			// Runs after any override has been set on the config.
			if ( environment != null && (mioProperty.getConfigValue() instanceof EnvSubstitutable) )
			{
				((EnvSubstitutable) mioProperty.getConfigValue()).initEnv(environment);
			}
		}
	}

	void setCatchError(Properties overrides, String propertyName, Config<?> configValue)
	{
		try
		{
			// Any RuntimeException from set is rethrown with the property name in the message and
			// the original as its cause.
			configValue.set(overrides.getProperty(propertyName));
		}
		catch ( RuntimeException e )
		{
			throw new RuntimeException("Failed to set property '" + propertyName + "': " + e.getMessage(), e);
		}
	}

	public Map<String, ModulePropertyImpl> getAllProperties()
	{
		return Collections.unmodifiableMap(propertyMap);
	}

	public List<N6Module> getModules()
	{
		return Collections.unmodifiableList(modules);
	}

	public ModulePropertyImpl getPropertyForName(String propertyName)
	{
		return propertyMap.get(propertyName);
	}

	public void persistOverrides()
	{
		File overrideDir = getOverrideDirectory();
		overrideDir.mkdirs();

		Properties overrides = new Properties();
		// Only non-null overridden values are saved, and the whole file is rewritten, so an
		// override that matches its configured value again disappears from disk.
		propertyMap.values().stream().filter(mio -> mio.getOverriddenValue() != null)
		        .forEach(mio -> overrides.put(mio.getPropertyName(), mio.getOverriddenValue()));

		File propertyFile = new File(overrideDir, OVERRIDES_FILE);

		Guards.unchecked(() ->
		{
			try (FileOutputStream out = new FileOutputStream(propertyFile))
			{
				overrides.store(out, null);
			}
		});

	}

	public Properties loadOverrides()
	{
		File overrideDirectory = getOverrideDirectory();
		File propertyFile = new File(overrideDirectory, OVERRIDES_FILE);
		Properties properties = new Properties();
		// A missing file gives empty Properties, so init applies no overrides.
		if ( propertyFile.exists() )
		{
			Guards.unchecked(() ->
			{
				try (FileInputStream in = new FileInputStream(propertyFile))
				{
					properties.load(in);
				}
			});
		}
		return properties;
	}

	private File getOverrideDirectory()
	{
		return resourceProvider.getDataFile("server", "overrides");
	}

	public static final String OVERRIDES_FILE = "overrides.properties";
}
