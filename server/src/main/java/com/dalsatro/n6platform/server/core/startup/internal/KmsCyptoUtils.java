package com.dalsatro.n6platform.server.core.startup.internal;

import com.amazonaws.encryptionsdk.AwsCrypto;
import com.amazonaws.encryptionsdk.CommitmentPolicy;
import com.amazonaws.encryptionsdk.kmssdkv2.AwsKmsMrkAwareMasterKeyProvider;
import com.dalsatro.n6platform.server.core.config.types.EncryptedStringConfig;
import com.dalsatro.n6platform.util.basic.StringUtils;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.kms.KmsClient;

/**
 * Decrypts values that were encrypted with the AWS Encryption SDK under a KMS customer master key,
 * before the server and its KMS module run (launcher log-in, certificates). The KMS client follows
 * the SDK's own settings, endpoint override included.
 */
public class KmsCyptoUtils {

    /**
     * Decryption accepts messages with or without key commitment.
     */
    private final AwsCrypto awsCrypto = AwsCrypto.builder()
            .withCommitmentPolicy(CommitmentPolicy.ForbidEncryptAllowDecrypt)
            .build();

    private final String cmkId;
    private final String accessKey;
    private final String secretKey;
    private final String region;

    /**
     * Built on the first decryption, so nothing is checked or contacted for plain values.
     */
    private AwsKmsMrkAwareMasterKeyProvider masterKeyProvider;

    public KmsCyptoUtils(String cmkId, String accessKey, String secretKey, String region) {
        this.cmkId = cmkId;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.region = region;
    }

    /**
     * The rule of EncryptedStringConfig: blank text, text of 60 characters or fewer, or text that
     * is not Base64 is not cipher text.
     */
    public static boolean notCipherText(String text) {
        return EncryptedStringConfig.notCipherText(text);
    }

    /**
     * Decrypts Base64 cipher text as made by encryptString.
     */
    public String decrypt(String encryptedText) {
        return awsCrypto.decryptString(masterKeyProvider(), encryptedText).getResult();
    }

    /**
     * Decrypts an Encryption SDK message. Bytes that are no such message, e.g. a PEM or DER private
     * key given in plain, are returned as they are.
     */
    public byte[] decrypt(byte[] encrypted) {
        // A message starts with its format version, 1 or 2.
        if (encrypted.length == 0 || (encrypted[0] != 1 && encrypted[0] != 2)) {
            return encrypted;
        }
        return awsCrypto.decryptData(masterKeyProvider(), encrypted).getResult();
    }

    private synchronized AwsKmsMrkAwareMasterKeyProvider masterKeyProvider() {
        if (masterKeyProvider == null) {
            // Static credentials only when both keys are given, else the SDK's default chain.
            AwsCredentialsProvider credentials = StringUtils.isBlank(accessKey) || StringUtils.isBlank(secretKey)
                    ? DefaultCredentialsProvider.create()
                    : StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKey, secretKey));
            AwsKmsMrkAwareMasterKeyProvider.Builder builder = AwsKmsMrkAwareMasterKeyProvider.builder()
                    .builderSupplier(() -> KmsClient.builder().credentialsProvider(credentials));
            if (StringUtils.isNotBlank(region)) {
                builder.defaultRegion(Region.of(region));
            }
            masterKeyProvider = builder.buildStrict(cmkId);
        }
        return masterKeyProvider;
    }
}
