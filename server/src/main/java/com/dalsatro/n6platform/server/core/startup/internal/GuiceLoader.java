package com.dalsatro.n6platform.server.core.startup.internal;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.util.Modules;
import com.dalsatro.n6platform.server.core.config.N6Module;
import com.dalsatro.n6platform.server.core.config.ResourceProvider;
import com.dalsatro.n6platform.server.core.config.ServerConfiguration;
import com.dalsatro.n6platform.server.core.config.internal.ModuleConfiguration;
import com.dalsatro.n6platform.server.core.config.internal.ModulePropertiesLoader;
import com.dalsatro.n6platform.server.core.config.internal.ResourceProviderImpl;
import com.dalsatro.n6platform.server.core.config.internal.StandAloneConfiguration;
import com.dalsatro.n6platform.server.core.exceptions.StartupException;
import com.dalsatro.n6platform.server.core.lifecycle.internal.LifeCycleManagerImpl;
import com.dalsatro.n6platform.server.core.startup.ApplicationShutdownService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the injector from the modules of a server configuration and starts the life cycle.
 */
public class GuiceLoader implements ApplicationShutdownService {

    private static final Logger LOG = LoggerFactory.getLogger(GuiceLoader.class);

    private final String configurationClass;
    private final List<N6Module> overrideModules;
    private final List<Class<? extends N6Module>> excludeModules;

    private Injector injector;
    private LifeCycleManagerImpl lifeCycleManager;

    /**
     * @param configurationClass a {@link ServerConfiguration} class with a no-arg constructor; null
     *                           starts the stand-alone configuration
     */
    public GuiceLoader(String configurationClass,
                       List<N6Module> overrideModules,
                       List<Class<? extends N6Module>> excludeModules) {
        this.configurationClass = configurationClass;
        this.overrideModules = overrideModules == null ? Collections.emptyList() : overrideModules;
        this.excludeModules = excludeModules == null ? Collections.emptyList() : excludeModules;
    }

    public void start() {
        ResourceProvider resourceProvider = new ResourceProviderImpl();
        ServerConfiguration serverConfiguration = createConfiguration();

        List<N6Module> modules = resolveModules(serverConfiguration.getModules(), excludeModules);
        if (modules.isEmpty()) {
            throw new StartupException("No module to start in " + serverConfiguration.getClass().getName());
        }
        List<N6Module> overrides = new ArrayList<>(serverConfiguration.getOverridesModules());
        overrides.addAll(overrideModules);
        LOG.info("Starting {} with modules {}, overrides {}", serverConfiguration.getLogicalName(), names(modules), names(overrides));

        // One loader for all: the first module is the primary one, whose property files take
        // precedence, and the type converters are registered once for the single injector.
        ModulePropertiesLoader modulePropertiesLoader = new ModulePropertiesLoader(resourceProvider);
        modulePropertiesLoader.setPrimaryModule(modules.get(0));
        modules.forEach(module -> module.setModulePropertiesLoader(modulePropertiesLoader));
        overrides.forEach(module -> module.setModulePropertiesLoader(modulePropertiesLoader));
        // Override modules (OVERRIDE_N6_MODULES) are server modules too: their module info,
        // properties and pages must be known.
        List<N6Module> allModules = new ArrayList<>(modules);
        overrides.stream().filter(o -> modules.stream().noneMatch(m -> m.getClass() == o.getClass())).forEach(allModules::add);
        modules.stream().filter(MetaModule.class::isInstance).forEach(module -> ((MetaModule) module).setModules(allModules));

        List<Module> guiceModules = new ArrayList<>(modules);
        guiceModules.add(binder -> {
            binder.bind(ServerConfiguration.class).toInstance(serverConfiguration);
            binder.bind(ResourceProvider.class).toInstance(resourceProvider);
        });
        modules.forEach(module -> guiceModules.addAll(module.getAdditionalGuiceModules()));

        injector = Guice.createInjector(Modules.override(guiceModules).with(overrides));
        // Fills the property map and applies the persisted overrides before any component starts.
        injector.getInstance(ModuleConfiguration.class).init(injector, resourceProvider);
        lifeCycleManager = injector.getInstance(LifeCycleManagerImpl.class);
        lifeCycleManager.start();
        LOG.info("Started {}", serverConfiguration.getLogicalName());
    }

    private ServerConfiguration createConfiguration() {
        if (configurationClass == null) {
            return new StandAloneConfiguration();
        }
        try {
            return (ServerConfiguration) Class.forName(configurationClass).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new StartupException(e);
        }
    }

    /**
     * Configured modules in order, each followed by what it depends on (depth first); a class
     * that comes again is left out, and so are the excluded classes.
     */
    static List<N6Module> resolveModules(N6Module[] configured, List<Class<? extends N6Module>> excluded) {
        Map<Class<?>, N6Module> modules = new LinkedHashMap<>();
        for (N6Module module : configured) {
            addWithDependencies(module, modules);
        }
        return modules.values().stream()
                .filter(module -> !excluded.contains(module.getClass()))
                .collect(Collectors.toList());
    }

    private static void addWithDependencies(N6Module module, Map<Class<?>, N6Module> modules) {
        if (modules.putIfAbsent(module.getClass(), module) == null) {
            module.dependsOn().forEach(dependency -> addWithDependencies(dependency, modules));
        }
    }

    private static List<String> names(List<N6Module> modules) {
        return modules.stream().map(N6Module::getName).collect(Collectors.toList());
    }

    public Injector getInjector() {
        return injector;
    }

    /**
     * Stops every component through the life cycle; does nothing when the start did not get that
     * far.
     */
    @Override
    public void shutdown() {
        if (lifeCycleManager != null) {
            lifeCycleManager.shutdown();
        }
    }

    @Override
    public Thread getShutdownHook() {
        return new Thread(this::shutdown, "ShutdownHook");
    }
}
