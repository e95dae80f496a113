/*
 * Immutable settings for the publish REST client, built through a fluent Builder that one of two
 * newConfig factories returns. The Builder starts from defaults: connect timeout 10_000, request
 * timeout 600_000, buffer size 1_048_576, 10 connections per destination, and a no-retry policy.
 * build() passes the Builder to the private constructor. That constructor copies the values,
 * derives the client name and HTTP user agent, and runs the URL through ClientUtils.fixUrl.
 * Credentials are kept as a provider and read on demand, not stored.
 */
package com.dalsatro.n6platform.restclient.publish;

import com.dalsatro.n6platform.restclient.ClientUtils;
import com.dalsatro.n6platform.restclient.Credential;
import com.dalsatro.n6platform.restclient.CredentialProvider;
import com.dalsatro.n6platform.restclient.Version;
import com.dalsatro.n6platform.restclient.retry.RetryPolicies;
import com.dalsatro.n6platform.restclient.retry.RetryPolicy;
import com.dalsatro.n6platform.util.basic.AssertionUtils;
import com.dalsatro.n6platform.util.basic.StringUtils;

import java.util.concurrent.Executor;

import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Configuration object for a {@link N6PublishRestClient}.
 *
 */
public class PublishClientConfig
{
    /**
     * Builder defaults. Only the Builder's field initialisers read them; nothing here checks a
     * value set later.
     */
    public static final int DEFAULT_CONN_TIMEOUT = 10_000;
    public static final int DEFAULT_REQUEST_TIMEOUT = 600_000;
    public static final int DEFAULT_BUFFER_SIZE = 1_048_576;

    private final String publishUrl;
    private final String clientName;
    private final String loginAs;
    private final boolean oauth;
    private final int connectTimeOut;
    private final int requestTimeout;
    private final int requestBufferSize;
    private final int maxConnectionsPerDestination;
    private final RetryPolicy retryPolicy;
    private final SslContextFactory.Client sslContextFactory;
    private final Executor threadPool;
    private final int selectors;

    private final String httpUserAgent;
    /**
     * Boxed Booleans, so null means the option was never set, which is different from false.
     */
    private final Boolean useInputDirectByteBuffers;
    private final Boolean useOutputDirectByteBuffers;
    private final CredentialProvider credentialProvider;

    private PublishClientConfig(Builder builder)
    {
        // Uses the literal "PublishClient" when the primary module is blank. For example, with a
        // blank module and no client name, the client name becomes "PublishClient-" plus a hex
        // hash, and the user agent becomes "PublishClient/" + version + "/PublishClient".
        final String primaryModule = StringUtils.isNotBlank(Version.getPrimaryModule()) ?
                Version.getPrimaryModule() : "PublishClient";
        // The user-agent suffix takes the client name exactly as given, or else the bare module,
        // without the hash added to the generated client name below.
        final String agentSuffix = StringUtils.isNotBlank(builder.clientName) ?
                builder.clientName : primaryModule;

        // This class does not override hashCode(), so this is the identity hash of the instance
        // under construction, which makes generated names usually differ from one config to
        // another.
        this.clientName = StringUtils.isNotBlank(builder.clientName) ?
                builder.clientName : primaryModule + "-" + Integer.toHexString(hashCode());

        this.httpUserAgent = StringUtils.isNotBlank(builder.httpUserAgent) ?
                builder.httpUserAgent : "PublishClient/" + Version.get() + "/" + agentSuffix;

        this.loginAs = builder.loginAs;
        // getPublishUrl returns the result of fixUrl, not the raw value given to the builder.
        this.publishUrl = ClientUtils.fixUrl(builder.publishUrl);
        // Not null-checked: a null passed to Builder.retryPolicy is stored as is and replaces the
        // no-retry default.
        this.retryPolicy = builder.retryPolicy;
        this.connectTimeOut = builder.connectTimeOut;
        this.requestTimeout = builder.requestTimeout;
        this.requestBufferSize = builder.requestBufferSize;
        this.maxConnectionsPerDestination = builder.maxConnectionPerDestination;
        // Builder values that were never set arrive as null (sslContextFactory, threadPool,
        // loginAs, both direct-buffer flags) or 0 (selectors).
        this.sslContextFactory = builder.sslContextFactory;
        this.threadPool = builder.threadPool;
        this.selectors = builder.selectors;
        this.oauth = builder.oauth;
        this.useInputDirectByteBuffers = builder.useInputDirectByteBuffers;
        this.useOutputDirectByteBuffers = builder.useOutputDirectByteBuffers;
        this.credentialProvider = builder.credentialProvider;

    }

    public int getMaxConnectionsPerDestination()
    {
        return maxConnectionsPerDestination;
    }

    /**
     * Use {@link PublishClientConfig#newConfig(String, CredentialProvider)} and
     * {@link #getCredentialProvider()} instead.
     */
    @Deprecated
    public String getUserName()
    {
        return getCredential().getUsername();
    }

    public String getClientName()
    {
        return clientName;
    }

    /**
     * Use {@link PublishClientConfig#newConfig(String, CredentialProvider)} and
     * {@link #getCredentialProvider()} instead.
     */
    @Deprecated
    public String getPassword()
    {
        return getCredential().getPassword();
    }

    /**
     * Each call asks the provider again with get(false), so the two deprecated getters make
     * separate requests. They throw NullPointerException if the config was built with a null
     * provider.
     */
    private Credential getCredential(){
        return this.credentialProvider.get(false);
    }

    public CredentialProvider getCredentialProvider() {
        return credentialProvider;
    }

