/*
 * Supplies the text, byte-array and stream encryptors from one source.
 */
package com.dalsatro.n6platform.server.core.crypto;

public interface EncryptorProvider {
	public TextEncryptor getTextEncryptor();

	public BytesEncryptor getBytesEncryptor();

	public BytesStreamEncryptor getStreamEncryptor();
}
