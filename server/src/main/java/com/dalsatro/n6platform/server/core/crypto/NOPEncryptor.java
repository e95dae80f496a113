/*
 * Provides encryptors that do nothing: every encrypt and decrypt returns its own input unchanged,
 * the same string, array or stream object, wrapped in an EncryptorResult with a null key, and any
 * encryption context is ignored. Each getter builds a new anonymous encryptor on every call.
 * StaticEncryptorProvider logs a warning when it hands out this type.
 */
package com.dalsatro.n6platform.server.core.crypto;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class NOPEncryptor implements EncryptorProvider{
	/**
	 * A shared instance is enough, since the class holds no state.
	 */
	public static final NOPEncryptor INSTANCE = new NOPEncryptor();

	@Override
	public TextEncryptor getTextEncryptor() {
		return new TextEncryptor() {
			@Override
			public EncryptorResult<String, ?> encrypt(String text, Map<String, String> encryptionContext) {
				// No key is produced, so getEncryptionKey on the result returns null; callers must
				// not expect a key.
				return new EncryptorResult<String, EncryptedKey>(text, null);
			}

			@Override
			public EncryptorResult<String, ?> decrypt(String encryptedText) {
				return new EncryptorResult<String, EncryptedKey>(encryptedText, null);
			}
		};
	}

	@Override
	public BytesEncryptor getBytesEncryptor() {
		return new BytesEncryptor() {
			@Override
			public EncryptorResult<byte[], ?> encrypt(byte[] byteArray, Map<String, String> encryptionContext) {
				return new EncryptorResult<byte[], EncryptedKey>(byteArray, null);
			}

			@Override
			public EncryptorResult<byte[], ?> decrypt(byte[] encryptedByteArray) {
				return new EncryptorResult<byte[], EncryptedKey>(encryptedByteArray, null);
			}
		};

	}

	@Override
	public BytesStreamEncryptor getStreamEncryptor() {
		return new BytesStreamEncryptor() {
			@Override
			public EncryptorResult<? extends InputStream, ?> encrypt(InputStream inputStream,
                                                                     Map<String, String> encryptionContext) {
				// The stream passed in comes back as the very same object, so closing the result
				// closes the caller's stream.
				return new EncryptorResult<InputStream, EncryptedKey>(inputStream, null);
			}

			@Override
			public EncryptorResult<? extends InputStream, ?> decrypt(InputStream encryptedInputStream) {
				return new EncryptorResult<InputStream, EncryptedKey>(encryptedInputStream, null);
			}

			@Override
			public EncryptorResult<? extends OutputStream, ?> encrypt(OutputStream outputStream,
                                                                      Map<String, String> encryptionContext) {
				return new EncryptorResult<OutputStream, EncryptedKey>(outputStream, null);
			}

			@Override
			public EncryptorResult<? extends OutputStream, ?> decrypt(OutputStream encryptedOutStream) {
				return new EncryptorResult<OutputStream, EncryptedKey>(encryptedOutStream, null);
			}
		};

	}
}
