/*
 * Wraps a REST retrieval client that is built lazily from module settings and then cached, and
 * exposes it as a lifecycle component and a server dependency. The constructor marks every setting
 * that shapes the client as configurable, so any change to one of them drops and stops the cached
 * client, and the next getRetrievalClient call rebuilds it through initClient with the current
 * values. start builds the client early, and shutdown stops it if one exists. One ResponseAnalyzer
 * is handed to every client that gets built. It holds the request log, the error log and the
 * shared ClientRequestTracker, and that tracker also backs getMessageCount and the registered
 * statistics provider.
 */
package com.dalsatro.n6platform.restclient.wrapper.internal;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.restclient.CredentialProvider;
import com.dalsatro.n6platform.restclient.exception.ResponseAnalyzer;
import com.dalsatro.n6platform.restclient.retrieval.N6RetrievalRestClient;
import com.dalsatro.n6platform.restclient.retrieval.RetrievalClientConfig;
import com.dalsatro.n6platform.restclient.retrieval.internal.N6RetrievalRestClientImpl;
import com.dalsatro.n6platform.restclient.retry.RetryPolicies;
import com.dalsatro.n6platform.restclient.wrapper.ApiRetrievalClient;
import com.dalsatro.n6platform.restclient.wrapper.ClientErrorLog;
import com.dalsatro.n6platform.restclient.wrapper.ClientRequestLog;
import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.Config;
import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.config.types.EncryptedStringConfig;
import com.dalsatro.n6platform.server.core.config.types.IntegerConfig;
import com.dalsatro.n6platform.server.core.config.types.SecretsCredentialConfig;
import com.dalsatro.n6platform.server.core.config.types.StringConfig;
import com.dalsatro.n6platform.server.core.content.ContentMetaDataOverride;
import com.dalsatro.n6platform.server.core.content.log.ContentLog;
import com.dalsatro.n6platform.server.core.content.log.ContentLogFactory;
import com.dalsatro.n6platform.server.core.content.stats.StatisticsRegistry;
import com.dalsatro.n6platform.server.core.dependencies.BaseServerDependency;
import com.dalsatro.n6platform.server.core.dependencies.ServerDependencyRegistry;
import com.dalsatro.n6platform.server.core.lifecycle.LifeCycleComponent;
import com.dalsatro.n6platform.server.core.lifecycle.LifeCycleManager;
import com.dalsatro.n6platform.util.basic.AssertionUtils;
import com.dalsatro.n6platform.util.basic.StringUtils;
import com.dalsatro.n6platform.util.basic.Strings;
import com.dalsatro.n6platform.util.function.MemoizingSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see ApiRetrievalClient
 */
@Singleton
public class ApiRetrievalClientImpl extends BaseServerDependency implements LifeCycleComponent, ApiRetrievalClient {
    private static final Logger LOG = LoggerFactory.getLogger(ApiRetrievalClientImpl.class);

    private final StringConfig n6apiUrl;

    private final StringConfig n6apiUsername;

    private final EncryptedStringConfig n6apiPassword;

    private final StringConfig loginAs;

    private final BooleanConfig useOauth;

    private final DurationConfig minRetryInterval;

    private final DurationConfig requestTimeout;

    private final DurationConfig connectionTimeout;

    private final IntegerConfig maxRetries;

    private final DurationConfig maxRetryInterval;

    private final StringConfig clientName;

    private final StringConfig httpUserAgent;

    private final BooleanConfig useOutputDirectByteBuffers;

    private final BooleanConfig useInputDirectByteBuffers;

    private final IntegerConfig requestBufferSize;

    private final IntegerConfig responseBufferSize;

    private final DurationConfig clientIdleTimeout;

    private final IntegerConfig maxConnectionsPerDestination;

    private final ResponseAnalyzer responseAnalyzer;

    private final ContentLog<ClientErrorLog> errorContentLog;

