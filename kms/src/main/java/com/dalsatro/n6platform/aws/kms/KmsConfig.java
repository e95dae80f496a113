package com.dalsatro.n6platform.aws.kms;

import java.net.URI;
import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;

/**
 * A configuration object for a KMS encryptor provider.
 * 
 * <p>This can be used to configure parameters that should differ based on the
 * use case of the provider, such as the message use limit or values that
 * control key caching.
 * <ul>
 *   <li>The message use limit can be configured using the
 *   {@link KmsConfigBuilder#messageUseLimit(long)} parameter.
 *   <li>For controlling the caching of {@code dataKey}s, you can configure
 *   {@link KmsConfigBuilder#keyCacheEnabled(boolean)},
 *   {@link KmsConfigBuilder#keyCacheSize(int)} and
 *   {@link KmsConfigBuilder#keyCacheMaxAgeMs(long)}.
 * </ul>
 * 
 * <p>Outbound requests can be configured using: {@link KmsConfigBuilder#tcpKeepAlive(boolean)},
 * {@link KmsConfigBuilder#socketTimeout(int)}, {@link KmsConfigBuilder#requestTimeout(int)}, or
 * {@link KmsConfigBuilder#maxErrorRetry(int)}.
 *
 */
@Getter
@EqualsAndHashCode
@Builder(builderClassName = "KmsConfigBuilder", builderMethodName = "config")
public class KmsConfig {
  
  private static final long DEFAULT_MESSAGE_USE_LIMIT = 4_294_967_296L; // 2^32
  private static final long DEFAULT_KEY_CACHE_MAX_AGE_MS = 3_600_000L; // 1 hour
  private static final int DEFAULT_KEY_CACHE_SIZE = 10; 
  private static final boolean DEFAULT_TCP_KEEPALIVE = true; 
  private static final int DEFAULT_SOCKET_TIMEOUT = 60_000; 
  private static final int DEFAULT_REQUEST_TIMEOUT = 0; 
  private static final int DEFAULT_MAX_ERROR_RETRY = -1; 

  /** The underlying credential provider for calling the KMS service. */
  @NonNull
  private AwsCredentialsProvider credentialsProvider;

  /**
   * A list of Amazon Resource Names (ARNs) that identify one or more
   * KMS master key IDs.
   */
  @NonNull
  private List<String> masterKeyIds;

  /**
   * The default region to use for the KMS service.
   */
  private String defaultRegion;
  
  /**
   * If true, attempt to cache data keys.
   */
  private boolean keyCacheEnabled;

  /**
   * The maximum number of messages that may be encrypted using a single data key.
   */
  @Builder.Default
  private long messageUseLimit = DEFAULT_MESSAGE_USE_LIMIT;

  /**
   * If caching is enabled, limit the maximum age of cached keys.
   */
  @Builder.Default
  private long keyCacheMaxAgeMs = DEFAULT_KEY_CACHE_MAX_AGE_MS;

  /**
   * If caching is enabled, the max number of keys to cache.
   */
  @Builder.Default
  private int keyCacheSize = DEFAULT_KEY_CACHE_SIZE;

  /**
   * An optional override of the default endpoint to use for this service.
   */
  URI endpointOverride;

  /**
   * True to enable TCP keepalive.
   */
  @Builder.Default
  boolean tcpKeepAlive = DEFAULT_TCP_KEEPALIVE;

  /**
   * The amount of time to wait (in milliseconds) for data to be transferred
   * over an established, open connection before the connection times out.
   */
  @Builder.Default
  int socketTimeout = DEFAULT_SOCKET_TIMEOUT;

  /**
   * The amount of time to wait (in milliseconds) for the request to complete
   * before giving up and timing out.
   */
  @Builder.Default
  int requestTimeout = DEFAULT_REQUEST_TIMEOUT;

  /**
   * The maximum number of retry attempts for failed retryable requests.
   */
  @Builder.Default
  int maxErrorRetry = DEFAULT_MAX_ERROR_RETRY;
  
  KmsConfig(
      @NonNull AwsCredentialsProvider credentialsProvider,
      @NonNull List<String> masterKeyIds,
      String defaultRegion,
      boolean keyCacheEnabled,
      long messageUseLimit,
      long keyCacheMaxAgeMs,
      int keyCacheSize,
      URI endpointOverride,
      boolean tcpKeepAlive,
      int socketTimeout,
      int requestTimeout,
      int maxErrorRetry) {
    this.credentialsProvider = credentialsProvider;
    this.masterKeyIds = masterKeyIds;
    this.defaultRegion = defaultRegion;
    this.keyCacheEnabled = keyCacheEnabled;
    this.messageUseLimit = messageUseLimit;
    this.keyCacheMaxAgeMs = keyCacheMaxAgeMs;
    this.keyCacheSize = keyCacheSize;
    this.endpointOverride = endpointOverride;
    this.tcpKeepAlive = tcpKeepAlive;
    this.socketTimeout = socketTimeout;
    this.requestTimeout = requestTimeout;
    this.maxErrorRetry = maxErrorRetry;
  }

  /**
   * @return A new KmsConfigBuilder instance.  Must call
   * {@link KmsConfigBuilder#build build} to finish building the final config
   * object.
   */
  public static KmsConfigBuilder config() {
    return new KmsConfigBuilder();
  }

}
