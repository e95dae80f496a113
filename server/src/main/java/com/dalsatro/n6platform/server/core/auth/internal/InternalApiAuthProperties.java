/*
 * Holds the module settings for service-to-service tokens: the key-pair secret-name template,
 * token lifetime, accepted roles and issuer name. The issuer name is resolved once in the
 * constructor by putting the lowercased environment in place of "{ENV}". The other three settings
 * are read from their config objects on each call rather than cached.
 */
package com.dalsatro.n6platform.server.core.auth.internal;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.ServerInfoProvider;
import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.config.types.StringConfig;

import java.time.Duration;
import java.util.Set;

@Singleton
public final class InternalApiAuthProperties {

    private final StringConfig internalApiKeyPairSecretTemplate;
    private final DurationConfig internalApiTokenExpiration;
    private final StringConfig acceptedRoles;
    private final String serviceTokenIssuerName;

    @Inject
    public InternalApiAuthProperties(ServerInfoProvider serverInfoProvider,
                                     @ModuleProperty("Server.webconsole.oauth2.internalApi.keyPair.secretTemplate") StringConfig internalApiKeyPairSecretTemplate,
                                     @ModuleProperty("Server.webconsole.oauth2.internalApi.tokenExpiration") DurationConfig internalApiTokenExpiration,
                                     @ModuleProperty("Server.webconsole.oauth2.internalApi.acceptedRoles") StringConfig acceptedRoles,
                                     @ModuleProperty("Server.webconsole.oauth2.internalApi.serviceTokenIssuerName") StringConfig serviceTokenIssuerName) {
        this.internalApiKeyPairSecretTemplate = internalApiKeyPairSecretTemplate;
        this.internalApiTokenExpiration = internalApiTokenExpiration;
        this.acceptedRoles = acceptedRoles;
        // Example: issuer "svc-{ENV}" with environment "QA" becomes "svc-qa". This value is fixed
        // from here on, so later config changes are not seen.
        this.serviceTokenIssuerName = serviceTokenIssuerName.get()
            .replace("{ENV}", serverInfoProvider.getEnvironment().get().toLowerCase());
    }

    /**
     * Returned with "{ENV}" still in it; AuthNConfig does the substitution when it builds the API
     * client.
     */
    public String getInternalApiKeyPairSecretTemplate() {
        return internalApiKeyPairSecretTemplate.get();
    }

    /**
     * Converted from the config object on every call.
     */
    public Duration getInternalApiTokenExpiration() {
        return internalApiTokenExpiration.toDuration();
    }

    /**
     * The config type splits the value into a set, so duplicate entries collapse into one.
     */
    public Set<String> getAcceptedRoles() {
        return acceptedRoles.splitAsSet();
    }

    public String getServiceTokenIssuerName() {
        return serviceTokenIssuerName;
    }
}
