/*
 * Builds the KMS-backed encryptors from a KmsConfig. The constructor resolves the configured
 * master key IDs, turning aliases into key ARNs through DescribeKey. It then builds a strict
 * multi-Region-key-aware master key provider, whose regional clients use the configured
 * credentials and optional endpoint, and wraps it in a materials manager that can cache. That one
 * materials manager, along with the analyzer and logger, is shared by every text, bytes and stream
 * encryptor handed out; each getter returns a new encryptor instance.
 */
package com.dalsatro.n6platform.aws.kms.internal.encrypt;

import com.amazonaws.encryptionsdk.CryptoMaterialsManager;
import com.amazonaws.encryptionsdk.DefaultCryptoMaterialsManager;
import com.amazonaws.encryptionsdk.caching.CachingCryptoMaterialsManager;
import com.amazonaws.encryptionsdk.caching.LocalCryptoMaterialsCache;
import com.amazonaws.encryptionsdk.kmssdkv2.AwsKmsMrkAwareMasterKey;
import com.amazonaws.encryptionsdk.kmssdkv2.AwsKmsMrkAwareMasterKeyProvider;
import com.dalsatro.n6platform.aws.kms.KmsConfig;
import com.dalsatro.n6platform.aws.kms.internal.AwsKmsRequestLogger;
import com.dalsatro.n6platform.aws.kms.internal.exception.AwsKmsExceptionAnalyzer;
import com.dalsatro.n6platform.server.core.crypto.BytesEncryptor;
import com.dalsatro.n6platform.server.core.crypto.BytesStreamEncryptor;
import com.dalsatro.n6platform.server.core.crypto.EncryptorProvider;
import com.dalsatro.n6platform.server.core.crypto.TextEncryptor;
import com.dalsatro.n6platform.util.basic.Assert;
import com.dalsatro.n6platform.util.basic.Conditions;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.kms.KmsClient;
import software.amazon.awssdk.services.kms.KmsClientBuilder;
import software.amazon.awssdk.services.kms.model.DescribeKeyRequest;

public class KmsEncryptorProvider implements EncryptorProvider {

    /**
     * Built once in the constructor. When caching is enabled, the cache inside it is shared by all
     * encryptors this provider returns.
     */
    private final CryptoMaterialsManager cmm;
    private final AwsKmsExceptionAnalyzer exceptionAnalyzer;
    private final AwsKmsRequestLogger requestLogger;
    private final KmsConfig kmsConfig;
    private final AwsKmsMrkAwareMasterKeyProvider masterKeyProvider;

    public KmsEncryptorProvider(final KmsConfig kmsConfig,
                                final AwsKmsExceptionAnalyzer exceptionAnalyzer,
                                final AwsKmsRequestLogger requestLogger) {
        this.kmsConfig = kmsConfig;
        // Checked before masterKeyProvider reads the config, so a null config fails here with a
        // clear message.
        Assert.notNull(kmsConfig, "kmsConfig must not be null");
        this.exceptionAnalyzer = exceptionAnalyzer;
        this.requestLogger = requestLogger;

        // Order matters: the materials manager needs the finished key provider, and building the
        // provider may already call KMS to resolve aliases.
        masterKeyProvider = masterKeyProvider(kmsConfig);
        cmm = newCryptoMaterialManager(masterKeyProvider, kmsConfig);
    }

    private CryptoMaterialsManager newCryptoMaterialManager(AwsKmsMrkAwareMasterKeyProvider keyProvider, KmsConfig kmsConfig) {
        final DefaultCryptoMaterialsManager cmm = new DefaultCryptoMaterialsManager(keyProvider);
        // Without caching, the default manager asks the key provider for new data key material for
        // each message.
        return kmsConfig.isKeyCacheEnabled() ? cached(kmsConfig, cmm) : cmm;
    }

    private AwsKmsMrkAwareMasterKeyProvider masterKeyProvider(KmsConfig kmsConfig) {

        final String defaultRegion = kmsConfig.getDefaultRegion(); //if kmsConfig is configured with alias
        // Each alias costs one DescribeKey call, so building the provider needs KMS access and
        // valid configured credentials.
        final List<String> masterKeyIds = resolveCmkIds(kmsConfig.getMasterKeyIds(), defaultRegion);

        // Any alias has already been resolved to a key ARN before this point, so the builder only
        // ever sees resolved IDs.
        AwsKmsMrkAwareMasterKeyProvider.Builder masterKeyProviderBuilder = AwsKmsMrkAwareMasterKeyProvider.builder();

        // A default Region is set only when one is configured; otherwise it is left unset on the
        // builder.
        Conditions.ifNotEmpty(defaultRegion, r -> masterKeyProviderBuilder.defaultRegion(Region.of(defaultRegion)));

        masterKeyProviderBuilder
                .customRegionalClientSupplier((region) -> {
                    KmsClientBuilder awskmsClientBuilder = KmsClient.builder()
                            .credentialsProvider(kmsConfig.getCredentialsProvider())
                            .region(region);

                    if (kmsConfig.getEndpointOverride() != null)
                        awskmsClientBuilder.endpointOverride(kmsConfig.getEndpointOverride());

                    return awskmsClientBuilder.build();
                });

        // buildStrict restricts the provider to exactly these IDs, which are key ARNs for aliases
        // and the configured value for everything else.
        return masterKeyProviderBuilder.buildStrict(masterKeyIds);

    }

