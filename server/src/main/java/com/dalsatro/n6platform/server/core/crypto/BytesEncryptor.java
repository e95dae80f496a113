package com.dalsatro.n6platform.server.core.crypto;

import java.util.Map;

public interface BytesEncryptor {
	/**
	 * @param encryptionContext A map of name-value pairs used during the encryption.
	 */
	public EncryptorResult<byte[], ?> encrypt(byte[] bytes, Map<String, String> encryptionContext);

	/**
	 * Takes no context; only encrypt receives one. The key type depends on the implementation.
	 */
	public EncryptorResult<byte[], ?> decrypt(byte[] encryptedBytes);
}