    /**
     * initClient builds the client on the first get, and the client stays cached until resetClient
     * clears it. isPresent lets reset and shutdown act only on a client that was really built,
     * without starting a build.
     */
    private final MemoizingSupplier<N6RetrievalRestClient> retrievalRestClient = new MemoizingSupplier<>(this::initClient);

    /**
     * Created inline so it exists before the constructor hands it to the analyzer and the
     * statistics provider. It is never replaced, so its counts survive client rebuilds after a
     * settings change.
     */
    private final ClientRequestTracker clientRequestTracker = new ClientRequestTracker();

    private final SecretsCredentialConfig secretsCredentialConfig;

    /**
     * Built from the username, password and secrets-credential configs. initClient passes it into
     * every client config, and getAccountName reads the user name from it.
     */
    private final CredentialProvider credentialProvider;

    @Inject
    protected ApiRetrievalClientImpl(
            LifeCycleManager lifeCycleManager,
            ContentLogFactory contentLogFactory,
            ServerDependencyRegistry serverDependencyRegistry,
            StatisticsRegistry statisticsRegistry,
            @ModuleProperty("RestClient.n6api.restUrl") StringConfig n6apiUrl,
            @ModuleProperty("RestClient.n6api.username") StringConfig n6apiUsername,
            @ModuleProperty("RestClient.n6api.password") EncryptedStringConfig n6apiPassword,
            @ModuleProperty("RestClient.n6api.secretsCredential") SecretsCredentialConfig secretsCredentialConfig,
            @ModuleProperty("RestClient.n6api.loginAs") StringConfig loginAs,
            @ModuleProperty("RestClient.n6api.useOauth") BooleanConfig useOauth,
            @ModuleProperty("RestClient.n6api.maxRetries") IntegerConfig maxRetries,
            @ModuleProperty("RestClient.n6api.minRetryInterval") DurationConfig minRetryInterval,
            @ModuleProperty("RestClient.n6api.maxRetryInterval") DurationConfig maxRetryInterval,
            @ModuleProperty("RestClient.n6api.requestTimeout") DurationConfig requestTimeout,
            @ModuleProperty("RestClient.n6api.connectionTimeout") DurationConfig connectionTimeout,
            @ModuleProperty("RestClient.n6api.requestLogEnabled") BooleanConfig requestLogEnabled,
            @ModuleProperty("RestClient.n6api.check.enabled") BooleanConfig checkEnabled,
            @ModuleProperty("RestClient.n6api.check.issuePeriod") DurationConfig checkIssuePeriod,
            @ModuleProperty("RestClient.n6api.check.threshold") IntegerConfig checkThreshold,
            @ModuleProperty("RestClient.n6api.clientName") StringConfig clientName,
            @ModuleProperty("RestClient.n6api.httpUserAgent") StringConfig httpUserAgent,
            @ModuleProperty("RestClient.n6api.useOutputDirectByteBuffers") BooleanConfig useOutputDirectByteBuffers,
            @ModuleProperty("RestClient.n6api.useInputDirectByteBuffers") BooleanConfig useInputDirectByteBuffers,
            @ModuleProperty("RestClient.n6api.requestBufferSize") IntegerConfig requestBufferSize,
            @ModuleProperty("RestClient.n6api.responseBufferSize") IntegerConfig responseBufferSize,
            @ModuleProperty("RestClient.n6api.clientIdleTimeout") DurationConfig clientIdleTimeout,
            @ModuleProperty("RestClient.n6api.maxConnectionsPerDestination") IntegerConfig maxConnectionsPerDestination,
            @ModuleProperty("RestClient.n6api.webconsole.contentType.name") StringConfig contentTypeNameConfig) {

        // The check settings go to the base dependency and are not wrapped in configurable, so
        // changing them never rebuilds the client.
        super("N6ConsumerAPIClient", "/restclient/images/api.png", checkIssuePeriod, checkEnabled, checkThreshold);

        // Each configurable call adds a listener that resets the client. An edited setting
        // therefore takes effect on the next getRetrievalClient call, with no restart.
        this.n6apiUrl = configurable(n6apiUrl);
        this.n6apiUsername = configurable(n6apiUsername);
        this.n6apiPassword = configurable(n6apiPassword);
        this.secretsCredentialConfig = configurable(secretsCredentialConfig);
        this.loginAs = configurable(loginAs);
        this.useOauth = configurable(useOauth);
        this.requestTimeout = configurable(requestTimeout);
        this.connectionTimeout = configurable(connectionTimeout);
        this.maxRetries = configurable(maxRetries);
        this.minRetryInterval = configurable(minRetryInterval);
        this.maxRetryInterval = configurable(maxRetryInterval);
        this.clientName = configurable(clientName);
        this.httpUserAgent = configurable(httpUserAgent);
        this.useOutputDirectByteBuffers = configurable(useOutputDirectByteBuffers);
        this.useInputDirectByteBuffers = configurable(useInputDirectByteBuffers);
        this.requestBufferSize = configurable(requestBufferSize);
        this.responseBufferSize = configurable(responseBufferSize);
        this.clientIdleTimeout = configurable(clientIdleTimeout);
        this.maxConnectionsPerDestination = configurable(maxConnectionsPerDestination);


        this.credentialProvider = CredentialProvider.from(n6apiUsername, n6apiPassword, secretsCredentialConfig);

        // The content type name is read only once, so a later change does not rename the logs or
        // the statistics registered below. With a name of "api", the request log id becomes
        // "RestClient.api.RequestLog".
        String contentTypeName = contentTypeNameConfig.get();
        String contentType = "RestClient." + contentTypeName + ".";
        // Both logs take requestLogEnabled as it stands at construction. The request log stays
        // local because only the analyzer receives it, while the error log is kept as a field for
        // getErrorLog.
        ContentLog<ClientRequestLog> requestContentLog = contentLogFactory.create(
                ClientRequestLog.class,
                new ContentMetaDataOverride(
                        contentTypeName,
                        "Request Logs",
                        contentType + "RequestLog"),
                requestLogEnabled.get());

        this.errorContentLog = contentLogFactory.create(
                ClientErrorLog.class,
                new ContentMetaDataOverride(
                        contentTypeName,
                        "Error Logs",
                        contentType + "ErrorLog"),
                requestLogEnabled.get());

        // Created once and reused by every rebuilt client, so logging and tracking carry on across
        // resets.
        this.responseAnalyzer = new ResponseAnalyzer(requestContentLog, errorContentLog, this, clientRequestTracker);

        // Registration happens after every final field is assigned, so the manager and the
        // registry receive a fully built instance.
        lifeCycleManager.register(this);
        serverDependencyRegistry.register(this);

        statisticsRegistry.registerStatistics(new ClientStatisticsProvider(contentTypeName, clientRequestTracker));
    }

