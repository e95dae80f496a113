/*
 * Pairs an encryption or decryption output with its key. The key may be null, as NOPEncryptor
 * shows.
 */
package com.dalsatro.n6platform.server.core.crypto;

public class EncryptorResult<R, K extends EncryptedKey> {
	private final R result;
	private final K encryptionKey;

	public EncryptorResult(R result, K encryptionKey) {
		this.result = result;
		this.encryptionKey = encryptionKey;
	}

	public R getResult() {
		return result;
	}

	public K getEncryptionKey() {
		return encryptionKey;
	}
}
