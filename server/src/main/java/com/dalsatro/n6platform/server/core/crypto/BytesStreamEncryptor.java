/*
 * Declares encryption and decryption for both stream directions, taking an InputStream or an
 * OutputStream and handing back a stream of the same kind, with its key, in an EncryptorResult.
 */
package com.dalsatro.n6platform.server.core.crypto;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public interface BytesStreamEncryptor {
    EncryptorResult<? extends InputStream, ?> encrypt(InputStream inputStream, Map<String, String> encryptionContext);
    EncryptorResult<? extends InputStream, ?> decrypt(InputStream encryptedInputStream);
    EncryptorResult<? extends OutputStream, ?> encrypt(OutputStream inputStream, Map<String, String> encryptionContext);
    EncryptorResult<? extends OutputStream, ?> decrypt(OutputStream encryptedInputStream);
}
