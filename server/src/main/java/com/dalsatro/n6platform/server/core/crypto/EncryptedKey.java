/*
 * Exposes the raw bytes of the key that an EncryptorResult carries.
 */
package com.dalsatro.n6platform.server.core.crypto;

public interface EncryptedKey {
	public byte[] value();
}
