/*
 * Supplies a Secrets Manager client for an optional region and endpoint; Guice uses
 * SecretsClientProviderImpl unless another binding is given.
 */
package com.dalsatro.n6platform.server.core.secrets.internal;

import com.google.inject.ImplementedBy;

import org.jspecify.annotations.Nullable;

import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;

@ImplementedBy(SecretsClientProviderImpl.class)
public interface SecretsClientProvider {
  SecretsManagerClient get(@Nullable String region, @Nullable String customEndPoint);
}
