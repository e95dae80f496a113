/*
 * Finds the cloud agent on an EC2 host through the instance metadata service. A PUT obtains a
 * session token, and a GET with that token returns the host's private IPv4 address, which becomes
 * an https URL on the configured agent port.
 */
package com.dalsatro.n6platform.cloud.agent.address;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.cloud.agent.client.HttpRequestExecutor;
import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.types.IntegerConfig;

import java.net.URL;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@Singleton
public class AwsBasedCloudAgentProvider extends AbstractCloudAgentAddressProvider {

    private static final String IP_META_DATA_URL = "http://169.254.169.254/latest/meta-data/local-ipv4";
    private static final String API_TOKEN_META_DATA_URL = "http://169.254.169.254/latest/api/token";

    private final IntegerConfig cloudAgentPort;
    /**
     * Cached result of isSupported: null until the first probe, then fixed for the life of this
     * singleton.
     */
    private Boolean isSupported;

    private final HttpRequestExecutor httpRequestExecutor;

    @Inject
    public AwsBasedCloudAgentProvider(@ModuleProperty("Cloud.cloudAgentPort") final IntegerConfig cloudAgentPort, final HttpRequestExecutor httpRequestExecutor) {
        this.cloudAgentPort = cloudAgentPort;
        this.httpRequestExecutor = httpRequestExecutor;
    }

    @Override
    public synchronized boolean isSupported() {
        if(isSupported != null){
            return isSupported;
        }

        // Support means the token request returned a non-blank token; any Throwable, such as an
        // unreachable metadata service, caches false instead.
        try{
            String token = getAwsMetaToken();
            isSupported = StringUtils.isNotBlank(token);
            return isSupported;
        }catch(Throwable e){
            isSupported = false;
            return  false;
        }
    }

    private String getAwsMetaToken() {
        // Requests a token valid for 21600 seconds, that is six hours.
        return httpRequestExecutor.executeHttpPutRequest(API_TOKEN_META_DATA_URL, Map.of("X-aws-ec2-metadata-token-ttl-seconds", "21600"));
    }

    @Override
    public int priority() {
        // Ranks after the env-based provider (0) and the no-local provider (1) and before the
        // localhost fallback.
        return 2;
    }

    @Override
    public URL getCloudAgentUrl() {
        try{
            // A fresh token is fetched on every call rather than reusing the one from isSupported;
            // any failure is rethrown wrapped in RuntimeException.
            final String token = getAwsMetaToken();
            String ipAddress = httpRequestExecutor.executeHttpGetRequest(IP_META_DATA_URL, Map.of("X-aws-ec2-metadata-token", token));
            return buildUrl(ipAddress, cloudAgentPort.get());
        }catch (Throwable e){
            throw new RuntimeException(e);
        }
    }
}
