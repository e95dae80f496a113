/*
 * Builds a new Secrets Manager client on each call. It applies the region and the endpoint
 * override only when that argument is not blank, and leaves anything unset to the SDK's own
 * defaults.
 */
package com.dalsatro.n6platform.server.core.secrets.internal;

import com.dalsatro.n6platform.util.basic.StringUtils;

import jakarta.inject.Singleton;

import java.net.URI;

import org.jspecify.annotations.Nullable;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClientBuilder;

@Singleton
public class SecretsClientProviderImpl implements SecretsClientProvider {

  @Override
  public SecretsManagerClient get(@Nullable String region, @Nullable String customEndPoint) {
    SecretsManagerClientBuilder clientBuilder = SecretsManagerClient.builder();

    if (StringUtils.isNotBlank(region)) {
      clientBuilder.region(Region.of(region));
    }

    if (StringUtils.isNotBlank(customEndPoint)) {
      // URI.create throws IllegalArgumentException for malformed text, so a bad endpoint fails
      // here and no client is built.
      clientBuilder.endpointOverride(URI.create(customEndPoint));
    }

    return clientBuilder.build();
  }
}
