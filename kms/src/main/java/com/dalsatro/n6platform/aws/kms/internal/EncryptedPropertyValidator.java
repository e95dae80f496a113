/*
 * Registers with the lifecycle manager, ordered to start after the dependency check register. When
 * start runs, every module property whose value is an encrypted string is decrypted once. The
 * decrypted values are ignored; only the attempt counts.
 */
package com.dalsatro.n6platform.aws.kms.internal;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.config.internal.ModuleConfiguration;
import com.dalsatro.n6platform.server.core.config.internal.ModulePropertyImpl;
import com.dalsatro.n6platform.server.core.config.types.Config;
import com.dalsatro.n6platform.server.core.config.types.EncryptedStringConfig;
import com.dalsatro.n6platform.server.core.crypto.StaticEncryptorProvider;
import com.dalsatro.n6platform.server.core.lifecycle.LifeCycleComponent;
import com.dalsatro.n6platform.server.core.lifecycle.LifeCycleDependencies;
import com.dalsatro.n6platform.server.core.lifecycle.LifeCycleManager;
import com.dalsatro.n6platform.server.webconsole.checks.internal.checks.DependencyCheckRegister;

import java.util.List;
import java.util.Map;

/**
 * Validates the encrypted properties so invalid properties can be detected
 * during the component start process.
 */
@Singleton
public class EncryptedPropertyValidator implements LifeCycleComponent
{
    private final ModuleConfiguration moduleConfiguration;

    @Inject
    public EncryptedPropertyValidator(final LifeCycleManager lifeCycleManager,
                                      final ModuleConfiguration moduleConfiguration,
                                      final StaticEncryptorProvider staticEncryptorProvider,
                                      final DependencyCheckRegister dependencyCheckRegister)
    {
        this.moduleConfiguration = moduleConfiguration;
        // Registration makes start() run during the lifecycle start, so a bad encrypted value
        // surfaces there rather than at first use; after the dependency checks exist, so
        // check_awskms_errors counts it.
        lifeCycleManager.register(this, new LifeCycleDependencies.Builder()
                .startupAfters(List.of(dependencyCheckRegister)).build());
    }

    @Override
    public void start()
    {
        final Map<String,ModulePropertyImpl> allProperties = moduleConfiguration.getAllProperties();
        // An empty property map means nothing is checked; properties of any other config type are
        // passed over.
        for (Map.Entry<String, ModulePropertyImpl> entry : allProperties.entrySet())
        {
            final Config configValue = entry.getValue().getConfigValue();

            if (configValue instanceof EncryptedStringConfig)
            {
                ((EncryptedStringConfig)configValue).decryptValue();
            }
        }
    }

    @Override
    public void shutdown() throws Exception
    {

    }
}
