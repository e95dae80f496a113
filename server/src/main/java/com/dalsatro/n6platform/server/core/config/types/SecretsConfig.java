package com.dalsatro.n6platform.server.core.config.types;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalsatro.n6platform.server.core.secrets.internal.StaticSecretsManager;
import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.basic.StringUtils;
import com.dalsatro.n6platform.util.cache.SingleItemCache;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Config class that resolves the secrets that are available in AWS secret store with given key. The Key content is
 * expected to be a json string that has keys to values. This config will act as a facade over the secrets which allows
 * to refresh secrets if password rotation is enabled.
 */
public class SecretsConfig extends Config<String> implements EnvSubstitutable
{

	private static final ObjectMapper OM = new ObjectMapper();

	private final AtomicReference<String> secretName = new AtomicReference<>();
	/**
	 * The secret is fetched on the first getSecrets call and cached until set or refresh clears
	 * it.
	 */
	private final SingleItemCache<Map<String, String>> secretsHolder = new SingleItemCache<>(
			() -> resolveSecretByName(secretName.get()));

	public SecretsConfig(String value)
	{
		set(value);
	}

	@Override
	public String toString()
	{
		return secretName.get();
	}

	@Override
	public void set(String value)
	{
		notifyValidators(value);
		final boolean oldNoValue = noValueProvidedRef.getAndSet(value == null || value.isEmpty());
		final String old = secretName.getAndSet(value);
		// Clearing the cache makes the next read fetch the newly named secret.
		secretsHolder.clear();

		notifyListeners(() ->
		{
			noValueProvidedRef.set(oldNoValue);
			secretName.set(old);
			secretsHolder.clear();
		});
	}

	public Map<String, String> getSecrets()
	{
		// A blank name returns null without contacting the secrets manager.
		if (StringUtils.isBlank(secretName.get()))
		{
			return null;
		}

		return secretsHolder.get();
	}

	public static Map<String, String> resolveSecretByName(String secretName)
	{
		String secretJson = getSecretValue(secretName);

		// The secret JSON must be a flat object with string values.
		return Guards.uncheckedC(() -> OM.readValue(secretJson, new TypeReference<Map<String, String>>()
		{
		}));
	}

	public static String getSecretValue(String secretName)
	{
		return StaticSecretsManager.get().getSecret(secretName);
	}

	// if secrets are being rotated, this method should be called every time before getting the secrets
	public Map<String, String> refresh()
	{
		secretsHolder.clear();
		return getSecrets();
	}

	@Override
	public void initEnv(String env)
	{
		String value = substituteEnv(this.secretName.get(), env);
		this.secretName.set(value);
	}

}
