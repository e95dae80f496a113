/*
 * Serves as the base for the KMS encryptors, holding an AwsCrypto instance plus the shared
 * materials manager, exception analyzer and request logger. exec runs one SDK call, pairs its
 * result with the encrypted data key, and logs every attempt. extractKey pulls the first encrypted
 * data key from a result's headers, and KmsCryptoOutputStream also calls it on close.
 */
package com.dalsatro.n6platform.aws.kms.internal.encrypt;

import com.amazonaws.encryptionsdk.AwsCrypto;
import com.amazonaws.encryptionsdk.CommitmentPolicy;
import com.amazonaws.encryptionsdk.CryptoMaterialsManager;
import com.amazonaws.encryptionsdk.CryptoResult;
import com.amazonaws.encryptionsdk.model.CiphertextHeaders;
import com.amazonaws.encryptionsdk.model.KeyBlob;
import com.dalsatro.n6platform.aws.kms.internal.AwsKmsRequestLogger;
import com.dalsatro.n6platform.aws.kms.internal.exception.AwsKmsException;
import com.dalsatro.n6platform.aws.kms.internal.exception.AwsKmsExceptionAnalyzer;
import com.dalsatro.n6platform.server.core.crypto.EncryptorResult;
import com.dalsatro.n6platform.util.basic.ComputableWithThrowable;
import com.dalsatro.n6platform.util.basic.Guards;

import java.util.Optional;

class KmsEncryptor {

    /**
     * Each encryptor instance builds its own AwsCrypto. ForbidEncryptAllowDecrypt writes messages
     * without key commitment but still accepts committed messages on decrypt.
     */
    final AwsCrypto awsCrypto = AwsCrypto.builder()
            .withCommitmentPolicy(CommitmentPolicy.ForbidEncryptAllowDecrypt)
            .build();

    final CryptoMaterialsManager cmm;
    final AwsKmsExceptionAnalyzer exceptionAnalyzer;
    final AwsKmsRequestLogger requestLogger;

    KmsEncryptor(CryptoMaterialsManager cmm,
                 AwsKmsExceptionAnalyzer exceptionAnalyzer,
                 AwsKmsRequestLogger requestLogger) {
        this.cmm = cmm;
        this.exceptionAnalyzer = exceptionAnalyzer;
        this.requestLogger = requestLogger;
    }

    <T> EncryptorResult<T, KmsEncryptedDataKey> exec(String operation, ComputableWithThrowable<CryptoResult<?, ?>> computable) {

        // The start time is taken before the computable runs, so SDK and KMS latency are both
        // included in the logged duration.
        long startTime = System.currentTimeMillis();
        AwsKmsException exception = null;
        CryptoResult<T, ?> result = null;

        try {

            // This is an unchecked cast: the caller must pass a computable whose result payload
            // really is T.
            result = (CryptoResult<T, ?>) computable.compute();
            return new EncryptorResult<>(result.getResult(), new KmsEncryptedDataKey(extractKey(result)));

        } catch (Throwable t) {

            exception = exceptionAnalyzer.analyze(operation, t);

            // The finally block still runs after this throw, so a failure is logged with the
            // analyzed exception. If compute itself threw, result is still null and the log gets a
            // null encryption context.
            throw exception;

        } finally {

            // Runs on both the success and failure paths, so each exec call writes one log entry.
            requestLogger.log(operation, result == null ? null : result.getEncryptionContext(),
                    System.currentTimeMillis() - startTime, exception);

        }

    }

    /**
     * Returns an empty array, never null, when the result, its headers or its blob list is
     * missing, or when the list is empty. Example: a message encrypted under two master keys
     * carries two key blobs, and only the first one's bytes are returned.
     */
    static byte[] extractKey(CryptoResult<?, ?> result) {
        return Optional.ofNullable(result)
                .map(CryptoResult::getHeaders)
                .map(CiphertextHeaders::getEncryptedKeyBlobs).filter(Guards::notEmpty)
                .map(kb -> kb.get(0))
                .map(KeyBlob::getEncryptedDataKey)
                .orElse(new byte[]{});
    }

}
