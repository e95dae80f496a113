/*
 * Holds HTTP server settings built through the nested Builder: builder() returns a fresh Builder
 * with defaults, each setter returns that builder for chaining, and build() hands it to the
 * private constructor, which copies every builder field into a final field. Most settings are
 * config wrapper objects, so their values are read through the wrappers when they are used, while
 * acceptors, selectors, the suspended start and pool metrics are plain values fixed at build time.
 * Builder changes made after build() do not reach an earlier config, though both keep pointing at
 * the same wrapper objects and SSL array.
 */
package com.dalsatro.n6platform.server.system.httpserver;

import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.config.types.IntegerConfig;
import com.dalsatro.n6platform.server.core.config.types.SizeConfig;
import com.dalsatro.n6platform.server.core.config.types.StringConfig;

import org.eclipse.jetty.http.MultiPartCompliance;

/**
 * Configuration settings for http server.
 *
 * @see #builder()
 */

public class HttpServerConfig {
	/**
	 * No default, so the port stays null unless the builder sets one.
	 */
	private final IntegerConfig port;
	/**
	 * CspResourceService.extractHeaders reads this as comma-separated name:value pairs; null means
	 * no extra headers.
	 */
	private final StringConfig securityHeaders;
	private final StringConfig contentSecurityPolicy;
	/**
	 * Defaults to the LEGACY mode name; a replacement string should also be a MultiPartCompliance
	 * name.
	 */
	private final StringConfig multiPartDataCompliance;
	private final IntegerConfig maxThreads;
	private final IntegerConfig maxFormKeys;
	private final DurationConfig idleTimeout;
	/**
	 * Defaults to HttpServerFactory.DEFAULT_THREAD_KEEPALIVE.
	 */
	private final DurationConfig threadKeepAlive;
	/**
	 * These six sizes, the two header sizes included, each default to
	 * HttpServerFactory.DEFAULT_BUFFER_SIZE.
	 */
	private final SizeConfig soSentBufferSize;
	private final SizeConfig soReceiveBufferSize;
	private final SizeConfig requestBufferSize;
	private final SizeConfig responseBufferSize;
	private final SizeConfig requestHeaderSize;
	private final SizeConfig responseHeaderSize;
	/**
	 * Both direct-buffer flags stay null unless set.
	 */
	private final BooleanConfig useInputDirectByteBuffers;
	private final BooleanConfig useOutputDirectByteBuffers;
	/**
	 * False unless set.
	 */
	private final boolean startSuspended;
	/**
	 * Defaults to an empty array; calling sslConfig() with no arguments also leaves it empty.
	 */
	private final SslConfig[] sslConfig;
	private final HttpSessionConfig sessionConfig;
	/**
	 * Acceptors default to 1 and selectors to 0.
	 */
	private final int acceptors;
	private final int selectors;
	/**
	 * Off by default; HttpServer.getPoolMetrics refers to this flag.
	 */
	private final boolean enableHttpPoolMetrics;
	/**
	 * Defaults to a BooleanConfig holding true.
	 */
	private final BooleanConfig allowRelativeRedirects;
	
	/**
	 * No value is checked or defaulted here, so a field the builder left null stays null; a new
	 * setting needs both a Builder field and an assignment here, since every final field must be
	 * assigned.
	 */
	private HttpServerConfig(Builder builder) {
		port = builder.port;
		contentSecurityPolicy = builder.contentSecurityPolicy;
		maxThreads = builder.maxThreads;
		maxFormKeys = builder.maxFormKeys;
		idleTimeout = builder.idleTimeout;
		soSentBufferSize = builder.soSentBufferSize;
		soReceiveBufferSize = builder.soReceiveBufferSize;
		requestBufferSize = builder.requestBufferSize;
		responseBufferSize = builder.responseBufferSize;
		requestHeaderSize = builder.requestHeaderSize;
		responseHeaderSize = builder.responseHeaderSize;
		startSuspended = builder.startSuspended;
		sslConfig = builder.sslConfig;
		sessionConfig = builder.sessionConfig;
		threadKeepAlive = builder.threadKeepAlive;
		securityHeaders = builder.securityHeaders;
		multiPartDataCompliance = builder.multiPartDataCompliance;
		useOutputDirectByteBuffers = builder.useOutputDirectByteBuffers;
		useInputDirectByteBuffers = builder.useInputDirectByteBuffers;
		allowRelativeRedirects = builder.allowRelativeRedirects;
		acceptors = builder.acceptors;
		selectors = builder.selectors;
		enableHttpPoolMetrics = builder.enableHttpPoolMetrics;
	}
	
