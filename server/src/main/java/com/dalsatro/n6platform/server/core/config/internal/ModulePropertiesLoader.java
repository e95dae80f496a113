/*
 * Turns each module's default .properties file, plus the site-wide configured properties, into
 * Guice string bindings keyed by ModulePropertyImpl annotations. It also registers converters that
 * build typed Config objects from those strings. Configured properties come from
 * config.properties, or from a provider class named by the MIO_PROPERTY_LOADER system property,
 * and are read once at construction. setPrimaryModule must be called before loadProperties, which
 * uses the primary module's class. Each converter attaches its new Config to the current property,
 * the one whose value() was most recently read, which reaches this loader through
 * setCurrentProperty.
 */
package com.dalsatro.n6platform.server.core.config.internal;

import com.google.inject.Binder;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matchers;
import com.dalsatro.n6platform.server.core.config.ConfiguredPropertiesProvider;
import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.N6Module;
import com.dalsatro.n6platform.server.core.config.ResourceProvider;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.Config;
import com.dalsatro.n6platform.server.core.config.types.CronScheduleConfig;
import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.config.types.EncryptedStringConfig;
import com.dalsatro.n6platform.server.core.config.types.IntegerConfig;
import com.dalsatro.n6platform.server.core.config.types.SecretsConfig;
import com.dalsatro.n6platform.server.core.config.types.SecretsCredentialConfig;
import com.dalsatro.n6platform.server.core.config.types.SizeConfig;
import com.dalsatro.n6platform.server.core.config.types.StringConfig;
import com.dalsatro.n6platform.util.basic.AssertionUtils;
import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.basic.ReflectionUtils;
import com.dalsatro.n6platform.util.basic.StringUtils;

import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Loads properties for a module into a {@linkplain ModulePropertiesImpl}.
 */
public class ModulePropertiesLoader implements CurrentPropertiesSetter, ConfiguredPropertiesProvider
{
	private final ResourceProvider resourceProvider;

	private N6Module primaryModule;

	/**
	 * Converters are registered only during the first loadProperties call, and only on that call's
	 * binder.
	 */
	private boolean convertToTypesCalled;

	/**
	 * Written by setCurrentProperty and read by link.
	 */
	private final AtomicReference<ModulePropertyImpl> currentProperty = new AtomicReference<>();

	/**
	 * The file name of the configuration file
	 */
	public static final String CONFIG_FILE = "config.properties";

	/**
	 * The name of a system propery to inject an alternative loader
	 */
	public static final String MIO_PROPERTY_LOADER = "MIO_PROPERTY_LOADER";

	/**
	 * Loaded on construction
	 */
	private final Properties overriddenProperties;

	/**
	 * Creates a properties loader for the given resource (file) provider.
	 */
	public ModulePropertiesLoader(ResourceProvider resourceProvider)
	{
		this.resourceProvider = resourceProvider;
		// Must follow the assignment above: when no alternative loader is named, the provider is
		// this object, and its getConfiguredProperties reads resourceProvider.
		overriddenProperties = getConfiguredPropertiesProvider().getConfiguredProperties();
	}

	/**
	 * Sets the primary module.
	 */
	public void setPrimaryModule(N6Module primaryModule)
	{
		this.primaryModule = primaryModule;
	}

	/**
	 * Gets the configured property provider to use.
	 */
	private ConfiguredPropertiesProvider getConfiguredPropertiesProvider()
	{
		String propertyLoader = System.getProperty(MIO_PROPERTY_LOADER);
		if ( propertyLoader != null )
		{
			// The value is a class name instantiated by reflection; anything not implementing
			// ConfiguredPropertiesProvider aborts construction with a RuntimeException.
			Object provider = ReflectionUtils.newInstance(propertyLoader);
			if ( provider instanceof ConfiguredPropertiesProvider )
			{
				return (ConfiguredPropertiesProvider) provider;
			}
			else
			{
				throw new RuntimeException("System property injected "
				        + MIO_PROPERTY_LOADER
				        + " "
				        + MIO_PROPERTY_LOADER
				        + " must implement "
				        + ConfiguredPropertiesProvider.class.getName());
			}

		}

		return this;
	}

	@Override
	public Properties getConfiguredProperties()
	{
		// Stays empty when the config file does not exist.
		Properties configuredProperties = new Properties();

		Guards.unchecked(() ->
		{
			File propertyFileOverride = resourceProvider.getConfigFile(CONFIG_FILE);
			if ( propertyFileOverride.exists() )
			{
				try (FileReader reader = new FileReader(propertyFileOverride))
				{
					configuredProperties.load(reader);
				}
			}
		});
		return configuredProperties;
	}

	private Config link(Config config)
	{
		// Ties the two both ways: the property keeps the Config for getConfigValue and overrides,
		// and the Config asks the property for its default, configured or overridden state.
		ModulePropertyImpl moduleProperty = currentProperty.get();
		moduleProperty.setConfigValue(config);
		config.setConfigStateProvider(moduleProperty);
		return config;
	}

	@Override
	public void setCurrentProperty(ModulePropertyImpl property)
	{
		currentProperty.set(property);
	}

	public ModuleProperties loadProperties(Binder binder, N6Module n6Module)
	{
		// Uses the module's own class both to locate the resource and for the fallback file name.
		return loadProperties(binder, n6Module, n6Module.getClass());
	}

