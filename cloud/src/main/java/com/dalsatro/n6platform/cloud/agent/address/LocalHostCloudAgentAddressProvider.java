package com.dalsatro.n6platform.cloud.agent.address;

import com.google.inject.Inject;
import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.types.IntegerConfig;

import java.net.URL;

public class LocalHostCloudAgentAddressProvider extends AbstractCloudAgentAddressProvider {

    private final IntegerConfig cloudAgentPort;

    @Inject
    public LocalHostCloudAgentAddressProvider(@ModuleProperty("Cloud.cloudAgentPort") final IntegerConfig cloudAgentPort) {
        this.cloudAgentPort = cloudAgentPort;
    }

    @Override
    public boolean isSupported() {
        // Always supported but ranked Integer.MAX_VALUE, so it is chosen only when no provider
        // with a lower number applies.
        return true;
    }

    @Override
    public int priority() {
        return Integer.MAX_VALUE;
    }

    @Override
    public URL getCloudAgentUrl() {
        return buildUrl("127.0.0.1", cloudAgentPort.get());
    }

}
