/*
 * Boots the application: main fixes JVM-wide settings, then start builds a GuiceLoader from the
 * configuration class and override modules, starts it and keeps its injector in a static field.
 * The loader is returned as the ApplicationShutdownService, and main registers its shutdown hook
 * with the runtime. Override modules come from a system property listing class names.
 */
package com.dalsatro.n6platform.server.core.startup;

import com.google.common.base.Splitter;
import com.google.inject.Injector;
import com.dalsatro.n6platform.server.core.config.N6Module;
import com.dalsatro.n6platform.server.core.exceptions.StartupException;
import com.dalsatro.n6platform.server.core.startup.internal.GuiceLoader;
import com.dalsatro.n6platform.util.basic.ExceptionUtils;
import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.function.CheckedComputable;

import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

/**
 * The Class Startup.  This is the default Application Startup Class
 */
public class Startup {

    private static final String DEFAULT_TIMEZONE = "Etc/GMT";

    /**
     * Set only by main; calling start directly leaves it null.
     */
    private static ApplicationShutdownService applicationShutdownService;
    /**
     * Set by start once the loader has started; null before that.
     */
    private static Injector injector;

    /**
     * Start given a Configuration Class, the Entry point of Setting Up and Starting Application
     *
     * @param configurationClass The Configuration Class e.g com.dalsatro.n6platform.examples.configuration.Configuration
     * @return The ApplicationShutdownService
     */
    public static ApplicationShutdownService start(String configurationClass,
                                                   List<N6Module> overrideModules,
                                                   List<Class<? extends N6Module>> excludeModules) {

        GuiceLoader guiceLoader = new GuiceLoader(configurationClass, overrideModules, excludeModules);
        // The injector is read only after start returns, so a failure there leaves the static
        // field unchanged.
        guiceLoader.start();
        Startup.injector = guiceLoader.getInjector();
        return guiceLoader;
    }

    public static ApplicationShutdownService getApplicationShutdownService() {
        return applicationShutdownService;
    }

    public static Injector getInjector() {
        return injector;
    }

    /**
     * Application Entry Point
     *
     * @param args the arguments must contain one argument which is the Configuration Class
     */
    public static void main(String[] args) {

        ExceptionUtils.exitOnUncaughtException();

        // Makes GMT the default zone for the whole JVM, so date handling does not depend on the
        // host's zone setting.
        TimeZone.setDefault(TimeZone.getTimeZone(DEFAULT_TIMEZONE));

        // Disable JVM-wide caching of DNS lookups
        Security.setProperty("networkaddress.cache.ttl", "0");
        Security.setProperty("networkaddress.cache.negative.ttl", "0");

        if (args.length == 0) {
            throw new StartupException("The Configuration Class must be provided as a startup command line parameter.");
        }
        // Exactly one argument is taken as the configuration class; with more than one, null is
        // passed on.
        String configurationClass = args.length == 1 ? args[0] : null;

        applicationShutdownService = start(configurationClass, getOverrideModules(), new ArrayList<>());
        // Registered only after start succeeds; if start throws, no hook is added.
        Runtime.getRuntime().addShutdownHook(applicationShutdownService.getShutdownHook());
    }

    private static List<N6Module> getOverrideModules() {
        // Reads a comma-separated list of class names, e.g. "a.ModA, b.ModB" gives two instances
        // and an unset property gives an empty list. Each class is created through an accessible
        // no-argument constructor, and a class that is not an N6Module fails the cast with
        // ClassCastException.
        String overrideModules = System.getProperty("OVERRIDE_N6_MODULES", "");
        return Splitter.on(",")
                .trimResults()
                .omitEmptyStrings()
                .splitToList(overrideModules)
                .stream()
                .map(moduleClass -> (N6Module) Guards.unchecked((CheckedComputable) () -> Class.forName(moduleClass).getDeclaredConstructor().newInstance()))
                .collect(Collectors.toList());
    }
}
