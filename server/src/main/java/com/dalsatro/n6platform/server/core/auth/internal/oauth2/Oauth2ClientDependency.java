/*
 * Health dependency entry for the OAuth2 server, which registers itself with the server dependency
 * registry when constructed. It reports the configured server URI as its connect string and the
 * client id as its account name. It exposes its own auth error log and a message count that
 * Oauth2AuthenticatorImpl and StsTokenIssuer raise after each request they log.
 */
package com.dalsatro.n6platform.server.core.auth.internal.oauth2;

import com.dalsatro.n6platform.server.core.auth.internal.AuthLogRecord;
import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.config.types.IntegerConfig;
import com.dalsatro.n6platform.server.core.config.types.StringConfig;
import com.dalsatro.n6platform.server.core.content.log.ContentLog;
import com.dalsatro.n6platform.server.core.content.log.ContentLogFactory;
import com.dalsatro.n6platform.server.core.dependencies.BaseServerDependency;
import com.dalsatro.n6platform.server.core.dependencies.ServerDependencyRegistry;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.concurrent.atomic.AtomicLong;

@Singleton
public class Oauth2ClientDependency extends BaseServerDependency  {

  private final StringConfig provideUrl;
  private final StringConfig adminUserName;
  private final ContentLog<AuthLogRecord> contentLog;
  /**
   * Atomic because requests on many threads increment it at once, and only incrementMessageCount
   * changes it.
   */
  private final AtomicLong messageCounter;

  @Inject
  Oauth2ClientDependency(
    ServerDependencyRegistry serverDependencyRegistry,
    ContentLogFactory contentLogFactory,
    @ModuleProperty("Server.webconsole.oauth2.serverUri") StringConfig provideUrl,
    @ModuleProperty("Server.webconsole.oauth2.clientId") StringConfig adminUserName,
    @ModuleProperty("Server.webconsole.oauth2.issuePeriod") DurationConfig issuePeriod,
    @ModuleProperty("Server.webconsole.oauth2.checkEnabled") BooleanConfig checkEnabled,
    @ModuleProperty("Server.webconsole.oauth2.checkThreshold") IntegerConfig checkThreshold
  ) {
    // The issue period, enable flag and threshold are handed to the base class along with the name
    // and icon.
    super("Oauth2Client", "/server/images/oauth2.png", issuePeriod, checkEnabled, checkThreshold);
    // This log is created under the server.AuthErrorLog name and is what getErrorLog returns.
    this.contentLog = contentLogFactory.create("server.AuthErrorLog", AuthLogRecord.class, true);
    this.provideUrl = provideUrl;
    this.adminUserName = adminUserName;
    this.messageCounter = new AtomicLong();
    // Registers itself last, once every field is set.
    serverDependencyRegistry.register(this);
  }

  @Override
  public String getConnectString() {
    return provideUrl.get();
  }

  @Override
  public long getMessageCount() {
    return messageCounter.get();
  }

  @Override
  public String getErrorCheckName() {
    return "check_server_u6_errors";
  }

  @Override
  public ContentLog<AuthLogRecord> getErrorLog() {
    return contentLog;
  }

  @Override
  public String getAccountName() {
    return adminUserName.get();
  }

  /**
   * Called once per logged request by the authenticator and the STS issuer.
   */
  void incrementMessageCount() {
    messageCounter.incrementAndGet();
  }


}