    /**
     * Returns the same object it was given, so a call can be assigned in one expression. The
     * listener does not care which setting changed.
     */
    private <T extends Config<?>> T configurable(T config) {
        config.addListener(this::resetClient);
        return config;
    }

    /**
     * Drops the cached client and stops it, if one was built.
     */
    private void resetClient() {
        // The old client is captured before the cache is cleared and stopped afterwards, so
        // callers that arrive meanwhile already get a fresh build. Checking isPresent first avoids
        // building a client only to stop it.
        N6RetrievalRestClient previous = retrievalRestClient.isPresent() ? retrievalRestClient.get() : null;
        retrievalRestClient.clear();
        if (previous != null) {
            // A failure to stop is logged and swallowed, so a settings-change listener never fails
            // because of the old client.
            try {
                previous.stop();
            } catch (Exception e) {
                LOG.warn("Failed to stop api client", e);
            }
        }
    }

    @Override
    public String getConnectString() {
        return n6apiUrl.get();
    }

    @Override
    public long getMessageCount() {
        // Counts every tracked request since construction. Unlike the sampled statistics, this
        // count is never reset.
        return clientRequestTracker.getInvocationCount();
    }

    @Override
    public String getErrorCheckName() {
        return "check_consumerapi_client_errors";
    }

    @Override
    public ContentLog<?> getErrorLog() {
        return errorContentLog;
    }

