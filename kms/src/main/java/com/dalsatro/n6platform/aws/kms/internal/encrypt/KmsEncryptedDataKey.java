/*
 * Holds encrypted data key bytes as the platform's EncryptedKey; value returns the same array that
 * was passed in, without a copy.
 */
package com.dalsatro.n6platform.aws.kms.internal.encrypt;

import com.dalsatro.n6platform.server.core.crypto.EncryptedKey;

public class KmsEncryptedDataKey implements EncryptedKey {

    private byte[] encryptedDataKey;

    public KmsEncryptedDataKey(byte[] encryptedDataKey) {
        this.encryptedDataKey = encryptedDataKey;
    }

    @Override
    public byte[] value() {
        return encryptedDataKey;
    }

}
