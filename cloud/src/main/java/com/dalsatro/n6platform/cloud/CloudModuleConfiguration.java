/*
 * Declares the server configuration named "Cloud", which assembles the cloud module together with
 * the general server module.
 */
package com.dalsatro.n6platform.cloud;

import com.dalsatro.n6platform.server.ServerModule;
import com.dalsatro.n6platform.server.core.config.N6Module;
import com.dalsatro.n6platform.server.core.config.ServerConfiguration;

public class CloudModuleConfiguration implements ServerConfiguration {

    public static final String CLOUD = "Cloud";

    @Override
    public N6Module[] getModules() {
        // Builds a new array with fresh module instances on every call.
        return new N6Module[]{new CloudModule(), new ServerModule()};
    }

    @Override
    public String getLogicalName() {
        return CLOUD;
    }
}
