/*
 * Builds and owns a single publish REST client for the feed service, assembled from module config
 * values. The client is created lazily through a memoizing supplier: the first call to
 * getPublishClient, which start makes eagerly, runs initClient to check settings, build a
 * PublishClientConfig and start the client. Most config values are wrapped so that any change
 * calls shutdown, which stops the client, clears the memo and shuts down the executor if one was
 * created. The next getPublishClient call then rebuilds the client from the current values. A
 * request tracker and a response analyzer are shared with the client, the statistics registry and
 * the server dependency checks.
 */
package com.dalsatro.n6platform.restclient.wrapper.internal;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.restclient.CredentialProvider;
import com.dalsatro.n6platform.restclient.exception.ResponseAnalyzer;
import com.dalsatro.n6platform.restclient.publish.N6PublishRestClient;
import com.dalsatro.n6platform.restclient.publish.PublishClientConfig;
import com.dalsatro.n6platform.restclient.publish.internal.N6PublishRestClientImpl;
import com.dalsatro.n6platform.restclient.retry.RetryPolicies;
import com.dalsatro.n6platform.restclient.wrapper.ClientErrorLog;
import com.dalsatro.n6platform.restclient.wrapper.ClientRequestLog;
import com.dalsatro.n6platform.restclient.wrapper.FeedPublishClient;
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
import com.dalsatro.n6platform.server.system.httpserver.internal.N6JettyThreadPool;
import com.dalsatro.n6platform.server.system.threads.ExecutorServiceProvider;
import com.dalsatro.n6platform.server.system.threads.ThreadPoolConfiguration;
import com.dalsatro.n6platform.util.basic.AssertionUtils;
import com.dalsatro.n6platform.util.basic.Conditions;
import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.function.MemoizingSupplier;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class FeedPublishClientImpl extends BaseServerDependency implements LifeCycleComponent,
        FeedPublishClient {

    private static final Logger LOG = LoggerFactory.getLogger(FeedPublishClientImpl.class);

    private final ExecutorServiceProvider executorServiceProvider;

    private final StringConfig feedUrl;
    private final StringConfig feedUsername;
    private final EncryptedStringConfig feedPassword;
    private final StringConfig loginAs;
    private final BooleanConfig useOauth;
    private final IntegerConfig maxConnectionPerDestination;
    private final IntegerConfig maxRetries;
    private final DurationConfig retryInterval;
    private final DurationConfig requestTimeout;
    private final DurationConfig connectionTimeout;
    private final StringConfig clientName;
    private final BooleanConfig useN6ThreadPool;
    private final IntegerConfig minThreadPool;
    private final IntegerConfig maxThreadPool;
    private final IntegerConfig selectors;
    private final BooleanConfig useOutputDirectByteBuffers;
    private final BooleanConfig useInputDirectByteBuffers;
    private final ContentLog<ClientErrorLog> errorContentLog;
    private final ResponseAnalyzer responseAnalyzer;
    /**
     * Holds the running client once initClient has run; shutdown clears it so the next get
     * rebuilds it.
     */
    private final MemoizingSupplier<N6PublishRestClient> publishRestClient =
            new MemoizingSupplier<>(this::initClient);
    /**
     * The same tracker instance is passed to the ResponseAnalyzer and the statistics provider, and
     * getMessageCount reads its invocation count.
     */
    private final ClientRequestTracker clientRequestTracker = new ClientRequestTracker();
    /**
     * Set only when initClient takes the executor path, so that shutdown can stop that executor;
     * stays null on the QueuedThreadPool path.
     */
    private final AtomicReference<ExecutorService> n6ThreadPool = new AtomicReference<>();
    private final SecretsCredentialConfig secretsCredentialConfig;
    private final CredentialProvider credentialProvider;

    @Inject
    public FeedPublishClientImpl(LifeCycleManager lifeCycleManager,
                                 ContentLogFactory contentLogFactory,
                                 ServerDependencyRegistry serverDependencyRegistry,
                                 StatisticsRegistry statisticsRegistry,
                                 ExecutorServiceProvider executorServiceProvider,
                                 @ModuleProperty("RestClient.n6feed.restUrl") StringConfig feedUrl,
                                 @ModuleProperty("RestClient.n6feed.username") StringConfig feedUsername,
                                 @ModuleProperty("RestClient.n6feed.password") EncryptedStringConfig feedPassword,
                                 @ModuleProperty("RestClient.n6feed.secretsCredential") SecretsCredentialConfig secretsCredentialConfig,
                                 @ModuleProperty("RestClient.n6feed.loginAs") StringConfig loginAs,
                                 @ModuleProperty("RestClient.n6feed.useOauth") BooleanConfig useOauth,
                                 @ModuleProperty("RestClient.n6feed.maxConnectionPerDestination") IntegerConfig maxConnectionPerDestination,
                                 @ModuleProperty("RestClient.n6feed.maxRetries") IntegerConfig maxRetries,
                                 @ModuleProperty("RestClient.n6feed.retryInterval") DurationConfig retryInterval,
                                 @ModuleProperty("RestClient.n6feed.requestTimeout") DurationConfig requestTimeout,
                                 @ModuleProperty("RestClient.n6feed.connectionTimeout") DurationConfig connectionTimeout,
                                 @ModuleProperty("RestClient.n6feed.requestLogEnabled") BooleanConfig requestLogEnabled,
                                 @ModuleProperty("RestClient.n6feed.check.enabled") BooleanConfig checkEnabled,
                                 @ModuleProperty("RestClient.n6feed.check.issuePeriod") DurationConfig checkIssuePeriod,
                                 @ModuleProperty("RestClient.n6feed.check.threshold") IntegerConfig checkThreshold,
                                 @ModuleProperty("RestClient.n6feed.clientName") StringConfig clientName,
                                 @ModuleProperty("RestClient.n6feed.useN6ThreadPool") BooleanConfig useN6ThreadPool,
                                 @ModuleProperty("RestClient.n6feed.minThreadPool") IntegerConfig minThreadPool,
                                 @ModuleProperty("RestClient.n6feed.maxThreadPool") IntegerConfig maxThreadPool,
                                 @ModuleProperty("RestClient.n6feed.selectors") IntegerConfig selectors,
                                 @ModuleProperty("RestClient.n6feed.useOutputDirectByteBuffers") BooleanConfig useOutputDirectByteBuffers,
                                 @ModuleProperty("RestClient.n6feed.useInputDirectByteBuffers") BooleanConfig useInputDirectByteBuffers,
                                 @ModuleProperty("RestClient.n6feed.webconsole.contentType.name") StringConfig contentTypeNameConfig) {
        // The check period, enabled flag and threshold go straight to the base class without
        // configurable, so changing them does not stop the client; requestLogEnabled and
        // contentTypeNameConfig are likewise read once here.
        super("N6ProducerAPIClient", "/restclient/images/feed.png", checkIssuePeriod, checkEnabled, checkThreshold);
        this.executorServiceProvider = executorServiceProvider;

        // Each configurable call adds a listener, so a later change to this value shuts the client
        // down and the next use rebuilds it.
        this.feedUrl = configurable(feedUrl);
        this.feedUsername = configurable(feedUsername);
        this.feedPassword = configurable(feedPassword);
        this.secretsCredentialConfig = configurable(secretsCredentialConfig);

        this.loginAs = configurable(loginAs);
        this.useOauth = configurable(useOauth);

        this.maxConnectionPerDestination = configurable(maxConnectionPerDestination);
        this.maxRetries = configurable(maxRetries);
        this.retryInterval = configurable(retryInterval);
        this.requestTimeout = configurable(requestTimeout);
        this.connectionTimeout = configurable(connectionTimeout);
        this.clientName = configurable(clientName);

        this.useN6ThreadPool = configurable(useN6ThreadPool);
        this.minThreadPool = configurable(minThreadPool);
        this.maxThreadPool = configurable(maxThreadPool);

        this.selectors = configurable(selectors);
        this.useOutputDirectByteBuffers = configurable(useOutputDirectByteBuffers);
        this.useInputDirectByteBuffers = configurable(useInputDirectByteBuffers);

        // Built once for getAccountName; initClient builds its own provider on each rebuild.
        this.credentialProvider =
                CredentialProvider.from(feedUsername, feedPassword, secretsCredentialConfig);

        String contentTypeName = contentTypeNameConfig.get();
        // With a content type name of "Feed", the prefix is "RestClient.Feed.", which gives the
        // log names "RestClient.Feed.RequestLog" and "RestClient.Feed.ErrorLog".
        String contentType = "RestClient." + contentTypeName + ".";
        ContentLog<ClientRequestLog> requestContentLog = contentLogFactory.create(ClientRequestLog.class,
                new ContentMetaDataOverride(contentTypeName, "Request Logs", contentType + "RequestLog"),
                requestLogEnabled.get());
        // Unlike the request log, whose flag is read once above, the error log is always created
        // enabled.
        this.errorContentLog = contentLogFactory.create(ClientErrorLog.class,
                new ContentMetaDataOverride(contentTypeName, "Error Logs", contentType + "ErrorLog"), true);
        // Passes both logs, this dependency and the tracker in, so responses seen by the client
        // feed the logs, error checks and statistics.
        this.responseAnalyzer = new ResponseAnalyzer(requestContentLog, errorContentLog, this, clientRequestTracker);

        // Registering with the lifecycle manager is how start and shutdown get called.
        lifeCycleManager.register(this);
        serverDependencyRegistry.register(this);
        statisticsRegistry.registerStatistics(new ClientStatisticsProvider(contentTypeName, clientRequestTracker));
    }

    @Override
    public String getConnectString() {
        return feedUrl.get();
    }

    @Override
    public long getMessageCount() {
        return clientRequestTracker.getInvocationCount();
    }

    @Override
    public String getErrorCheckName() {
        return "check_producerapi_client_errors";
    }

    @Override
    public ContentLog<?> getErrorLog() {
        return errorContentLog;
    }

    @Override
    public String getAccountName() {
        // Reads the username from the provider built in the constructor, not from the one used by
        // the current client.
        return credentialProvider.get(false).getUsername();
    }

    @Override
    public N6PublishRestClient getPublishClient() {
        // The first call, or the first after shutdown, runs initClient; later calls return the
        // same started client.
        return publishRestClient.get();
    }

    @Override
    public ContentLog<ClientErrorLog> getContentLog() {
        return errorContentLog;
    }

    /**
     * Initialize the client bean
     */
    @Override
    public void start() {
        // Building here means a blank URL or credential assertion fails at startup rather than on
        // the first publish.
        getPublishClient();
    }

    @Override
    public void shutdown() throws Exception {
        // isPresent is checked first because calling get on an empty supplier would build and
        // start a client only to stop it.
        if (publishRestClient.isPresent()) {
            publishRestClient.get().stop();
            // Clearing makes the next getPublishClient rebuild the client with the config values
            // current at that time.
            publishRestClient.clear();
        }

        // Non-null only if a client was built on the executor path.
        final ExecutorService executorService = n6ThreadPool.get();
        if (executorService != null) {
            executorService.shutdown();
        }
    }

    private <T extends Config<?>> T configurable(final T config) {
        // Every wrapped config gets a listener that runs the checked-exception shutdown; a change
        // therefore tears the client down, and the rebuild happens lazily later.
        config.addListener(() -> Guards.uncheckedR(this::shutdown));
        return config;
    }

    private N6PublishRestClient initClient() {
        // The URL is always required; the username and password are required only when no secret
        // name is configured.
        AssertionUtils.notBlank(feedUrl.get(), "RestClient.n6feed.restUrl");
        // If secrets are used, password & username are not required, so only warn if they do exist
        if (secretsCredentialConfig.getSecretName() == null || secretsCredentialConfig.getSecretName().isEmpty()) {
            AssertionUtils.notBlank(feedUsername.get(), "RestClient.n6feed.username");
            AssertionUtils.notBlank(feedPassword.encryptedValue(), "RestClient.n6feed.password");
            // Runs whenever no secret name is set, after both assertions pass.
            LOG.warn("Warning: credentials provided outside of secrets manager.");
        }


        // A fresh provider per build picks up the current username, password and secret settings.
        CredentialProvider credentialProvider = CredentialProvider.from(feedUsername, feedPassword, secretsCredentialConfig);
        // The durations are cast to int milliseconds, so values above Integer.MAX_VALUE (about
        // 24.8 days) do not carry over as-is. The retry policy uses a fixed delay, for example
        // maxRetries 3 with a 500 ms interval.
        PublishClientConfig.Builder configBuilder = PublishClientConfig.newConfig(feedUrl.get(), credentialProvider)
                .clientName(clientName.get())
                .loginAs(loginAs.get()).oauth(useOauth.get())
                .useInputDirectByteBuffers(useInputDirectByteBuffers.get())
                .useOutputDirectByteBuffers(useOutputDirectByteBuffers.get())
                .connectionTimeOut((int) connectionTimeout.getMilliseconds())
                .requestTimeout((int) requestTimeout.getMilliseconds())
                .maxConnectionsPerDestination(maxConnectionPerDestination.get())
                .retryPolicy(RetryPolicies.retryGivenTimesWithFixedDelayBackoff(maxRetries.get(),
                        (int) retryInterval.getMilliseconds())).selectors(selectors.get());

        // The executor path asks the shared provider for a cached pool, with the min and max
        // settings as core and maximum sizes.
        if (useN6ThreadPool.get()) {
            final ThreadPoolConfiguration threadPoolConfiguration = new ThreadPoolConfiguration();
            // The config objects themselves are handed over, not their current int values.
            threadPoolConfiguration.setCorePoolSize(minThreadPool);
            threadPoolConfiguration.setMaximumPoolSize(maxThreadPool);

            final ExecutorService threadPool =
                    executorServiceProvider.newCachedThreadPool(FeedPublishClient.class, clientName.get(),
                            threadPoolConfiguration);

            // Stored so that shutdown can stop this executor, since it is created here rather than
            // by the client.
            n6ThreadPool.set(threadPool);

            // The cast assumes the provider returns a ThreadPoolExecutor, which N6JettyThreadPool
            // wraps for the Jetty-based client.
            configBuilder.threadPool(new N6JettyThreadPool((ThreadPoolExecutor) threadPool));
        } else {
            // This pool is handed to the client config only and is not stored in n6ThreadPool, so
            // shutdown does not stop it directly.
            final QueuedThreadPool threadPool = new QueuedThreadPool();
            threadPool.setName(clientName.get());

            // Non-positive values keep the jetty defaults
            Conditions.iff(minThreadPool.get() > 0, () -> threadPool.setMinThreads(minThreadPool.get()));
            // For example, min 0 and max 50 keep Jetty's default minimum and set the maximum to
            // 50.
            Conditions.iff(maxThreadPool.get() > 0, () -> threadPool.setMaxThreads(maxThreadPool.get()));
            configBuilder.threadPool(threadPool);
        }

        final PublishClientConfig config = configBuilder.build();

        // Logs the secret name but no username or password; maxRetries and retryInterval are
        // passed as config objects, so their text depends on those types.
        LOG.info("Init feed client with name: '{}', publishUrl: '{}', secretsName: '{}', maxRetries: '{}', retriesInterval: '{}'",
                config.getClientName(), config.getPublishUrl(), secretsCredentialConfig.getSecretName(), maxRetries,
                retryInterval);

        // Returns a client that is already started, which the supplier then keeps until shutdown
        // clears it.
        return N6PublishRestClientImpl.createStarted(config, responseAnalyzer);
    }
}
