/*
 * Builds the EncryptorProvider from the AwsKms module properties. With no master key IDs it falls
 * back to the no-op encryptor. Otherwise it chooses static or default AWS credentials, assembles a
 * KmsConfig from the remaining properties, and hands it to EncryptorProviderFactory. Every get()
 * runs create() again, so each caller gets a provider built from the property values current at
 * that moment.
 */
package com.dalsatro.n6platform.aws.kms.internal;

import com.google.common.base.Splitter;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.aws.kms.EncryptorProviderFactory;
import com.dalsatro.n6platform.aws.kms.KmsConfig;
import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.Config;
import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.config.types.IntegerConfig;
import com.dalsatro.n6platform.server.core.config.types.StringConfig;
import com.dalsatro.n6platform.server.core.crypto.EncryptorProvider;
import com.dalsatro.n6platform.server.core.crypto.NOPEncryptor;
import com.dalsatro.n6platform.util.basic.StringUtils;

import lombok.extern.slf4j.Slf4j;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;

@Slf4j
@Singleton
public class EncryptorProviderProvider implements Provider<EncryptorProvider>
{
    private final EncryptorProviderFactory encryptorProviderFactory;
    /**
     * Config holders are kept instead of their values, so each create() reads the current settings
     * rather than those present at injection.
     */
    private final StringConfig accessKey;
    private final StringConfig secretKey;
    private final StringConfig masterKeyIds;
    private final StringConfig region;
    private final BooleanConfig keyCacheEnabled;
    private final IntegerConfig messageUseLimit;
    private final IntegerConfig keyCacheSize;
    private final DurationConfig keyCacheMaxAgeMs;
    private final BooleanConfig tcpKeepAlive;
    private final DurationConfig socketTimeout;
    private final DurationConfig requestTimeout;

    @Inject
    EncryptorProviderProvider(final EncryptorProviderFactory encryptorProviderFactory,
                              @ModuleProperty("AwsKms.masterKeyIds")
                                 final StringConfig masterKeyIds,
                              @ModuleProperty("AwsKms.defaultRegion")
                                 final StringConfig region,
                              @ModuleProperty("AwsKms.accessKey")
                                 final StringConfig accessKey,
                              @ModuleProperty("AwsKms.secretKey")
                                 final StringConfig secretKey,
                              @ModuleProperty("AwsKms.keyCacheEnabled")
                                 final BooleanConfig keyCacheEnabled,
                              @ModuleProperty("AwsKms.messageUseLimit")
                                 final IntegerConfig messageUseLimit,
                              @ModuleProperty("AwsKms.keyCacheSize")
                                 final IntegerConfig keyCacheSize,
                              @ModuleProperty("AwsKms.keyCacheMaxAgeMs")
                                 final DurationConfig keyCacheMaxAgeMs,
                              @ModuleProperty("AwsKms.tcpKeepAlive")
                                 final BooleanConfig tcpKeepAlive,
                              @ModuleProperty("AwsKms.socketTimeout")
                                 final DurationConfig socketTimeout,
                              @ModuleProperty("AwsKms.requestTimeout")
                                 final DurationConfig requestTimeout)
    {
        this.encryptorProviderFactory = encryptorProviderFactory;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.masterKeyIds = masterKeyIds;
        this.region = region;
        this.keyCacheEnabled = keyCacheEnabled;
        this.messageUseLimit = messageUseLimit;
        this.keyCacheSize = keyCacheSize;
        this.keyCacheMaxAgeMs = keyCacheMaxAgeMs;
        this.tcpKeepAlive = tcpKeepAlive;
        this.socketTimeout = socketTimeout;
        this.requestTimeout = requestTimeout;
    }

    private <T extends Config> T wrapListener(T config)
    {
        config.addListener(this::create);
        return config;
    }

    private EncryptorProvider create()
    {
        // A blank master key list means KMS is treated as unconfigured. Each call logs a warning
        // and returns NOPEncryptor, so no credentials or KmsConfig are built.
        if(StringUtils.isBlank(masterKeyIds.get()))
        {
            log.warn("masterKeyIds is not provided, using default Encryptor");
            return NOPEncryptor.INSTANCE;
        }
        final AwsCredentialsProvider credentialsProvider;
        // Static credentials need both keys. If either is blank, for example accessKey set but
        // secretKey empty, the AWS SDK default credentials provider chain is used instead.
        if (StringUtils.isBlank(accessKey.get()) || StringUtils.isBlank(secretKey.get()))
        {
            credentialsProvider = DefaultCredentialsProvider.create();
        }
        else
        {
            credentialsProvider = StaticCredentialsProvider.create(
                    AwsBasicCredentials.create(accessKey.get(), secretKey.get()));
        }

        KmsConfig kmsConfig = KmsConfig.config()
                .credentialsProvider(credentialsProvider)
                .masterKeyIds(Splitter.on(',').omitEmptyStrings().trimResults().splitToList(masterKeyIds.get()))
                .defaultRegion(region.get())
                .keyCacheEnabled(keyCacheEnabled.get())
                .messageUseLimit(messageUseLimit.get())
                .keyCacheSize(keyCacheSize.get())
                .keyCacheMaxAgeMs(keyCacheMaxAgeMs.getMilliseconds())
                .tcpKeepAlive(tcpKeepAlive.get())
                .socketTimeout((int) socketTimeout.getMilliseconds())
                .requestTimeout((int) requestTimeout.getMilliseconds())
                .build();
        return encryptorProviderFactory.newEncryptorProvider(kmsConfig);
    }

    @Override
    public EncryptorProvider get()
    {
        // Nothing is cached: each call rebuilds the credentials provider and KmsConfig and asks
        // the factory for a new provider, so a changed property takes effect for the next caller
        // of get().
        return create();
    }
}
