/*
 * Builds Jetty server connectors from the platform's HTTP and SSL configuration: one plain HTTP
 * connector and one HTTPS connector. Both share the same buffer, header-size and direct-buffer
 * settings through HttpConnectionFactoryBuilder. Both are wrapped in HttpServerConnector with the
 * configured socket buffers and acceptor and selector counts. The HTTPS path puts an
 * SslConnectionFactory in front of the HTTP connection factory and feeds it key store, protocol,
 * cipher and session-cache settings. Optional string settings pass through small helpers that skip
 * null or blank values, so Jetty's own defaults stay in effect for anything left unset.
 */
package com.dalsatro.n6platform.server.system.httpserver.internal;

import com.dalsatro.n6platform.server.core.config.types.EncryptedStringConfig;
import com.dalsatro.n6platform.server.core.config.types.StringConfig;
import com.dalsatro.n6platform.server.system.httpserver.HttpServerConfig;
import com.dalsatro.n6platform.server.system.httpserver.SslConfig;
import com.dalsatro.n6platform.util.basic.StringUtils;

import java.util.function.Consumer;

import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public final class ServerConnectors {

  /**
   * Every method is static, so callers use the class without creating instances.
   */
  ServerConnectors() {
  }

  /**
   * The connector's port comes straight from the config, and the idle timeout is converted to
   * milliseconds, the unit Jetty's setIdleTimeout takes.
   */
  public static ServerConnector http(HttpServerConfig config, Server server) {
    HttpConnectionFactory connectionFactory =
        HttpConnectionFactoryBuilder.newBuilder()
            .requestBufferSize(config.getRequestBufferSize())
            .responseBufferSize(config.getResponseBufferSize())
            .requestHeaderSize(config.getRequestHeaderSize())
            .useInputDirectByteBuffers(config.getUseInputDirectByteBuffers())
            .relativeRedirectAllowed(config.getRelativeRedirectAllowed())
            .useOutputDirectByteBuffers(config.getUseOutputDirectByteBuffers())
            .multiPartDataCompliance(config.getMultiPartDataCompliance())
            .responseHeaderSize(config.getResponseHeaderSize())
            .build();
    // Create an http connector
    ServerConnector connector =
        new HttpServerConnector(server, config.getSoSentBufferSize(), config.getSoReceiveBufferSize(), config.getAcceptors(),
            config.getSelectors(), connectionFactory);
    // The names "http" and "https" tell the two connectors apart when both are attached to the
    // same Server.
    connector.setName("http");
    connector.setPort(config.getPort().get());
    connector.setIdleTimeout(config.getIdleTimeout().getMilliseconds());
    return connector;
  }

  /**
   * Create a ssl connector
   * 
   * @param config A reference to the server configuration
   * @param server A reference to the server instance
   * @param sslConfig A reference to the ssl configuration
   * @return The configured ssl connector
   */
  public static ServerConnector createConnector(HttpServerConfig config, Server server, SslConfig sslConfig) {

    // SslConfig derives the secure port from the plain HTTP port. This one value is used both for
    // the https port in the connection factory and for the connector's listening port below, so
    // the two always agree.
    int securePort = sslConfig.resolvedSslPort(config.getPort().get());

    HttpConnectionFactory connectionFactory =
        HttpConnectionFactoryBuilder.newBuilder()
            .requestBufferSize(config.getRequestBufferSize())
            .responseBufferSize(config.getResponseBufferSize())
            .requestHeaderSize(config.getRequestHeaderSize())
            .responseHeaderSize(config.getResponseHeaderSize())
            .multiPartDataCompliance(config.getMultiPartDataCompliance())
            .configureHttpsPort(securePort, sslConfig.getEnableSNIHostCheck())
            .relativeRedirectAllowed(config.getRelativeRedirectAllowed())
            .stsMaxAgeDuration(sslConfig.getStsMaxAgeDuration())
            .stsIncludeSubdomains(sslConfig.getStsIncludeSubdomains())
            .useInputDirectByteBuffers(config.getUseInputDirectByteBuffers())
            .useOutputDirectByteBuffers(config.getUseOutputDirectByteBuffers())
            .build();

    // Factory for creating SSL connections
    SslContextFactory.Server factory = new SslContextFactory.Server();

    // Each setting is applied only when it is non-blank; otherwise the SslContextFactory keeps its
    // default.
    config(factory::setProtocol, sslConfig.getProtocol());
    config(factory::setKeyStoreType, sslConfig.getKeyStoreInfo().getKeyStoreType());
    // The key store password is held encrypted; blankness is judged on the encrypted text and only
    // the decrypted value is passed to Jetty.
    config(factory::setKeyStorePassword, sslConfig.getKeyStoreInfo().getKeyStorePass());
    config(factory::setKeyStorePath, sslConfig.getKeyStoreInfo().getKeyStoreFile());

    /**
     * Exclude weak ciphers
     */
    configArray(factory::setExcludeCipherSuites, sslConfig.getExcludeCipherSuites());

    /**
     * We can add specific cipher suites by
     * setting them using factory.setIncludeCipherSuites
     */
    configArray(factory::setIncludeCipherSuites, sslConfig.getIncludeCipherSuites());

    /**
     * Add list of supported protocols to be used by these SSL connections
     */
    configArray(factory::setIncludeProtocols, sslConfig.getIncludeProtocols());

    /**
     * Exclude protocols to be used by these SSL connections
     */
    configArray(factory::setExcludeProtocols, sslConfig.getExcludeProtocols());

    // SSL Session Caching
    factory.setSslSessionCacheSize(sslConfig.getSslSessionCacheSize().get());
    // Unlike the optional string settings above, the session timeout and the caching flag are
    // always applied.
    factory.setSslSessionTimeout(sslConfig.getSslSessionTimeout().get());
    factory.setSessionCachingEnabled(sslConfig.getEnableSessionCaching().get());

    // A key store object, when configured, is given to the factory in addition to the type,
    // password and path set earlier.
    if (sslConfig.getKeyStore() != null) {
      factory.setKeyStore(sslConfig.getKeyStore());
    }
    // create SSL connection
    SslConnectionFactory sslConnectionFactory =
        new SslConnectionFactory(factory, HttpVersion.HTTP_1_1.asString());

    // create http server connector
    HttpServerConnector connector = new HttpServerConnector(server, config.getSoSentBufferSize(), config.getSoReceiveBufferSize(),
        config.getAcceptors(), config.getSelectors(), sslConnectionFactory, connectionFactory);
    // The SSL connection factory is listed before the HTTP one, so TLS is negotiated first and the
    // decrypted stream is handed on as HTTP/1.1.
    connector.setName("https");
    connector.setPort(securePort);
    connector.setIdleTimeout(config.getIdleTimeout().getMilliseconds());
    return connector;
  }

  /**
   * Calls the setter only for a non-null config whose value is not blank.
   */
  private static void config(Consumer<String> consumer, StringConfig val) {
    if (val != null && !StringUtils.isBlank(val.get())) {
      consumer.accept(val.get());
    }
  }

  /**
   * Splits on commas only, so "A,B" gives {"A","B"}, while "A, B" gives " B" with its leading
   * space kept.
   */
  private static void configArray(Consumer<String[]> consumer, StringConfig val) {
    if (val != null && !StringUtils.isBlank(val.get())) {
      consumer.accept(val.get().split(","));
    }
  }

  /**
   * Blankness is checked on the stored encrypted value, not on the decrypted one.
   */
  private static void config(Consumer<String> consumer, EncryptedStringConfig val) {
    if (val != null && !StringUtils.isBlank(val.encryptedValue())) {
      consumer.accept(val.decryptValue());
    }
  }

}
