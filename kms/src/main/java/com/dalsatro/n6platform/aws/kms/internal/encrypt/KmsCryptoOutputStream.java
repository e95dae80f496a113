/*
 * Wraps an SDK CryptoOutputStream so that stream use is logged like the one-shot operations.
 * Writes, flushes and the close itself go through ioExec, which turns any throwable into an
 * AwsKmsException, logs it with the time elapsed since construction, and completes the data key
 * future with null. A successful close reads the crypto result, completes the future with the
 * first encrypted data key, and logs the request as a success. Callers must close the stream
 * before the future can yield a key.
 */
package com.dalsatro.n6platform.aws.kms.internal.encrypt;

import com.amazonaws.encryptionsdk.CryptoOutputStream;
import com.amazonaws.encryptionsdk.CryptoResult;
import com.google.common.util.concurrent.SettableFuture;
import com.dalsatro.n6platform.aws.kms.internal.AwsKmsRequestLogger;
import com.dalsatro.n6platform.aws.kms.internal.exception.AwsKmsException;
import com.dalsatro.n6platform.aws.kms.internal.exception.AwsKmsExceptionAnalyzer;
import com.dalsatro.n6platform.util.basic.RunnableWithThrowable;

import java.io.FilterOutputStream;
import java.util.concurrent.Future;

public class KmsCryptoOutputStream extends FilterOutputStream {

    private final CryptoOutputStream cryptoOutputStream;
    private final String operation;
    private final AwsKmsExceptionAnalyzer exceptionAnalyzer;
    private final AwsKmsRequestLogger requestLogger;

    /**
     * Timing starts when the wrapper is built, so a logged duration covers the whole life of the
     * stream, including idle time between writes.
     */
    private final long startTime = System.currentTimeMillis();
    /**
     * Completed exactly once per stream: with the key on a successful close, or with null on the
     * first failure.
     */
    private final SettableFuture<KmsEncryptedDataKey> encryptedDataKeyFuture = SettableFuture.create();

    public KmsCryptoOutputStream(CryptoOutputStream cryptoOutputStream, String operation, AwsKmsExceptionAnalyzer exceptionAnalyzer, AwsKmsRequestLogger requestLogger) {
        super(cryptoOutputStream);
        this.cryptoOutputStream = cryptoOutputStream;
        this.operation = operation;
        this.exceptionAnalyzer = exceptionAnalyzer;
        this.requestLogger = requestLogger;
    }

    @Override
    public void write(byte[] b, int off, int len) {
        // FilterOutputStream's array write loops over the bytes calling write(int), which this
        // class does not override, so each byte reaches the SDK stream one at a time.
        ioExec(() -> super.write(b, off, len));
    }

    @Override
    public void flush() {
        ioExec(super::flush);
    }

    @Override
    public void close() {
        // If close fails, ioExec has already logged the failure, set the future and rethrown, so
        // the steps below run only after a successful close.
        ioExec(super::close);

        final CryptoResult cryptoResult = cryptoOutputStream.getCryptoResult();

        // A SettableFuture accepts only the first set, so if an earlier write or flush failed, the
        // future keeps its null. extractKey yields an empty array when no key blob is present.
        encryptedDataKeyFuture.set(new KmsEncryptedDataKey(KmsEncryptor.extractKey(cryptoResult)));

        // Logged with a null exception, which the request log reports as success.
        requestLogger.log(operation,
                cryptoResult == null ? null : cryptoResult.getEncryptionContext(),
                System.currentTimeMillis() - startTime, null);

    }

    public Future<KmsEncryptedDataKey> getEncryptedDataKey() {
        return encryptedDataKeyFuture;
    }

    private void ioExec(RunnableWithThrowable runnable) {
        try {
            runnable.run();
        } catch (Throwable t) {

            final AwsKmsException exception = exceptionAnalyzer.analyze(operation, t);

            requestLogger.log(operation, null, System.currentTimeMillis() - startTime, exception);

            // Completing with null releases anyone waiting on getEncryptedDataKey after a failure,
            // instead of leaving them blocked.
            encryptedDataKeyFuture.set(null);

            // This must be unchecked, since the overridden methods declare no IOException.
            throw exception;
        }
    }

}
