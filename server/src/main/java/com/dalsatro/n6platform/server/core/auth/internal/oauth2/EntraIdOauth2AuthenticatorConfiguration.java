/*
 * Groups the Entra ID settings for web console sign-in: the enabled flag, client id, server URI
 * template, secret template, and the viewer and operator group names. The getters return the
 * config objects themselves rather than their values, so each caller reads the current value with
 * get() at the point of use. The authenticator uses the group settings to register the two console
 * roles and the URI template to build the code-exchange callback. AuthNConfig uses the flag and
 * the secret template to decide whether and how to build the SSO client.
 */
package com.dalsatro.n6platform.server.core.auth.internal.oauth2;

import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.StringConfig;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

@Singleton
public final class EntraIdOauth2AuthenticatorConfiguration {

    private final BooleanConfig isEnabled;
    private final StringConfig clientId;
    private final StringConfig serverUriTemplate;
    private final StringConfig viewerGroup;
    private final StringConfig operatorGroup;
    private final StringConfig secretTemplate;

    @Inject
    public EntraIdOauth2AuthenticatorConfiguration(@ModuleProperty("Server.webconsole.oauth2.entraid.enabled") BooleanConfig isEnabled,
                                                   @ModuleProperty("Server.webconsole.oauth2.entraid.clientId") StringConfig clientId,
                                                   @ModuleProperty("Server.webconsole.oauth2.entraid.serverUriTemplate") StringConfig serverUriTemplate,
                                                   @ModuleProperty("Server.webconsole.oauth2.entraid.secretTemplate") StringConfig secretTemplate,
                                                   @ModuleProperty("Server.webconsole.oauth2.entraid.viewerGroup") StringConfig viewerGroup,
                                                   @ModuleProperty("Server.webconsole.oauth2.entraid.operatorGroup") StringConfig operatorGroup) {
        this.isEnabled = isEnabled;
        this.clientId = clientId;
        this.serverUriTemplate = serverUriTemplate;
        this.secretTemplate = secretTemplate;
        this.viewerGroup = viewerGroup;
        this.operatorGroup = operatorGroup;
    }

    /**
     * This is only half of the SSO switch; AuthNConfig also requires the console-wide oauth2 flag.
     */
    public BooleanConfig getIsEnabled() {
        return isEnabled;
    }

    public StringConfig getClientId() {
        return clientId;
    }

    /**
     * Holds an "{ENV}" placeholder that the authenticator replaces before appending "/callback".
     */
    public StringConfig getServerUriTemplate() {
        return serverUriTemplate;
    }

    public StringConfig getViewerGroup() {
        return viewerGroup;
    }

    public StringConfig getOperatorGroup() {
        return operatorGroup;
    }

    public StringConfig getSecretTemplate() {
        return secretTemplate;
    }
}