	public ModuleProperties loadProperties(Binder binder,
	                                       N6Module n6Module,
	                                       Class<? extends N6Module> fromModuleClass)
	{
		AssertionUtils.notNull(n6Module, "n6Module");

		if ( !convertToTypesCalled )
		{
			// Each converter builds the named Config type from the bound string and links it to
			// the current property.
			binder.convertToTypes(Matchers.only(TypeLiteral.get(IntegerConfig.class)),
			        (value, type) -> link(new IntegerConfig(value)));

			binder.convertToTypes(Matchers.only(TypeLiteral.get(DurationConfig.class)),
			        (value, type) -> link(new DurationConfig(value)));

			binder.convertToTypes(Matchers.only(TypeLiteral.get(SizeConfig.class)),
			        (value, type) -> link(new SizeConfig(value)));

			binder.convertToTypes(Matchers.only(TypeLiteral.get(CronScheduleConfig.class)),
			        (value, type) -> link(new CronScheduleConfig(value)));

			binder.convertToTypes(Matchers.only(TypeLiteral.get(StringConfig.class)),
			        (value, type) -> link(new StringConfig(value)));

			binder.convertToTypes(Matchers.only(TypeLiteral.get(BooleanConfig.class)),
			        (value, type) -> link(new BooleanConfig(value)));

			binder.convertToTypes(Matchers.only(TypeLiteral.get(EncryptedStringConfig.class)),
			        (value, type) -> link(new EncryptedStringConfig(value)));

			binder.convertToTypes(Matchers.only(TypeLiteral.get(SecretsCredentialConfig.class)),
			        (value, type) -> link(new SecretsCredentialConfig(value)));

			binder.convertToTypes(Matchers.only(TypeLiteral.get(SecretsConfig.class)),
			        (value, type) -> link(new SecretsConfig(value)));

			convertToTypesCalled = true;
		}

		List<String> unknownProperties = new ArrayList<>();
		ModulePropertiesImpl moduleProperties = new ModulePropertiesImpl(n6Module,
		        unknownProperties,
		        this);

		Properties properties = new Properties();

		// A module whose properties module name is "Mail" reads Mail.properties; with a blank
		// name, a module class FooModule reads FooModule.properties.
		String propertyFileName = (StringUtils.isNotBlank(n6Module.getPropertiesModuleName())
		        ? n6Module.getPropertiesModuleName()
		        : fromModuleClass.getSimpleName()) + ".properties";

		Guards.unchecked(() ->
		{
			try (InputStream propertyResource = resourceProvider.getResource(fromModuleClass, propertyFileName))
			{
				// A missing resource is skipped, so the defaults stay empty if neither resource
				// exists.
				if ( propertyResource != null )
				{
					properties.load(propertyResource);
				}
			}
			// Loaded second, so the primary module's resource of the same name overrides keys from
			// the module's own resource.
			try (InputStream propertyResource = resourceProvider.getResource(primaryModule.getClass(),
			        propertyFileName))
			{
				if ( propertyResource != null )
				{
					properties.load(propertyResource);
				}
			}
		});

		// Each configured key that this module declares is bound with both values. Every other key
		// is listed as unknown here, so a key belonging to one module appears among the unknown
		// properties of each module that does not declare it.
		for ( String configuredKey : overriddenProperties.stringPropertyNames() )
		{
			if ( properties.containsKey(configuredKey) )
			{
				String configuredValue = overriddenProperties.getProperty(configuredKey);
				String defaultValue = properties.getProperty(configuredKey);
				properties.put(configuredKey, configuredValue);
				// The default travels along so the property can tell a default value from a
				// configured one.
				bindProperty(binder, moduleProperties, configuredKey, defaultValue, configuredValue);
			}
			else
			{
				unknownProperties.add(configuredKey);
			}
		}

		// Defaults a=1, b=2 with configured a=5, c=9 bind a with default 1 and configured 5, list
		// c as unknown, and bind b with default 2 and no configured value.
		properties.stringPropertyNames().stream().filter(propertyKey -> !overriddenProperties.containsKey(propertyKey))
		        .forEach(propertyKey -> bindProperty(binder,
		                moduleProperties,
		                propertyKey,
		                properties.getProperty(propertyKey),
		                null));
		return moduleProperties;
	}

	private void bindProperty(Binder binder,
	                          ModuleProperties mioProperties,
	                          String key,
	                          String defaultValue,
	                          String configuredValue)
	{
		ModuleProperty mioProperty = mioProperties.setProperty(key, defaultValue, configuredValue);
		// Without a binder, the property is only registered, not bound; a configured value wins
		// over the default.
		if ( binder != null )
		{
			String actualValue = configuredValue != null ? configuredValue : defaultValue;
			String inlineValue = inlineSystemProperties(actualValue);
			
			// The key's annotation is the property itself, which is how ModuleConfiguration later
			// finds it among the bindings and fetches this substituted string.
			binder.bind(Key.get(String.class, mioProperty)).toInstance(inlineValue);
		}
	}

	/**
	 * Substitutes environment variables and system properties into the given value.
	 */
	private String inlineSystemProperties(String s)
	{
		// System properties are added after the environment, so a system property wins over an
		// environment variable of the same name.
		Map<String, String> props = new HashMap<>(System.getenv());
		props.putAll((Map<String, String>) (Map) System.getProperties());
		return StringUtils.substituteVariables(s, props);
	}

	/**
	 * Package-private access to the configured properties read at construction.
	 */
	Properties getOverriddenProperties()
	{
		return overriddenProperties;
	}

}
