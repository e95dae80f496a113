/*
 * Builds the cloud agent's HTTPS address from the deployment IP in metadata and the configured
 * cloudAgentPort, reporting itself supported only when that metadata entry exists.
 * getCloudAgentUrl checks both values and throws IllegalArgumentException if either is unusable.
 */
package com.dalsatro.n6platform.cloud.agent.address;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.cloud.meta.MetaData;
import com.dalsatro.n6platform.cloud.meta.MetaDataProvider;
import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.types.IntegerConfig;

import java.net.URL;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;

/**
 * CloudAgent access data provider supposed to handle cloud deployment environment
 */
@Singleton
public class DeploymentIpEnvCloudAgentAddressProvider extends AbstractCloudAgentAddressProvider {

    private final IntegerConfig cloudAgentPort;
    private final MetaDataProvider metaDataProvider;

    @Inject
    public DeploymentIpEnvCloudAgentAddressProvider(@ModuleProperty("Cloud.cloudAgentPort") IntegerConfig cloudAgentPort,
                                                    MetaDataProvider metaDataProvider) {
        this.cloudAgentPort = cloudAgentPort;
        this.metaDataProvider = metaDataProvider;
    }

    @Override
    public boolean isSupported() {
        // A blank but non-null IP still counts as supported here, yet getCloudAgentUrl rejects it.
        return metaDataProvider.getMetaData(MetaData.DEPLOYMENT_IP) != null;
    }

    @Override
    public int priority() {
        return 10;
    }

    /**
     * Lets a MalformedURLException from the URL constructor escape unchecked without declaring it.
     */
    @SneakyThrows
    @Override
    public URL getCloudAgentUrl() {
        String ip = metaDataProvider.getMetaData(MetaData.DEPLOYMENT_IP);
        int port = cloudAgentPort.get();
        if (StringUtils.isBlank(ip))
            throw new IllegalArgumentException(MetaData.DEPLOYMENT_IP + " environment variable required.");
        if (port <= 0)
            throw new IllegalArgumentException("Cloud.cloudAgentPort should be a valid port number.");
        return new URL("https://" + ip + ":" + port);
    }

}
