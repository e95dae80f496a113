/*
 * Declares reads from AWS Secrets Manager: a secret's string value chosen by name alone, by
 * version id or by staging label, and a secret's metadata through describeSecret.
 */
package com.dalsatro.n6platform.server.core.secrets;

import com.dalsatro.n6platform.server.core.config.ServerInfoProvider;
import com.dalsatro.n6platform.server.core.config.types.StringConfig;
import com.dalsatro.n6platform.server.core.lifecycle.internal.LifeCycleManagerImpl;
import com.dalsatro.n6platform.server.core.secrets.internal.SecretsClientProviderImpl;
import com.dalsatro.n6platform.server.core.secrets.internal.SecretsManagerService;

import org.jspecify.annotations.NonNull;

import software.amazon.awssdk.services.secretsmanager.model.DescribeSecretResponse;

public interface SecretsManager {

  /**
   * Built by hand for code that cannot get an instance injected; the region comes from
   * ServerInfoProvider.defaultRegion() when the interface is initialized.
   */
  SecretsManager DEFAULT = new SecretsManagerService(new LifeCycleManagerImpl(),
      new SecretsClientProviderImpl(),
      new StringConfig(ServerInfoProvider.defaultRegion()),
      new StringConfig(""));

  String getSecret(@NonNull String secretName);
  String getSecret(@NonNull String secretName, @NonNull String versionId);
  String getSecret(@NonNull String secretName, @NonNull VersionStage versionStage);

  DescribeSecretResponse describeSecret(@NonNull String secretName);
}
