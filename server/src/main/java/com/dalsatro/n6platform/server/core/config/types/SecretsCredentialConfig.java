/*
 * Config whose value is a secret name, with credentials fetched lazily from the secrets manager
 * and cached. getSecretsCredentials resolves the name on first use under a lock: it parses the
 * secret JSON for username, password and engine, and if either of the first two is blank it reads
 * the key names from the secret's Rotate-* tags. set clears the cache. refresh clears it only if
 * it still holds the caller's credentials, then resolves again. from pre-fills the cache so no
 * lookup happens until it is cleared.
 */
package com.dalsatro.n6platform.server.core.config.types;

import com.dalsatro.n6platform.server.core.secrets.SecretsManager;
import com.dalsatro.n6platform.server.core.secrets.internal.StaticSecretsManager;
import com.dalsatro.n6platform.util.basic.StringUtils;
import com.dalsatro.n6platform.util.json.JSON;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import software.amazon.awssdk.services.secretsmanager.model.Tag;

/**
 * Config class that resolves the secrets that are available in AWS secret store with given key. The Key content is
 * expected to be a json string that has keys to values. This config will act as a facade over the secrets which allows
 * to refresh secrets if password rotation is enabled.
 */
public class SecretsCredentialConfig extends Config<String> implements ISecretsCredentialConfig, EnvSubstitutable
{

	private final AtomicReference<String> secretName = new AtomicReference<>();
	private final AtomicReference<SecretsCredential> secretCredentials = new AtomicReference<>();

	public SecretsCredentialConfig(String value)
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
		// A null or empty name counts as no value.
		final boolean oldNoValue = noValueProvidedRef.getAndSet(value == null || value.isEmpty());
		final String old = secretName.getAndSet(value);
		secretCredentials.set(null);

		notifyListeners(() ->
		{
			noValueProvidedRef.set(oldNoValue);
			secretName.set(old);
			secretCredentials.set(null);
		});
	}

	@Override
	public String getSecretName()
	{
		return secretName.get();
	}

	@Override
	public SecretsCredential getSecretsCredentials()
	{

		// A blank name returns null without contacting the secrets manager.
		if (StringUtils.isBlank(secretName.get()))
		{
			return null;
		}

		SecretsCredential value = secretCredentials.get();
		if (value == null)
		{
			// Double-checked locking. The second read inside the lock lets only one thread resolve
			// while the others reuse its result. If resolving throws, the cache stays null and the
			// next call tries again.
			synchronized (this)
			{
				value = secretCredentials.get();
				if (value == null)
				{
					value = resolveSecretByName(this.secretName.get());
					secretCredentials.set(value);
				}
			}
		}

		return value;
	}

	// if secrets are being rotated, this method should be called every time before getting the secrets
	@Override
	public SecretsCredential refresh(SecretsCredential credentials)
	{
		// Clears only if the cache still holds these credentials. If another thread already
		// refreshed, its newer value stays and is returned without a second lookup.
		secretCredentials.compareAndSet(credentials, null);
		return getSecretsCredentials();
	}

	public static SecretsCredential resolveSecretByName(String secretName)
	{
		if (StringUtils.isBlank(secretName))
		{
			return null;
		}

		SecretsManager secretsManager = StaticSecretsManager.get();
		String secretJson = secretsManager.getSecret(secretName);

		// Each value is cast to String, so a non-string JSON value fails here with a
		// ClassCastException.
		Map<String, Object> parse = JSON.parseMap(secretJson);
		String username = (String) parse.get("username");
		String password = (String) parse.get("password");
		String engine = (String) parse.get("engine");

		// Tag lookup happens only when username or password is blank. Each Rotate-* tag's value
		// names the JSON key to read, and tag keys are compared ignoring case. For example, the
		// tag Rotate-username=db_user makes username = parse.get("db_user").
		if (StringUtils.isBlank(username) || StringUtils.isBlank(password))
		{
			final List<Tag> tags = secretsManager.describeSecret(secretName).tags();
			for (Tag tag : tags)
			{
				if ("Rotate-engine".equalsIgnoreCase(tag.key()))
				{
					String value = tag.value();
					engine = (String) parse.get(value);
				}
				else if ("Rotate-username".equalsIgnoreCase(tag.key()))
				{
					String value = tag.value();
					username = (String) parse.get(value);

				}
				else if ("Rotate-password".equalsIgnoreCase(tag.key()))
				{
					String value = tag.value();
					password = (String) parse.get(value);

				}
			}
		}

		if (!StringUtils.isBlank(username) && !StringUtils.isBlank(password))
		{
			return new SecretsCredential(username, password, engine);
		}

		// Reached when neither the standard keys nor the tag-named keys give a non-blank username
		// and password.
		throw new IllegalArgumentException("Secret '" + secretName + "' doesn't have a valid username or password");
	}

	public static SecretsCredentialConfig from(String secretName, String username, String password, String engine)
	{
		SecretsCredentialConfig credentialConfig = new SecretsCredentialConfig(secretName);
		SecretsCredential credentials = new SecretsCredential(username, password, engine);
		// This must follow the constructor, because the constructor's call to set clears the
		// cache.
		credentialConfig.secretCredentials.set(credentials);
		return credentialConfig;
	}

	@Override
	public void initEnv(String env)
	{
		// Placeholders are replaced in the name only; any credentials already cached are kept.
		secretName.set(substituteEnv(this.secretName.get(), env));
	}

}
