/*
 * Supplies a Properties set that holds the configured property values.
 */
package com.dalsatro.n6platform.server.core.config;

import java.util.Properties;

public interface ConfiguredPropertiesProvider {

    Properties getConfiguredProperties();

}
