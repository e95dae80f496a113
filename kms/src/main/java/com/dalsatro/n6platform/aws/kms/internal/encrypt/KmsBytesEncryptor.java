/*
 * Encrypts and decrypts whole byte arrays in memory through the AWS Encryption SDK. It uses the
 * materials manager, exception analyzer and request logger inherited from KmsEncryptor. Each call
 * runs inside exec, which times it, logs it once and turns any failure into an AwsKmsException.
 */
package com.dalsatro.n6platform.aws.kms.internal.encrypt;

import com.amazonaws.encryptionsdk.CryptoMaterialsManager;
import com.dalsatro.n6platform.aws.kms.internal.AwsKmsRequestLogger;
import com.dalsatro.n6platform.aws.kms.internal.exception.AwsKmsExceptionAnalyzer;
import com.dalsatro.n6platform.server.core.crypto.BytesEncryptor;
import com.dalsatro.n6platform.server.core.crypto.EncryptorResult;
import com.dalsatro.n6platform.util.basic.Assert;

import java.util.Map;

public class KmsBytesEncryptor extends KmsEncryptor implements BytesEncryptor {

    KmsBytesEncryptor(CryptoMaterialsManager cmm,
                      AwsKmsExceptionAnalyzer exceptionAnalyzer,
                      AwsKmsRequestLogger requestLogger) {
        super(cmm, exceptionAnalyzer, requestLogger);
    }

    @Override
    public EncryptorResult<byte[], ?> encrypt(byte[] byteArray, Map<String, String> encryptionContext) {
        // This check runs before exec, so a failure here is neither timed nor logged as a KMS
        // request.
        Assert.notNull(byteArray, "byteArray to encrypt must not be null");

        return exec("encrypt", () -> awsCrypto.encryptData(cmm, byteArray, encryptionContext));
    }

    @Override
    public EncryptorResult<byte[], ?> decrypt(byte[] encryptedByteArray) {
        Assert.notNull(encryptedByteArray, "encryptedByteArray to decrypt must not be null");

        // Decryption takes no encryption context because the SDK reads it from the ciphertext
        // header. exec then logs it from the result.
        return exec("decrypt", () -> awsCrypto.decryptData(cmm, encryptedByteArray));
    }

}
