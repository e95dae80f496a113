/*
 * Holds a config string that may be cipher text and decrypts it lazily, caching the plain text.
 * set stores the raw value, clears the cache and the encrypted flag, and gives notifyListeners an
 * action that restores the previous value and no-value flag. decryptValue returns the cached plain
 * text if present. Otherwise it passes through text that does not look like cipher text, or
 * decrypts with a provider, returning the raw text when decryption throws. toString and
 * encryptedValue always expose the stored text, never the decrypted one.
 */
package com.dalsatro.n6platform.server.core.config.types;

import com.dalsatro.n6platform.server.core.crypto.EncryptorProvider;
import com.dalsatro.n6platform.server.core.crypto.NOPEncryptor;
import com.dalsatro.n6platform.server.core.crypto.StaticEncryptorProvider;
import com.dalsatro.n6platform.server.core.crypto.TextEncryptor;
import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.basic.StringUtils;

import java.util.Base64;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptedStringConfig extends Config<String>
{
	private static final Logger LOG = LoggerFactory.getLogger(EncryptedStringConfig.class);

	private final AtomicReference<String> stringValue;
	/**
	 * Decryption cache; null means not yet decrypted, and it is cleared whenever the stored value
	 * changes.
	 */
	private final AtomicReference<String> decryptedValue;
	/**
	 * Reset by set and updated only by tryToDecrypt after a decrypt that does not throw.
	 */
	private final AtomicBoolean encrypted;

	public EncryptedStringConfig(String value)
	{
		this.stringValue = new AtomicReference<>();
		this.decryptedValue = new AtomicReference<>();
		this.encrypted = new AtomicBoolean(false);
		set(value);
	}

	@Override
	public void set(String string)
	{
		// Validators see the new value before any field changes.
		notifyValidators(string);
		final boolean oldNoValue = noValueProvidedRef.getAndSet(string == null || string.isEmpty());
		final String old = this.stringValue.getAndSet(string);
		decryptedValue.set(null);
		encrypted.set(false);
		// The restore action clears the cache but leaves the encrypted flag as set just above.
		notifyListeners(() ->
		{
			noValueProvidedRef.set(oldNoValue);
			this.stringValue.set(old);
			decryptedValue.set(null);
		});
	}

	@Override
	public String toString()
	{
		return encryptedValue();
	}

	public String decryptValue()
	{
		if (decryptedValue.get() != null)
		{
			return decryptedValue.get();
		}

		// make sure if it is really encrypted at this point,
		// we may have gotten an already decrypted data, in which case
		// we don't want to attempt to do anything to it.
		String encryptedText = encryptedValue();
		if (notCipherText(encryptedText))
		{
			return encryptedText;
		}

		// Falls back to the process-wide provider when the caller gives none.
		return decryptValue(StaticEncryptorProvider.get());
	}

	public String decryptValue(EncryptorProvider encryptorProvider)
	{
		if (decryptedValue.get() != null)
		{
			return decryptedValue.get();
		}

		final String encryptedText = encryptedValue();
		if (notCipherText(encryptedText))
		{
			return encryptedText;
		}

		// Reached only for text that looks like cipher text, so plain values never need a
		// provider.
		if (encryptorProvider == null || encryptorProvider.getTextEncryptor() == null)
		{
			throw new IllegalStateException("EncryptorProvider not available to decrypt the value.");
		}

		final String decryptVal = tryToDecrypt(encryptorProvider, encryptedText);
		decryptedValue.set(decryptVal);
		// This is a reference comparison. If set replaced the value while decrypting, the cached
		// result is removed, but only if it is still this result, so plain text of an old value is
		// not served for the new one.
		if (this.stringValue.get() != encryptedText)
		{
			decryptedValue.compareAndSet(decryptVal, null);
		}
		return decryptVal;
	}

	private String tryToDecrypt(final EncryptorProvider encryptorProvider, final String encryptedText)
	{
		try
		{
			final TextEncryptor textEncryptor = encryptorProvider.getTextEncryptor();
			final String decrypted = textEncryptor.decrypt(encryptedText).getResult();
			// set the encrypted flag
			encrypted.set(encryptorProvider != NOPEncryptor.INSTANCE);
			return decrypted;
		}
		catch (Throwable t)
		{
			// Any failure, even an Error, yields the input unchanged, and the caller then caches
			// that raw text as the decrypted value.
			LOG.warn("encryptedText is either corrupt or invalid cipher, returning plain text for backward compatible", t);
			return encryptedText;
		}
	}

	// blank text, text of 60 characters or less, or text that is not valid base64 is not treated as cipher text
	public static boolean notCipherText(final String encryptedText)
	{
		// For example, a 60-character string is never cipher text, and a 64-character string
		// containing '!' fails base64 decoding, so it is treated as plain too.
		return StringUtils.isBlank(encryptedText) || encryptedText.length() <= 60 || notBase64(encryptedText);
	}

	/**
	 * A successful decode gives a non-null array, so null here marks the null fallback passed to
	 * Guards.swallow.
	 */
	private static boolean notBase64(String encryptedText)
	{
		// this is to avoid any possible exceptions. There may be non-base64 characters in the encryptedText
		return Guards.swallow(() -> Base64.getDecoder().decode(encryptedText), null) == null;
	}

	public String encryptedValue()
	{
		return this.stringValue.get();
	}

	public boolean encrypted()
	{
		return encrypted.get();
	}
}
