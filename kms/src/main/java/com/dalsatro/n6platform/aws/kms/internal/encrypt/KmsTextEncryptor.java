/*
 * Encrypts and decrypts strings through the inherited awsCrypto and materials manager. Both
 * methods reject blank input, then run the library call inside the inherited exec under an
 * operation name. The result is an EncryptorResult with a KmsEncryptedDataKey type.
 */
package com.dalsatro.n6platform.aws.kms.internal.encrypt;

import com.amazonaws.encryptionsdk.CryptoMaterialsManager;
import com.dalsatro.n6platform.aws.kms.internal.AwsKmsRequestLogger;
import com.dalsatro.n6platform.aws.kms.internal.exception.AwsKmsExceptionAnalyzer;
import com.dalsatro.n6platform.server.core.crypto.EncryptorResult;
import com.dalsatro.n6platform.server.core.crypto.TextEncryptor;
import com.dalsatro.n6platform.util.basic.Assert;

import java.util.Map;

public class KmsTextEncryptor extends KmsEncryptor implements TextEncryptor {

    KmsTextEncryptor(CryptoMaterialsManager cmm, AwsKmsExceptionAnalyzer exceptionAnalyzer, AwsKmsRequestLogger requestLogger) {
        super(cmm, exceptionAnalyzer, requestLogger);
    }

    @Override
    public EncryptorResult<String, KmsEncryptedDataKey> encrypt(String text, Map<String, String> encryptionContext) {
        Assert.hasText(text, "text to encrypt must not be blank");

        // The operation name "encryptString" labels this call for exec; encryptionContext is
        // passed through unchanged.
        return exec("encryptString", () -> awsCrypto.encryptString(this.cmm, text, encryptionContext));
    }

    public EncryptorResult<String, KmsEncryptedDataKey> decrypt(String encryptedText) {
        // `encryptedText` is expected to be an output of "encryptString"
        Assert.hasText(encryptedText, "encryptedText to decrypt must not be blank");

        // No encryption context is passed here; decryptString reads what it needs from the
        // encrypted text itself.
        return exec("decryptString", () -> awsCrypto.decryptString(this.cmm, encryptedText));
    }

}