	/**
	 * @return A new builder for the configuration settings, with sensen defaults specified for values you don't explicetely set.
	 */
	public static Builder builder() {
		// Each call returns an independent builder, so configurations built from different
		// builders share no builder state.
		return new Builder();
	}
	
	public IntegerConfig getPort() {
		return port;
	}

	public StringConfig getContentSecurityPolicy() {
		return contentSecurityPolicy;
	}
	
	public IntegerConfig getMaxThreads() {
		return maxThreads;
	}

	public IntegerConfig getMaxFormKeys() {
		return maxFormKeys;
	}
	
	public DurationConfig getIdleTimeout() { return idleTimeout; }
	
	/**
	 * Returns the same field as getRelativeRedirectAllowed below.
	 */
	public BooleanConfig getAllowRelativeRedirects() { return allowRelativeRedirects; }
	
	public SizeConfig getSoSentBufferSize() {
		return soSentBufferSize;
	}
	
	public SizeConfig getSoReceiveBufferSize() {
		return soReceiveBufferSize;
	}
	
	public SizeConfig getRequestBufferSize() {
		return requestBufferSize;
	}
	
	public SizeConfig getResponseBufferSize() {
		return responseBufferSize;
	}
	
	public SizeConfig getRequestHeaderSize() {
		return requestHeaderSize;
	}
	
	public SizeConfig getResponseHeaderSize() {
		return responseHeaderSize;
	}
	
	public boolean isStartSuspended() {
		return startSuspended;
	}
	
	/**
	 * Returns the stored array itself, so writing into it changes this configuration.
	 */
	public SslConfig[] getSslConfig() {
		return sslConfig;
	}
	
	public HttpSessionConfig getSessionConfig() {
		return sessionConfig;
	}
	
	public DurationConfig getThreadKeepAlive() {
		return threadKeepAlive;
	}
	
	public StringConfig getSecurityHeaders() {
		return securityHeaders;
	}
	
	public StringConfig getMultiPartDataCompliance() {
		return multiPartDataCompliance;
	}
	
	public int getAcceptors() {
		return acceptors;
	}
	
	public int getSelectors() {
		return selectors;
	}
	
	public boolean isEnableHttpPoolMetrics() {
		return enableHttpPoolMetrics;
	}
	
	public BooleanConfig getUseInputDirectByteBuffers() {
		return useInputDirectByteBuffers;
	}
	
	public BooleanConfig getUseOutputDirectByteBuffers() {
		return useOutputDirectByteBuffers;
	}
	
	/**
	 * Same value as getAllowRelativeRedirects; either getter can be used.
	 */
	public BooleanConfig getRelativeRedirectAllowed() {
		return allowRelativeRedirects;
	}
	
	/**
	 * Mutable builder whose fields start at the defaults listed here; build() may be called more
	 * than once, each call giving a new configuration from the current values.
	 */
	public static class Builder {
		/**
		 * The default is the name of Jetty's LEGACY MultiPartCompliance mode, so a replacement should
		 * also be a MultiPartCompliance name.
		 */
		private StringConfig multiPartDataCompliance = new StringConfig(MultiPartCompliance.LEGACY.getName());
		
		private IntegerConfig port;
		
		private StringConfig contentSecurityPolicy;
		private IntegerConfig maxThreads;
		private IntegerConfig maxFormKeys;
		
		private DurationConfig idleTimeout;
		
		private SizeConfig soSentBufferSize = HttpServerFactory.DEFAULT_BUFFER_SIZE;
		private SizeConfig soReceiveBufferSize = HttpServerFactory.DEFAULT_BUFFER_SIZE;
		private SizeConfig requestBufferSize = HttpServerFactory.DEFAULT_BUFFER_SIZE;
		private SizeConfig responseBufferSize = HttpServerFactory.DEFAULT_BUFFER_SIZE;
		private SizeConfig requestHeaderSize = HttpServerFactory.DEFAULT_BUFFER_SIZE;
		private SizeConfig responseHeaderSize = HttpServerFactory.DEFAULT_BUFFER_SIZE;
		private BooleanConfig useInputDirectByteBuffers;
		private BooleanConfig useOutputDirectByteBuffers;
		
		/**
		 * Relative redirects are allowed unless a different config is set.
		 */
		private BooleanConfig allowRelativeRedirects = new BooleanConfig(true);
		
