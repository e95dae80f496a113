/*
 * Reads secret values and metadata from AWS Secrets Manager through one shared client, which is
 * created on first use. Each getSecret overload builds the same request and differs only in which
 * version selector it sets. All overloads share getStringValue for the call and the error
 * handling. The region and endpoint configs are read once, when the client is built, and a
 * shutdown listener closes the client.
 */
package com.dalsatro.n6platform.server.core.secrets.internal;

import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.ServerInfoProvider;
import com.dalsatro.n6platform.server.core.config.types.StringConfig;
import com.dalsatro.n6platform.server.core.lifecycle.LifeCycleManager;
import com.dalsatro.n6platform.server.core.secrets.SecretsManager;
import com.dalsatro.n6platform.server.core.secrets.VersionStage;
import com.dalsatro.n6platform.util.basic.Assert;
import com.dalsatro.n6platform.util.basic.Closeables;
import com.dalsatro.n6platform.util.basic.StringUtils;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.jspecify.annotations.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;
import software.amazon.awssdk.services.secretsmanager.model.DescribeSecretResponse;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueRequest;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueResponse;

@Singleton
public class SecretsManagerService implements SecretsManager {

  private static final Logger LOG = LoggerFactory.getLogger(SecretsManagerService.class);

  private final SecretsClientProvider secretsClientProvider;
  private final StringConfig region;
  private final StringConfig endpointUrl;

  /**
   * Null until the first request, and again after shutdown.
   */
  private final AtomicReference<SecretsManagerClient> clientRef = new AtomicReference<>();

  @Inject
  public SecretsManagerService(LifeCycleManager lifeCycleManager,
      SecretsClientProvider secretsClientProvider,
      @ModuleProperty("Server.secrets.manager.aws.region") StringConfig region,
      @ModuleProperty("Server.secrets.manager.aws.endpointUrl") StringConfig endpointUrl) {
    this.secretsClientProvider = secretsClientProvider;
    this.region = region;
    this.endpointUrl = endpointUrl;

    // Registered before any client exists; at shutdown, getAndSet(null) takes whatever client is
    // present and clears the reference.
    lifeCycleManager.addShutdownListener(() -> Closeables.closeQuietly(clientRef.getAndSet(null)));
  }

  @Override
  public String getSecret(@NonNull String secretName) {
    Assert.notNull(secretName, "secretName is null");
    // The no-op mutation sets no version field, so AWS returns the version labelled AWSCURRENT.
    return getStringValue(secretName, builder -> { });
  }

  @Override
  public String getSecret(@NonNull String secretName, @NonNull String versionId) {
    Assert.notNull(secretName, "secretName is null");
    Assert.notNull(versionId, "versionId is null");
    return getStringValue(secretName, builder -> builder.versionId(versionId));
  }

  @Override
  public String getSecret(@NonNull String secretName, @NonNull VersionStage versionStage) {
    Assert.notNull(secretName, "secretName is null");
    Assert.notNull(versionStage, "versionStage is null");
    // Sends the constant's name as the staging label, for example AWSPREVIOUS.
    return getStringValue(secretName, builder -> builder.versionStage(versionStage.name()));
  }

  private String getStringValue(String secretName, Consumer<GetSecretValueRequest.Builder> mutation) {
    GetSecretValueRequest request = GetSecretValueRequest.builder()
        .secretId(secretName)
        .applyMutation(mutation)
        .build();
    // client() runs inside the try, so a failure to build the client is logged and rewrapped just
    // like a failed request.
    try {
      // A null secretString, as for a secret stored only as binary, throws here; the catch below
      // rewraps it, so callers see an IllegalStateException that names the secret.
      return Optional.ofNullable(client().getSecretValue(request))
          .map(GetSecretValueResponse::secretString)
          .orElseThrow(() -> new IllegalStateException("The requested secret was not found " +
              "in AWS Secrets Manager"));
    } catch (Exception e) {
      LOG.error("Couldn't get secret with id '{}'.", secretName, e);
      throw new IllegalStateException(String.format("Couldn't get secret with id %s. Error: %s", secretName, e.getMessage()), e);
    }
  }


  @Override
  public DescribeSecretResponse describeSecret(@NonNull String secretName) {
    Assert.notNull(secretName, "secretName is null");
    try {
      // No version is chosen; the response carries rotation settings and dates, which
      // SecretsRotationDetector reads.
      return client().describeSecret(r -> r.secretId(secretName));
    } catch (Exception e) {
      LOG.error("Couldn't get secret with id {}.", secretName, e);
      throw new IllegalStateException(String.format("Couldn't get secret with id %s. Error: %s", secretName, e.getMessage()), e);
    }
  }

  private SecretsManagerClient client() {
    SecretsManagerClient client = clientRef.get();
    if (client == null) {
      // The second read under the lock keeps two threads that both saw null from each building a
      // client.
      synchronized (clientRef) {
        client = clientRef.get();
        if (client == null) {
          // A blank configured region falls back to ServerInfoProvider.defaultRegionOrNull(); the
          // provider applies whichever value results only if StringUtils.isNotBlank accepts it.
          String region = StringUtils.isBlank(this.region.get())?ServerInfoProvider.defaultRegionOrNull():this.region.get();
          client = secretsClientProvider.get(region, endpointUrl.get());
          // Stored only after a successful build; if the provider throws, the reference stays null
          // and the next call tries again.
          clientRef.set(client);
        }
      }
    }
    return client;
  }
}
