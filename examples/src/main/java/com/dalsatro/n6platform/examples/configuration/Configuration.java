/*
 * Server configuration for the examples, giving the logical name Examples and three modules: the
 * server core, key management and the REST client.
 */
package com.dalsatro.n6platform.examples.configuration;

import com.dalsatro.n6platform.aws.kms.AwsKmsModule;
import com.dalsatro.n6platform.restclient.RestClientModule;
import com.dalsatro.n6platform.server.ServerModule;
import com.dalsatro.n6platform.server.core.config.N6Module;
import com.dalsatro.n6platform.server.core.config.ServerConfiguration;

/**
 * The example server configuration named in Startup's Javadoc:
 * {@code Startup com.dalsatro.n6platform.examples.configuration.Configuration}.
 */
public class Configuration implements ServerConfiguration {

    @Override
    public N6Module[] getModules() {
        // Builds a new array of module objects on each call.
        return new N6Module[]{new ServerModule(), new AwsKmsModule(), new RestClientModule()};
    }

    @Override
    public String getLogicalName() {
        return "Examples";
    }
}
