/*
 * Contract for a named secret that yields, and can refresh, credentials.
 */
package com.dalsatro.n6platform.server.core.config.types;

public interface ISecretsCredentialConfig
{
	String getSecretName();

	SecretsCredential getSecretsCredentials();

	SecretsCredential refresh(SecretsCredential credentials);

}
