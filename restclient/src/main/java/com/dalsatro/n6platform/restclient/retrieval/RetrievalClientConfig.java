/*
 * Holds the settings for a retrieval REST client; once built, none of them can change. The
 * settings are put together through the nested Builder: a caller starts with newConfig, sets
 * options with chained setters that each return the same builder, then calls build. build hands
 * the builder to the private constructor. The constructor copies the builder's fields, normalises
 * the API URL through ClientUtils.fixUrl, and derives a client name and an HTTP user agent when
 * none were given. User name and password are not stored as strings; getUserName and getPassword
 * ask the CredentialProvider on every call.
 */
package com.dalsatro.n6platform.restclient.retrieval;

import com.dalsatro.n6platform.restclient.ClientUtils;
import com.dalsatro.n6platform.restclient.CredentialProvider;
import com.dalsatro.n6platform.restclient.Version;
import com.dalsatro.n6platform.restclient.retry.RetryPolicies;
import com.dalsatro.n6platform.restclient.retry.RetryPolicy;
import com.dalsatro.n6platform.util.basic.AssertionUtils;
import com.dalsatro.n6platform.util.basic.StringUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * 
 * Retrieval client configuration.
 *
 */
public class RetrievalClientConfig {

	/**
	 * Ten seconds in milliseconds, 10000; the Builder starts its connection timeout here.
	 */
	public static final int DEFAULT_CONN_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(10);
	/**
	 * Five minutes in milliseconds, 300000; the Builder starts its read timeout here.
	 */
	public static final int DEFAULT_READ_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(60*5);
	/**
	 * Five minutes in milliseconds, 300000; the Builder starts its idle timeout here.
	 */
	public static final int DEFAULT_IDLE_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(60*5);
	public static final int DEFAULT_BUFFER_SIZE = 1024*1024;

	/**
	 * One second in milliseconds, 1000.
	 */
	public static final int DEFAULT_RETRY_WAIT_TIME = (int)TimeUnit.SECONDS.toMillis(1);

	private final String apiUrl;
	private final String clientName;
	private final String httpUserAgent;
	private final String loginAs;
	private final boolean oauth;

	private final int connectionTimeOut;
	private final int readTimeOut;
	private final int requestBufferSize;
	private final int idleTimeout;
	private final int responseBufferSize;
	private final int maxConnectionsPerDestination;

	private final RetryPolicy retryPolicy;
	private final SslContextFactory.Client sslContextFactory; 
	private final Executor threadPool;
	private final int selectors;
	/**
	 * Boxed so that null can mean the builder setter was never called; the getters return the
	 * value as is, null included.
	 */
	private final Boolean useInputDirectByteBuffers;
	private final Boolean useOutputDirectByteBuffers;
	private final CredentialProvider credentialProvider;
		
	private RetrievalClientConfig(final Builder builder) {
		
		// Falls back to the literal "RestClient" when Version reports a blank primary module name;
		// the result feeds both the default client name and the user agent suffix.
		final String primaryModule = StringUtils.isNotBlank(Version.getPrimaryModule()) ? Version.getPrimaryModule() : "RestClient"; 
		
		// An explicit client name wins for the suffix; otherwise the suffix is the plain module
		// name, without the hash that the default client name gets.
		final String agentSuffix = StringUtils.isNotBlank(builder.clientName) ? builder.clientName : primaryModule;
		
		// With no name given, the name becomes module name, a dash and this instance's hash code
		// in hex, for example "RestClient-" followed by the hex digits. The class does not
		// override hashCode, so separately built configs usually get different names.
		this.clientName = StringUtils.isNotBlank(builder.clientName) ? builder.clientName
				: primaryModule + "-" + Integer.toHexString(hashCode());
		
		// A given agent is used verbatim; otherwise, with client name "loader", the agent is
		// "RestClient/" + Version.get() + "/loader".
		this.httpUserAgent = StringUtils.isNotBlank(builder.httpUserAgent) ? builder.httpUserAgent : "RestClient/"+Version.get()+"/" +agentSuffix ;
		// The builder has already rejected a null URL, so fixUrl always receives a value here.
		this.apiUrl = ClientUtils.fixUrl(builder.apiUrl);
		this.loginAs = builder.loginAs;
		this.oauth = builder.oauth;
		
		this.retryPolicy = builder.retryPolicy;

		this.connectionTimeOut = builder.connectionTimeOut; 
		this.readTimeOut = builder.readTimeOut;
		
		this.requestBufferSize = builder.requestBufferSize;
		this.responseBufferSize = builder.responseBufferSize;
		this.maxConnectionsPerDestination = builder.maxConnectionsPerDestination;
		
		this.sslContextFactory = builder.sslContextFactory;
		this.threadPool = builder.threadPool;
		this.selectors = builder.selectors;
		this.useInputDirectByteBuffers = builder.useInputDirectByteBuffers;
		this.useOutputDirectByteBuffers = builder.useOutputDirectByteBuffers;
		this.idleTimeout = builder.idleTimeout;
		this.credentialProvider = builder.credentialProvider;
	}