    @Override
    public String getAccountName() {
        // Taken from the credential provider rather than straight from the username setting.
        return credentialProvider.get(false).getUsername();
    }

    @Override
    public void start() {
        // Forces the lazy build at startup, so initClient's assertions report a missing URL or
        // missing credentials right away.
        getRetrievalClient();
    }

    @Override
    public void shutdown() throws Exception {
        // Without this check, get would build and start a client only so it could be stopped.
        if (retrievalRestClient.isPresent()) {
            retrievalRestClient.get().stop();
        }
    }

    @Override
    public N6RetrievalRestClient getRetrievalClient() {
        // Returns the cached client. It is built and started on the first call, and again after a
        // settings change has reset it.
        return retrievalRestClient.get();
    }

    private N6RetrievalRestClient initClient() {
        // The URL is always required. The username and password are checked only when the secret
        // name is blank.
        AssertionUtils.notBlank(this.n6apiUrl.get(), "RestClient.n6api.restUrl");

        if (StringUtils.isBlank(secretsCredentialConfig.getSecretName())) {
            AssertionUtils.notBlank(this.n6apiUsername.get(), "RestClient.n6api.username");
            AssertionUtils.notBlank(this.n6apiPassword.encryptedValue(), "RestClient.n6api.password");
        }

        // emptyToNull turns an empty client name or user agent into null, so the builder gets no
        // value instead of an empty string. Each duration is converted to milliseconds and
        // narrowed to int before it is passed on.
        RetrievalClientConfig config = RetrievalClientConfig.newConfig(this.n6apiUrl.get(), credentialProvider)
                .loginAs(loginAs.get())
                .clientName(Strings.emptyToNull(clientName.get()))
                .httpUserAgent(Strings.emptyToNull(httpUserAgent.get()))
                .connectionTimeOut((int) connectionTimeout.getMilliseconds())
                .readTimeOut((int) requestTimeout.getMilliseconds())
                .oauth(useOauth.get())
                .useInputDirectByteBuffers(useInputDirectByteBuffers.get())
                .useOutputDirectByteBuffers(useOutputDirectByteBuffers.get())
                .requestBufferSize(requestBufferSize.get())
                .responseBufferSize(responseBufferSize.get())
                .idleTimeout((int) clientIdleTimeout.getMilliseconds())
                .maxConnectionsPerDestination(maxConnectionsPerDestination.get())
                .retryPolicy(
                        RetryPolicies.retryGivenTimesWithExponentionalBackoff(
                                maxRetries.get(),
                                (int) minRetryInterval.getMilliseconds(),
                                (int) maxRetryInterval.getMilliseconds()))
                .build();

        // The guard skips building the argument array when info logging is off. The line logs the
        // secret name but no password.
        if (LOG.isInfoEnabled()) {
            LOG.info(
                    "Init api client with name: '{}', url: '{}', secretsName: '{}', connectionTimeout: '{}', requestTimeout: '{}', " +
                            "maxRetries: '{}', minRetryInterval: '{}', maxRetryInterval: '{}'",
                    config.getClientName(),
                    config.getApiUrl(),
                    secretsCredentialConfig.getSecretName(),
                    connectionTimeout,
                    requestTimeout,
                    maxRetries,
                    minRetryInterval,
                    maxRetryInterval);
        }

        // createStarted returns a client that is already running, which is why resetClient and
        // shutdown have to stop it.
        return N6RetrievalRestClientImpl.createStarted(config, responseAnalyzer);
    }

}
