/*
 * Owns the two authentication clients: one that validates self-issued service tokens, and one for
 * single sign-on code exchange and user-token verification. Guice creates it as a singleton, and
 * the injected init method registers it with the lifecycle manager, whose start builds the clients
 * and whose shutdown closes them. Each client sits in an AtomicReference that is null before start
 * and after shutdown. In those windows the getters throw IllegalStateException instead of
 * returning null. The SSO client is built only when both the console OAuth flag and the Entra ID
 * flag are true, so its getter also throws when either flag is off.
 */
package com.dalsatro.n6platform.server.core.auth.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.auth.internal.oauth2.EntraIdOauth2AuthenticatorConfiguration;
import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.ServerInfoProvider;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.lifecycle.LifeCycleComponent;
import com.dalsatro.n6platform.server.core.lifecycle.LifeCycleManager;
import com.spglobal.authn.AuthNClient;
import com.spglobal.authn.ClientCredentials;
import com.spglobal.authn.InternalApiAuthNClient;
import com.spglobal.authn.InternalSsoAuthNClient;

import java.util.concurrent.atomic.AtomicReference;

@Singleton
public class AuthNConfig implements LifeCycleComponent {
    private final ServerInfoProvider serverInfoProvider;
    private final InternalApiAuthProperties internalApiAuthProperties;
    private final EntraIdOauth2AuthenticatorConfiguration entraIdOauth2AuthenticatorConfiguration;

    /**
     * Console-wide OAuth switch; it gates the SSO client together with the Entra ID enabled flag.
     */
    private final BooleanConfig oauthEnabled;

    /**
     * Null means not yet started or already shut down; both getters test for this.
     */
    private final AtomicReference<InternalApiAuthNClient> internalApiAuthNClient;
    private final AtomicReference<InternalSsoAuthNClient> internalSsoClient;

    @Inject
    public AuthNConfig(ServerInfoProvider serverInfoProvider,
                       InternalApiAuthProperties internalApiAuthProperties,
                       EntraIdOauth2AuthenticatorConfiguration entraIdOauth2AuthenticatorConfiguration,
                       @ModuleProperty("Server.webconsole.oauth2.enable") BooleanConfig oauthEnabled) {
        this.serverInfoProvider = serverInfoProvider;
        this.internalApiAuthProperties = internalApiAuthProperties;
        this.entraIdOauth2AuthenticatorConfiguration = entraIdOauth2AuthenticatorConfiguration;
        this.oauthEnabled = oauthEnabled;

        this.internalApiAuthNClient = new AtomicReference<>(null);
        this.internalSsoClient = new AtomicReference<>(null);
    }

    /**
     * Guice calls this after construction through method injection, so registration needs no
     * action from the creator. It is package-private so tests in this package can call it with
     * their own manager.
     */
    @Inject
    @VisibleForTesting
    void init(LifeCycleManager lifeCycleManager) {
        lifeCycleManager.register(this);
    }

    public InternalApiAuthNClient getInternalApiAuthnClient() {
        InternalApiAuthNClient client = internalApiAuthNClient.get();

        if (client == null) {
            throw new IllegalStateException("InternalApiAuthN Client is not initialized or already shutdown");
        }

        return client;
    }

    public InternalSsoAuthNClient getInternalSsoClient() {
        InternalSsoAuthNClient client = internalSsoClient.get();

        if (client == null) {
            throw new IllegalStateException("SSO Client is not initialized or already shutdown");
        }

        return client;
    }

    /**
     * The API client is built first, so if that build throws, the SSO client is not built either.
     */
    @Override
    public void start() {
        initInternalApiAuthNClient();
        initInternalSsoClient();
    }

    /**
     * getAndSet(null) removes each client before closing it, so the getters fail from this point
     * on. A second shutdown finds null and closes nothing.
     */
    @Override
    public void shutdown() {
        InternalApiAuthNClient apiAuthNClient = internalApiAuthNClient.getAndSet(null);
        if (apiAuthNClient != null) {
            apiAuthNClient.close();
        }
        InternalSsoAuthNClient ssoAuthNClient = internalSsoClient.getAndSet(null);
        if (ssoAuthNClient != null) {
            ssoAuthNClient.close();
        }
    }

    private void initInternalApiAuthNClient() {
        // The environment is lowercased and replaces every "{ENV}" in the template, e.g. template
        // "keys-{ENV}" with "PROD" gives "keys-prod".
        String env = serverInfoProvider.getEnvironment().get().toLowerCase();
        String secretName = internalApiAuthProperties.getInternalApiKeyPairSecretTemplate().replace("{ENV}", env);
        InternalApiAuthNClient internalApiClient = AuthNClient.buildInternalApiClient()
            .selfIssuedTokenSetup(internalApiAuthProperties.getServiceTokenIssuerName(), secretName)
            .build();
        // compareAndSet stores only into an empty slot, so a repeated start keeps the first client
        // and closes the extra one rather than leaving it open.
        if (!internalApiAuthNClient.compareAndSet(null, internalApiClient)) {
            // close created client if it wasn't stored already.
            internalApiClient.close();
        }
    }

    private void initInternalSsoClient() {
        // When SSO is off, the reference stays null and getInternalSsoClient throws.
        if (!internalSsoAuthEnabled()) {
            return;
        }

        // The raw environment value and the secret template are passed to the client library,
        // which builds the credentials from them.
        ClientCredentials clientCredentials = ClientCredentials
            .fromAwsSecretTemplate(entraIdOauth2AuthenticatorConfiguration.getSecretTemplate().get(), serverInfoProvider.getEnvironment().get());

        InternalSsoAuthNClient client = AuthNClient.buildInternalSsoClient(clientCredentials).build();
        if (!internalSsoClient.compareAndSet(null, client)) {
            // close created client if it wasn't stored already.
            client.close();
        }
    }

    /**
     * Both flags must be true; if either is false, the SSO client is skipped.
     */
    private boolean internalSsoAuthEnabled() {
        return oauthEnabled.get() && entraIdOauth2AuthenticatorConfiguration.getIsEnabled().get();
    }
}