	public CredentialProvider getCredentialProvider() {
		return credentialProvider;
	}

	public int getIdleTimeout() {
		return idleTimeout;
	}

	public String getClientName() {
		return clientName;
	}

	public String getHttpUserAgent() {
		return httpUserAgent;
	}

	public SslContextFactory.Client getSslContextFactory() {
		return sslContextFactory;
	}

	public String getApiUrl() {
		return apiUrl;
	}

	public RetryPolicy getRetryPolicy() {
		return retryPolicy;
	}

	public String getLoginAs() {
		return loginAs;
	}

	public int getConnectionTimeOut() {
		return connectionTimeOut;
	}

	public int getReadTimeOut() {
		return readTimeOut;
	}

	public int getRequestBufferSize() {
		return requestBufferSize;
	}

	public int getResponseBufferSize() {
		return responseBufferSize;
	}

	/**
	 * 
	 * @return user name from the credential provider
	 */
	public String getUserName() {
		// Asks the provider afresh on every call, so a provider that rotates credentials is seen
		// by later calls. The builder stores the provider without a null check, and with a null
		// provider this getter and getPassword throw NullPointerException.
		return credentialProvider.get(false).getUsername();
	}

	/**
	 * 
	 * @return whether to use oauth login
	 */
	public boolean isOauth() {
		return oauth;
	}

	/**
	 *
	 * @return password from the credential provider
	 */
	public String getPassword() {
		return credentialProvider.get(false).getPassword();
	}

	public Executor getThreadPool() {
		return threadPool;
	}

	public int getSelectors() {
		return selectors;
	}

	public Boolean useInputDirectByteBuffers() {
		return useInputDirectByteBuffers;
	}

	public Boolean useOutputDirectByteBuffers() {
		return useOutputDirectByteBuffers;
	}
	
	/**
	 * 
	 * @return a builder with default settings
	 * @deprecated Use {@link #newConfig(String, CredentialProvider)}
	 */
	@Deprecated
	public static Builder newConfig(final String apiUrl, final String userName, final String password) {
		// Wraps the fixed user name and password in CredentialProvider.from and otherwise behaves
		// like the provider-based overload.
		return new Builder(apiUrl, userName, password);
	}

	/**
	 * Creates a builder for a {@link RetrievalClientConfig}
	 * @param credentialProvider provides authentication/authorization credentials
	 * @return a builder with default settings
	 */
	public static Builder newConfig(final String apiUrl, final CredentialProvider credentialProvider) {
		return new Builder(apiUrl, credentialProvider);
	}

	public int getMaxConnectionsPerDestination() {
		return maxConnectionsPerDestination;
	}

