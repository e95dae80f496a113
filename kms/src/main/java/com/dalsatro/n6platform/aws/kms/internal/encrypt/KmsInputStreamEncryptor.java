/*
 * Encrypts and decrypts streams through the AWS Encryption SDK in two styles. The input-stream
 * methods build the SDK's reading stream and run its getCryptoResult inside exec, whose result
 * holds the stream itself with the data key from its header, logged once. The output-stream
 * methods return a KmsCryptoOutputStream that logs, and exposes its key, only when it is closed,
 * so they pair it with a placeholder key that cannot be read.
 */
package com.dalsatro.n6platform.aws.kms.internal.encrypt;

import com.amazonaws.encryptionsdk.CryptoInputStream;
import com.amazonaws.encryptionsdk.CryptoMaterialsManager;
import com.amazonaws.encryptionsdk.CryptoOutputStream;
import com.dalsatro.n6platform.aws.kms.internal.AwsKmsRequestLogger;
import com.dalsatro.n6platform.aws.kms.internal.exception.AwsKmsExceptionAnalyzer;
import com.dalsatro.n6platform.server.core.crypto.BytesStreamEncryptor;
import com.dalsatro.n6platform.server.core.crypto.EncryptorResult;
import com.dalsatro.n6platform.util.basic.Assert;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class KmsInputStreamEncryptor extends KmsEncryptor implements BytesStreamEncryptor {

    KmsInputStreamEncryptor(CryptoMaterialsManager cmm,
                            AwsKmsExceptionAnalyzer exceptionAnalyzer,
                            AwsKmsRequestLogger requestLogger) {
        super(cmm, exceptionAnalyzer, requestLogger);
    }

    @Override
    public EncryptorResult<CryptoInputStream<?>, KmsEncryptedDataKey> encrypt(InputStream inputStream, Map<String, String> encryptionContext) {

        Assert.notNull(inputStream, "inputStream to encrypt must not be null");

        // The SDK stream is created when this method reference is evaluated, before exec starts.
        // exec then times and guards only getCryptoResult, which needs the message header.
        return exec("encrypt",
                awsCrypto.createEncryptingStream(cmm, inputStream, encryptionContext)::getCryptoResult);
    }

    @Override
    public EncryptorResult<CryptoInputStream<?>, KmsEncryptedDataKey> decrypt(InputStream encryptedInputStream) {

        Assert.notNull(encryptedInputStream, "encryptedInputStream to decrypt must not be null");

        // The encryption context comes from the header parsed out of the input, and exec logs it
        // from the result.
        return exec("decrypt",
                awsCrypto.createDecryptingStream(cmm, encryptedInputStream)::getCryptoResult);
    }

    @Override
    public EncryptorResult<KmsCryptoOutputStream, KmsEncryptedDataKey> encrypt(OutputStream outputStream, Map<String, String> encryptionContext) {

        Assert.notNull(outputStream, "outputStream to encrypt must not be null");

        // Output streams bypass exec: KmsCryptoOutputStream analyzes and logs failures itself on
        // write, flush or close, and logs success on close.
        return cryptoOutStream("encrypt", awsCrypto.createEncryptingStream(cmm, outputStream, encryptionContext));

    }

    @Override
    public EncryptorResult<KmsCryptoOutputStream, KmsEncryptedDataKey> decrypt(OutputStream encryptedOutStream) {

        Assert.notNull(encryptedOutStream, "encryptedOutStream to decrypt must not be null");

        // The caller writes ciphertext into the returned stream, and the plaintext is written to
        // the stream passed in here.
        return cryptoOutStream("decrypt", awsCrypto.createDecryptingStream(cmm, encryptedOutStream));

    }

    private EncryptorResult<KmsCryptoOutputStream, KmsEncryptedDataKey> cryptoOutStream(String operation,
                                                                                        CryptoOutputStream<?> cryptoOutputStream) {
        // The wrapper's timer starts here, so the logged duration spans every write up to close.
        final KmsCryptoOutputStream kmsCryptoOutputStream = new KmsCryptoOutputStream(cryptoOutputStream, operation,
                exceptionAnalyzer, requestLogger);

        // the data key is only known once the stream is closed, so it is exposed through the stream itself
        return new EncryptorResult<>(kmsCryptoOutputStream, new KmsEncryptedDataKey(null) {

            @Override
            public byte[] value() {
                // Any attempt to read the key from this result throws. The key is instead
                // available from the stream's getEncryptedDataKey future after close.
                throw new UnsupportedOperationException("Unsupported method instead use KmsCryptoOutputStream#getCryptoResult()");
            }

        });
    }


}
