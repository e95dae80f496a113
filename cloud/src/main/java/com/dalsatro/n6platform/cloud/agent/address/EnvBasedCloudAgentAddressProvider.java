/*
 * Takes the cloud agent URL verbatim from the CLOUD_AGENT_URL environment variable; its priority
 * of 0 puts it before every other provider shown here.
 */
package com.dalsatro.n6platform.cloud.agent.address;

import com.google.inject.Inject;
import com.dalsatro.n6platform.cloud.util.SystemEnvWrapper;

import java.net.URL;

import lombok.SneakyThrows;

public class EnvBasedCloudAgentAddressProvider extends AbstractCloudAgentAddressProvider {

    private static final String CLOUD_AGENT_URL = "CLOUD_AGENT_URL";

    private final SystemEnvWrapper systemEnvWrapper;

    @Inject
    public EnvBasedCloudAgentAddressProvider(SystemEnvWrapper systemEnvWrapper) {
        this.systemEnvWrapper = systemEnvWrapper;
    }

    @Override
    public boolean isSupported() {
        // Only presence is checked, so a variable that is set but empty passes here and then fails
        // in getCloudAgentUrl.
        return systemEnvWrapper.getEnv(CLOUD_AGENT_URL) != null;
    }

    @Override
    public int priority() {
        return 0;
    }

    @SneakyThrows
    @Override
    public URL getCloudAgentUrl() {
        String cloudAgentUrl = systemEnvWrapper.getEnv(CLOUD_AGENT_URL);
        if (cloudAgentUrl == null || cloudAgentUrl.isEmpty()) {
            throw new IllegalArgumentException(CLOUD_AGENT_URL + " environment variable required.");
        }
        // The value must be a full URL including its scheme; a malformed one surfaces as
        // MalformedURLException through @SneakyThrows.
        return new URL(cloudAgentUrl);
    }
}