		private boolean startSuspended;
		/**
		 * Starts empty rather than null, so a configuration built without SSL settings yields an
		 * empty array.
		 */
		private SslConfig[] sslConfig = new SslConfig[0];
		private HttpSessionConfig sessionConfig;
		private DurationConfig threadKeepAlive = HttpServerFactory.DEFAULT_THREAD_KEEPALIVE;
		private StringConfig securityHeaders;
		private int acceptors = 1;
		private int selectors = 0;
		private boolean enableHttpPoolMetrics = false;

		
		/**
		 * Private, so builder() is the only way to obtain a Builder.
		 */
		private Builder() {
		}
		
		public Builder port(IntegerConfig port) {
			this.port = port;
			return this;
		}
		
		public Builder contentSecurityPolicy(StringConfig contentSecurityPolicy) {
			this.contentSecurityPolicy = contentSecurityPolicy;
			return this;
		}
		
		public Builder maxThreads(IntegerConfig maxThreads) {
			this.maxThreads = maxThreads;
			return this;
		}
		
		public Builder maxFormKeys(IntegerConfig maxFormKeys) {
			this.maxFormKeys = maxFormKeys;
			return this;
		}
		
		public Builder idleTimeout(DurationConfig idleTimeout) {
			this.idleTimeout = idleTimeout;
			return this;
		}
		
		public Builder useInputDirectByteBuffers(BooleanConfig useInputDirectByteBuffers) {
			this.useInputDirectByteBuffers = useInputDirectByteBuffers;
			return this;
		}
		
		public Builder useOutputDirectByteBuffers(BooleanConfig useOutputDirectByteBuffers) {
			this.useOutputDirectByteBuffers = useOutputDirectByteBuffers;
			return this;
		}
		
		public Builder allowRelativeRedirects(BooleanConfig allowRelativeRedirects) {
			this.allowRelativeRedirects = allowRelativeRedirects;
			return this;
		}
		
		public Builder soSentBufferSize(SizeConfig soSentBufferSize) {
			this.soSentBufferSize = soSentBufferSize;
			return this;
		}
		
		public Builder soReceiveBufferSize(SizeConfig soReceiveBufferSize) {
			this.soReceiveBufferSize = soReceiveBufferSize;
			return this;
		}
		
		public Builder requestBufferSize(SizeConfig requestBufferSize) {
			this.requestBufferSize = requestBufferSize;
			return this;
		}
		
		public Builder responseBufferSize(SizeConfig responseBufferSize) {
			this.responseBufferSize = responseBufferSize;
			return this;
		}
		
		public Builder requestHeaderSize(SizeConfig requestHeaderSize) {
			this.requestHeaderSize = requestHeaderSize;
			return this;
		}
		
		public Builder responseHeaderSize(SizeConfig responseHeaderSize) {
			this.responseHeaderSize = responseHeaderSize;
			return this;
		}
		
		public Builder startSuspended(boolean startSuspended) {
			this.startSuspended = startSuspended;
			return this;
		}
		
		/**
		 * Varargs: an explicit null array is stored as null, replacing the empty default.
		 */
		public Builder sslConfig(SslConfig... ssl) {
			this.sslConfig = ssl;
			return this;
		}
		
		public Builder sessionConfig(HttpSessionConfig sessionConfig) {
			this.sessionConfig = sessionConfig;
			return this;
		}
		
		public Builder threadKeepAlive(DurationConfig threadKeepAlive) {
			this.threadKeepAlive = threadKeepAlive;
			return this;
		}
		
		public Builder multiPartDataCompliance(StringConfig multiPartDataCompliance) {
			this.multiPartDataCompliance = multiPartDataCompliance;
			return this;
		}
		
		public Builder securityHeaders(StringConfig securityHeaders) {
			this.securityHeaders = securityHeaders;
			return this;
		}
		
		public Builder acceptors(int acceptors) {
			this.acceptors = acceptors;
			return this;
		}
		
		public Builder selectors(int selectors) {
			this.selectors = selectors;
			return this;
		}
		
		public Builder enableHttpPoolMetrics(boolean enableHttpPoolMetrics) {
			this.enableHttpPoolMetrics = enableHttpPoolMetrics;
			return this;
		}
		
		/**
		 * Copies the current builder values; settings never set keep the defaults above.
		 */
		public HttpServerConfig build() {
			return new HttpServerConfig(this);
		}
	}
	
}