    public String getLoginAs()
    {
        return loginAs;
    }

    public String getPublishUrl()
    {
        return publishUrl;
    }

    public SslContextFactory.Client getSslContextFactory()
    {
        return sslContextFactory;
    }

    public RetryPolicy getRetryPolicy()
    {
        return retryPolicy;
    }

    public String getHttpUserAgent()
    {
        return httpUserAgent;
    }

    public int getConnectTimeOut()
    {
        return connectTimeOut;
    }

    public int getRequestTimeout()
    {
        return requestTimeout;
    }

    public int getRequestBufferSize()
    {
        return requestBufferSize;
    }

    public Executor getThreadPool()
    {
        return this.threadPool;
    }

    public int getSelectors()
    {
        return this.selectors;
    }

    public boolean isOauth()
    {
        return this.oauth;
    }

    /**
     * May return null when the Builder never set the flag.
     */
    public Boolean useInputDirectByteBuffers()
    {
        return useInputDirectByteBuffers;
    }

    /**
     * May return null when the Builder never set the flag.
     */
    public Boolean useOutputDirectByteBuffers()
    {
        return useOutputDirectByteBuffers;
    }

    /**
     * Wraps the user name and password in CredentialProvider.from before delegating to the
     * provider-based Builder constructor.
     */
    @Deprecated
    public static Builder newConfig(String publishUrl, String userName, String password)
    {
        return new Builder(publishUrl, userName, password);
    }

    public static Builder newConfig(String publishUrl, CredentialProvider credentialProvider){
        return new Builder(publishUrl, credentialProvider);
    }

    /**
     * Mutable and unsynchronised. Setters return this for chaining and validate nothing. Each
     * build() creates a new config from the current values, so configs built one after another
     * share the same executor, SSL factory and credential provider objects.
     */
    public static class Builder
    {
        private final String publishUrl;
        /**
         * Public, so it can be set directly as well as through oauth(boolean). It defaults to
         * false.
         */
        public boolean oauth;
        private int connectTimeOut = DEFAULT_CONN_TIMEOUT;
        private int requestTimeout = DEFAULT_REQUEST_TIMEOUT;
        private int requestBufferSize =  DEFAULT_BUFFER_SIZE;
        private int maxConnectionPerDestination = 10;
        private String loginAs;
        private String clientName;

        private String httpUserAgent;
        private Boolean useInputDirectByteBuffers;
        private Boolean useOutputDirectByteBuffers;
        private RetryPolicy retryPolicy = RetryPolicies.noRetryPolicy();
        private SslContextFactory.Client sslContextFactory;
        private Executor threadPool;
        /**
         * Stays 0 unless selectors(int) is called.
         */
        private int selectors;

        private final CredentialProvider credentialProvider;

        /**
         * Package-private. Outside code reaches these constructors only through the newConfig
         * factories.
         */
        Builder(String publishUrl, String userName, String password)
        {
            this(publishUrl, CredentialProvider.from(userName, password));
        }

        Builder(String publishUrl, CredentialProvider credentialProvider)
        {
            // publishUrl is the only argument passed through AssertionUtils.notNull; the
            // credential provider is stored unchecked.
            this.publishUrl = AssertionUtils.notNull(publishUrl, "publishUrl");
            this.credentialProvider = credentialProvider;
        }

        public Builder loginAs(String loginAs)
        {
            this.loginAs = loginAs;
            return this;
        }

        public Builder clientName(String clientName)
        {
            this.clientName = clientName;
            return this;
        }

        public Builder oauth(boolean oauth)
        {
            this.oauth = oauth;
            return this;
        }

        public Builder threadPool(Executor threadPool)
        {
            this.threadPool = threadPool;
            return this;
        }

        public Builder selectors(int selectors)
        {
            this.selectors = selectors;
            return this;
        }

        public Builder retryPolicy(RetryPolicy retryPolicy)
        {
            this.retryPolicy = retryPolicy;
            return this;
        }

        public Builder sslContextFactory(SslContextFactory.Client  sslContextFactory)
        {
            this.sslContextFactory = sslContextFactory;
            return this;
        }

        /**
         * The parameter name differs from the field name; this sets connectTimeOut.
         */
        public Builder connectionTimeOut(int connectionTimeOut)
        {
            this.connectTimeOut = connectionTimeOut;
            return this;
        }

        public Builder requestTimeout(int requestTimeout)
        {
            this.requestTimeout = requestTimeout;
            return this;
        }

        public Builder requestBufferSize(int requestBufferSize)
        {
            this.requestBufferSize = requestBufferSize;
            return this;
        }

        public Builder httpUserAgent(String httpUserAgent)
        {
            this.httpUserAgent = httpUserAgent;
            return this;
        }

        public Builder maxConnectionsPerDestination(int maxConnectionPerDestination)
        {
            this.maxConnectionPerDestination = maxConnectionPerDestination;
            return this;
        }

        public Builder useInputDirectByteBuffers(Boolean useInputDirectByteBuffers)
        {
            this.useInputDirectByteBuffers = useInputDirectByteBuffers;
            return this;
        }

        public Builder useOutputDirectByteBuffers(Boolean useOutputDirectByteBuffers)
        {
            this.useOutputDirectByteBuffers = useOutputDirectByteBuffers;
            return this;
        }

        /**
         * Version.getPrimaryModule(), Version.get() and the identity hash are read at this call,
         * so two builds from one Builder can get different generated client names.
         */
        public PublishClientConfig build()
        {
            return new PublishClientConfig(this);
        }

    }

}
