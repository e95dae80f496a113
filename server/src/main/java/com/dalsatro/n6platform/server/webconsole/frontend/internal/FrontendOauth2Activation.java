/*
 * Publishes the web console's OAuth settings to the browser by adding a script line, which defines
 * a global `oauth` object, to the HTML head of the web console server. `configUpdated` picks one
 * of three forms: Entra ID settings when both OAuth and the Entra authenticator are enabled, the
 * three module properties when only OAuth is enabled, or `oauth = null` when OAuth is disabled. It
 * runs once when the lifecycle reports `started`, and again whenever any of the four observed
 * module properties changes.
 */
package com.dalsatro.n6platform.server.webconsole.frontend.internal;

import com.dalsatro.n6platform.server.core.auth.internal.oauth2.EntraIdOauth2AuthenticatorConfiguration;
import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.ServerInfoProvider;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.Config;
import com.dalsatro.n6platform.server.core.config.types.StringConfig;
import com.dalsatro.n6platform.server.core.lifecycle.LifeCycleListener;
import com.dalsatro.n6platform.server.core.lifecycle.LifeCycleManager;
import com.dalsatro.n6platform.server.webconsole.server.WebConsoleHttpServer;
import com.dalsatro.n6platform.util.basic.Guards;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

@Singleton
public class FrontendOauth2Activation implements LifeCycleListener {

    /**
     * The four module properties are wrapped by `observe`, so a change to any of them re-runs
     * `configUpdated`. The Entra ID configuration is not observed; it is only read each time
     * `configUpdated` runs.
     */
    private final StringConfig serverUri;
    private final StringConfig clientId;
    private final StringConfig idpIdentifier;
    private final BooleanConfig oauthEnabled;
    private final EntraIdOauth2AuthenticatorConfiguration entraIdOauth2AuthenticatorConfiguration;
    private final WebConsoleHttpServer httpServer;
    private final ServerInfoProvider serverInfoProvider;

    @Inject
    public FrontendOauth2Activation(LifeCycleManager lifeCycleManager,
                                    @ModuleProperty("Server.webconsole.oauth2.enable") BooleanConfig oauthEnabled,
                                    @ModuleProperty("Server.webconsole.oauth2.serverUri") StringConfig serverUri,
                                    @ModuleProperty("Server.webconsole.oauth2.clientId") StringConfig clientId,
                                    @ModuleProperty("Server.webconsole.oauth2.idpIdentifier") StringConfig idpIdentifier,
                                    EntraIdOauth2AuthenticatorConfiguration entraIdOauth2AuthenticatorConfiguration,
                                    WebConsoleHttpServer httpServer,
                                    ServerInfoProvider serverInfoProvider)
    {
        this.oauthEnabled = observe(oauthEnabled);
        this.serverUri = observe(serverUri);
        this.clientId = observe(clientId);
        this.idpIdentifier = observe(idpIdentifier);
        this.entraIdOauth2AuthenticatorConfiguration = entraIdOauth2AuthenticatorConfiguration;
        this.httpServer = httpServer;
        this.serverInfoProvider = serverInfoProvider;
        // Registering as a lifecycle listener is what gets `started` called, which produces the
        // first head line.
        lifeCycleManager.addLifeCycleListener(this);
    }

    @Override public void started() {
        configUpdated();
    }

    /**
     * Adds `configUpdated` as a listener on the config and returns the same instance, so each
     * field assignment in the constructor also subscribes that field.
     */
    private <T extends Config>T observe(T config) {
        config.addListener(this::configUpdated);
        return config;
    }

    private void configUpdated() {

        // The Entra ID branch is chosen only when both flags are true. It takes precedence over
        // the generic server URI, client ID and identifier, which are then neither checked nor
        // used.
        if (oauthEnabled.get()) {

            if (entraIdOauth2AuthenticatorConfiguration.getIsEnabled().get()) {
                httpServer.addLineToHtmlHead(getEntraIdHtmlLine());

            } else {
                // Each required value is passed to `Guards.notBlank`, labelled with its property
                // key, before anything is added to the page.
                Guards.notBlank(serverUri.get(), "Server.webconsole.oauth2.serverUri");
                Guards.notBlank(clientId.get(), "Server.webconsole.oauth2.clientId");
                Guards.notBlank(idpIdentifier.get(), "Server.webconsole.oauth2.idpIdentifier");

                httpServer.addLineToHtmlHead(String.format("""
                            <script>
                            	var oauth = {
                            	    serverUri: '%s',
                            	    clientId: '%s',
                            	    identifier: '%s'
                            	}
                            </script>""", serverUri.get(), clientId.get(), idpIdentifier.get()
                ));
            }
        } else {
            // With OAuth off the page still gets a definition of `oauth`, set to null, rather than
            // none at all.
            httpServer.addLineToHtmlHead("<script>var oauth = null;</script>");
        }

    }

    /**
     * Builds the Entra ID script line by substituting the lower-cased environment name for every
     * `{ENV}` in the configured URI template. For example, environment `PROD` with template
     * `login-{ENV}` gives server URI `login-prod`, and the identifier is fixed to `EntraID`.
     */
    private String getEntraIdHtmlLine() {
        final var entraClientId = entraIdOauth2AuthenticatorConfiguration.getClientId().get();
        final var serverUriTemplate = entraIdOauth2AuthenticatorConfiguration.getServerUriTemplate().get();

        Guards.notBlank(serverUriTemplate, "EntraId server URI template is missing");
        Guards.notBlank(entraClientId, "EntraId client ID is missing");

        final var env = serverInfoProvider.getEnvironment().get().toLowerCase();
        final var entraIdServerUri = serverUriTemplate.replace("{ENV}", env);

        final var jsTemplate = """
                    <script>
                         var oauth = { serverUri: '%s', clientId: '%s', identifier: 'EntraID' };
                     </script>""";
        return String.format(jsTemplate, entraIdServerUri, entraClientId).stripIndent();
    }

}