	/**
	 * Starts with a 10 s connection timeout, 5 min read and idle timeouts, and a no-retry policy.
	 * Int options without a default start at 0, object options at null, and oauth at false.
	 * Setters accept any value without validation.
	 */
	public static class Builder {
		private final String apiUrl;
		private boolean oauth;
		private int connectionTimeOut = DEFAULT_CONN_TIMEOUT;
		private int readTimeOut = DEFAULT_READ_TIMEOUT;
		/**
		 * Starts at 0, not DEFAULT_BUFFER_SIZE; the same holds for responseBufferSize and
		 * maxConnectionsPerDestination, and each 0 is copied into the config unchanged.
		 */
		private int requestBufferSize;
		private int responseBufferSize;
		private int maxConnectionsPerDestination;
		private int idleTimeout = DEFAULT_IDLE_TIMEOUT;
		private RetryPolicy retryPolicy = RetryPolicies.noRetryPolicy();
		private SslContextFactory.Client sslContextFactory;
		private String clientName;
		private String httpUserAgent;
		private String loginAs;

		private Executor threadPool;
		private int selectors;
		private Boolean  useInputDirectByteBuffers;
		private Boolean  useOutputDirectByteBuffers;
		private final CredentialProvider credentialProvider;

		/**
		 * Delegates to the provider constructor, so both entry points end up with a
		 * CredentialProvider.
		 */
		Builder(final String apiUrl, final String userName, final String password) {
			this(apiUrl, CredentialProvider.from(userName, password));
		}

		Builder(final String apiUrl, final CredentialProvider credentialProvider) {
			// apiUrl is the only constructor argument passed through AssertionUtils.notNull; the
			// credential provider is kept as given.
			this.apiUrl = AssertionUtils.notNull(apiUrl, "apiUrl");
			this.credentialProvider = credentialProvider;
		}

		/**
		 * A null or blank name is allowed; the config constructor then derives one from the module
		 * name and a hash.
		 */
		public Builder clientName(final String clientName) {
			this.clientName = clientName;
			return this;
		}
		
		public Builder loginAs(final String loginAs) {
			this.loginAs = loginAs;
			return this;
		}
		
		public Builder oauth(final boolean oauth) {
			this.oauth = oauth;
			return this;
		}
		
		/**
		 * A null or blank agent makes the config constructor build the default
		 * "RestClient/<version>/<suffix>" string.
		 */
		public Builder httpUserAgent(final String httpUserAgent) {
			this.httpUserAgent = httpUserAgent;
			return this;
		}
		
		/**
		 * Replaces the no-retry default outright; a null here is carried into the config
		 * unchanged.
		 */
		public Builder retryPolicy(final RetryPolicy retryPolicy) {
			this.retryPolicy = retryPolicy;
			return this;
		}
		
		public Builder threadPool(final Executor threadPool) {
			this.threadPool = threadPool;
			return this;
		}
		public Builder selectors(final int selectors) {
			this.selectors = selectors;
			return this;
		}
		public Builder idleTimeout( final int idleTimeout) {
			this.idleTimeout = idleTimeout;
			return this;
		}
		
		public Builder sslContextFactory(final SslContextFactory.Client sslContextFactory) {
			this.sslContextFactory = sslContextFactory;
			return this;
		}
		
		public Builder connectionTimeOut(final int connectionTimeOut) {
			this.connectionTimeOut = connectionTimeOut;
			return this;
		}

		public Builder readTimeOut(final int readTimeOut) {
			this.readTimeOut = readTimeOut;
			return this;
		}
		
		public Builder requestBufferSize(final int requestBufferSize) {
			this.requestBufferSize = requestBufferSize;
			return this;
		}
		
		public Builder responseBufferSize(final int responseBufferSize) {
			this.responseBufferSize = responseBufferSize;
			return this;
		}

		public Builder maxConnectionsPerDestination(final int maxConnectionsPerDestination) {
			this.maxConnectionsPerDestination = maxConnectionsPerDestination;
			return this;
		}
		
		public Builder useInputDirectByteBuffers(final Boolean useInputDirectByteBuffers) {
			this.useInputDirectByteBuffers = useInputDirectByteBuffers;
			return this;
		}
		
		public Builder useOutputDirectByteBuffers(final Boolean useOutputDirectByteBuffers) {
			this.useOutputDirectByteBuffers = useOutputDirectByteBuffers;
			return this;
		}
		
		/**
		 * May be called more than once; each call makes a new config from the builder's current
		 * values, and later setter calls do not reach configs already built.
		 */
		public RetrievalClientConfig build() {
			return new RetrievalClientConfig(this);
		}
	}
}
