/*
 * Reads settings from system properties first, then environment variables, either with a fallback
 * default or as required values.
 */
package com.dalsatro.n6platform.server.core.startup.internal;

import com.dalsatro.n6platform.server.core.exceptions.StartupException;

import java.util.Optional;

public class Environment {
    private Environment(){}

    /**
     * Throws StartupException when the key is in neither place. An empty value still counts as
     * present.
     */
    public static String resolveEnv(String key) {
        return Optional.ofNullable(resolveEnvVal(key, null))
                .orElseThrow(() -> new StartupException("Missing required " + key + " in ENV or system property"));
    }


    public static String resolveEnvVal(String key, String defVal) {
        String val = System.getProperty(key, System.getenv(key));
        return val == null ? defVal : val;
    }
}