    /**
     * The LinkedHashSet keeps the configured order and drops duplicates. Example: [alias/app, <ARN
     * that alias/app points to>] yields the same ARN twice, and the returned list holds it once.
     */
    private List<String> resolveCmkIds(List<String> cmkIdsList, String region) {
        final LinkedHashSet<String> resolvedCMKIds = new LinkedHashSet<>();
        for (String cmkId : cmkIdsList) {
            // Only IDs beginning with the literal prefix alias/ are looked up; ARNs, plain key IDs
            // and alias ARNs pass through unchanged.
            if (cmkId.startsWith("alias/")) {
                // This lookup client uses the same credentials provider and endpoint override as
                // the regional clients above.
                KmsClientBuilder kmsClientBuilder = KmsClient.builder()
                        .credentialsProvider(kmsConfig.getCredentialsProvider());
                if (kmsConfig.getEndpointOverride() != null)
                    kmsClientBuilder.endpointOverride(kmsConfig.getEndpointOverride());
                // region must not be null, since isEmpty is called on it directly. When it is
                // empty, the client falls back to the SDK's default Region lookup.
                if(!region.isEmpty())
                    kmsClientBuilder.region(Region.of(region));
                // try-with-resources closes this one-off client after a single lookup. A failing
                // DescribeKey is not caught here, so it aborts construction of the provider.
                try(KmsClient kmsClient = kmsClientBuilder.build()) {
                    DescribeKeyRequest req = DescribeKeyRequest.builder().keyId(cmkId).build();
                    // DescribeKey on an alias returns the target key's metadata, so this ARN is
                    // the key ARN rather than the alias ARN.
                    final String resolvedCMKId = kmsClient.describeKey(req).keyMetadata().arn();
                    resolvedCMKIds.add(resolvedCMKId);
                }
            } else
                resolvedCMKIds.add(cmkId);
        }
        return new ArrayList<>(resolvedCMKIds);
    }

    /**
     * Resolves the IDs again on every call, so each call repeats the DescribeKey requests for
     * aliases before mapping each ID to its master key.
     */
    public List<AwsKmsMrkAwareMasterKey> getKmsMasterKey() {
        return resolveCmkIds(kmsConfig.getMasterKeyIds(), kmsConfig.getDefaultRegion()).stream().map(masterKeyProvider::getMasterKey).collect(Collectors.toList());
    }

    /**
     * Uses a local in-memory cache whose capacity comes from keyCacheSize, backed by the default
     * manager passed in.
     */
    private CachingCryptoMaterialsManager cached(KmsConfig kmsConfig, CryptoMaterialsManager cmm) {

        final CachingCryptoMaterialsManager.Builder builder = CachingCryptoMaterialsManager.newBuilder()
                .withBackingMaterialsManager(cmm)
                .withCache(new LocalCryptoMaterialsCache(kmsConfig.getKeyCacheSize()));

        // Each limit is set only when its configured value is positive; zero or a negative value
        // skips that builder call.
        if (kmsConfig.getMessageUseLimit() > 0) {
            builder.withMessageUseLimit(kmsConfig.getMessageUseLimit());
        }

        if (kmsConfig.getKeyCacheMaxAgeMs() > 0) {
            builder.withMaxAge(kmsConfig.getKeyCacheMaxAgeMs(), TimeUnit.MILLISECONDS);
        }

        return builder.build();
    }

    /**
     * Each getter returns a new encryptor over the same shared materials manager, and each one
     * carries its own AwsCrypto instance.
     */
    @Override
    public TextEncryptor getTextEncryptor() {
        return new KmsTextEncryptor(cmm, exceptionAnalyzer, requestLogger);
    }

    @Override
    public BytesEncryptor getBytesEncryptor() {
        return new KmsBytesEncryptor(cmm, exceptionAnalyzer, requestLogger);
    }

    @Override
    public BytesStreamEncryptor getStreamEncryptor() {
        return new KmsInputStreamEncryptor(cmm, exceptionAnalyzer, requestLogger);
    }

}
