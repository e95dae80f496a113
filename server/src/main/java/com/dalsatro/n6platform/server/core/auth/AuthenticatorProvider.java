/*
 * Guice provider that picks the server's Authenticator from configuration. With
 * Server.webconsole.oauth2.enable off, it returns a shared allow-all authenticator. With it on, it
 * returns a freshly built InternalOauth2Authenticator when the Entra ID configuration is enabled,
 * and otherwise the injected Oauth2AuthenticatorImpl. The constructor only stores its
 * dependencies, most of which are used in this class only to build the internal authenticator.
 * Both flags are read on every get call, so the choice follows the configuration at the moment the
 * binding is provisioned.
 */
package com.dalsatro.n6platform.server.core.auth;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Provides;
import com.dalsatro.n6platform.server.core.auth.internal.AuthLogRecord;
import com.dalsatro.n6platform.server.core.auth.internal.AuthNConfig;
import com.dalsatro.n6platform.server.core.auth.internal.InternalApiAuthProperties;
import com.dalsatro.n6platform.server.core.auth.internal.oauth2.EntraIdOauth2AuthenticatorConfiguration;
import com.dalsatro.n6platform.server.core.auth.internal.oauth2.InternalOauth2Authenticator;
import com.dalsatro.n6platform.server.core.auth.internal.oauth2.Oauth2AuthenticatorImpl;
import com.dalsatro.n6platform.server.core.auth.internal.oauth2.Oauth2ClientDependency;
import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.ServerInfoProvider;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.content.log.ContentLog;

import jakarta.inject.Singleton;

@Singleton
public class AuthenticatorProvider implements Provider<Authenticator> {

    /**
     * Built once when the class loads and returned by every get call while OAuth2 is off.
     */
    private static final Authenticator ALLOW_ALL = allowAll();

    private final BooleanConfig oauthEnabled;
    private final Oauth2ClientDependency oauth2ClientDependency;
    private final AuthPermissionRegistry authPermissionRegistry;
    private final ServerInfoProvider serverInfoProvider;
    private final EntraIdOauth2AuthenticatorConfiguration entraIdOauth2AuthenticatorConfiguration;
    private final Oauth2AuthenticatorImpl oauth2Authenticator;
    private final ContentLog<AuthLogRecord> authLog;
    private final AuthNConfig authNConfig;
    private final InternalApiAuthProperties internalApiAuthProperties;

    /**
     * The Oauth2AuthenticatorImpl parameter is injected even when OAuth2 is disabled or the
     * internal authenticator is chosen, so it is always constructed.
     */
    @Inject
    public AuthenticatorProvider(@ModuleProperty("Server.webconsole.oauth2.enable") BooleanConfig oauthEnabled,
                                 ContentLog<AuthLogRecord> authLog,
                                 Oauth2ClientDependency oauth2ClientDependency,
                                 AuthPermissionRegistry authPermissionRegistry,
                                 ServerInfoProvider serverInfoProvider,
                                 EntraIdOauth2AuthenticatorConfiguration entraIdOauth2AuthenticatorConfiguration,
                                 Oauth2AuthenticatorImpl Oauth2Authenticator,
                                 AuthNConfig authNConfig,
                                 InternalApiAuthProperties internalApiAuthProperties) {
        this.oauthEnabled = oauthEnabled;
        this.authLog = authLog;
        this.oauth2ClientDependency = oauth2ClientDependency;
        this.authPermissionRegistry = authPermissionRegistry;
        this.serverInfoProvider = serverInfoProvider;
        this.entraIdOauth2AuthenticatorConfiguration = entraIdOauth2AuthenticatorConfiguration;
        this.oauth2Authenticator = Oauth2Authenticator;
        this.authNConfig = authNConfig;
        this.internalApiAuthProperties = internalApiAuthProperties;
    }

    /**
     * authenticator which allows all credentials
     *
     * @return Allow all authenticator
     */
    public static Authenticator allowAll() {
        // Accepts every request. The result carries the request's username, which is null for
        // requests made from an access token or authorization code.
        return authRequest -> {
            return AuthResult.success(authRequest.getUserName());
        };
    }

    @Provides
    /**
     * Factory method which may be used to customise implementation of Authenticator by implementers
     * @return configured Authenticator
     */
    @Override
    public Authenticator get() {
        // Example: with oauth2.enable true and the Entra ID flag false, the outer branch is taken
        // and the inner else returns the injected oauth2Authenticator.
        if (oauthEnabled.get()) {
            if (entraIdOauth2AuthenticatorConfiguration.getIsEnabled().get()) {
                // Builds a new instance on every call, so two get calls on this path return
                // different objects.
                return getInternalOauth2Authenticator();
            } else {
                return oauth2Authenticator;
            }
        } else {
            return ALLOW_ALL;
        }
    }

    /**
     * Passes the stored dependencies through unchanged; within this class, the auth log,
     * permission registry and server info are used only on this path.
     */
    private InternalOauth2Authenticator getInternalOauth2Authenticator() {
        return new InternalOauth2Authenticator(
                authLog,
                oauth2ClientDependency,
                authPermissionRegistry,
                serverInfoProvider,
                entraIdOauth2AuthenticatorConfiguration,
                authNConfig,
                internalApiAuthProperties);
    }
}
