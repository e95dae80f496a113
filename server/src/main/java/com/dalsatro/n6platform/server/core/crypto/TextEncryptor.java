package com.dalsatro.n6platform.server.core.crypto;

import java.util.Map;

public interface TextEncryptor {
	/**
	 * @param encryptionContext A map of name-value pairs used during the encryption.
	 */
	public EncryptorResult<String, ?> encrypt(String text, Map<String, String> encryptionContext);

	/**
	 * Takes no context; only encrypt receives one.
	 */
	public EncryptorResult<String, ?> decrypt(String encryptedText);
}
