/*
 * Guice singleton that exposes System.getenv through an injectable instance method.
 */
package com.dalsatro.n6platform.cloud.util;

import com.google.inject.Singleton;

@Singleton
public class SystemEnvWrapper {

    public String getEnv(final String name) {
        return System.getenv(name);
    }
}
