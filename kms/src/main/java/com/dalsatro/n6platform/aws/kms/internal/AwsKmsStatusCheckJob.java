/*
 * Periodically probes KMS by encrypting a fixed test string with the current encryptor. Any
 * failure goes through AwsKmsRequestLogger, which updates the dependency's health state and error
 * log. The constructor schedules the job with a one-minute first delay, a configurable period and
 * an enable flag. The probe runs only when the current provider is a KmsEncryptorProvider. The job
 * returns an OK result every time, so the outcome is visible only through the logger.
 */
package com.dalsatro.n6platform.aws.kms.internal;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.aws.kms.AwsKmsFunctionalArea;
import com.dalsatro.n6platform.aws.kms.internal.encrypt.KmsEncryptorProvider;
import com.dalsatro.n6platform.aws.kms.internal.exception.AwsKmsException;
import com.dalsatro.n6platform.aws.kms.internal.exception.AwsKmsExceptionAnalyzer;
import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.crypto.EncryptorProvider;
import com.dalsatro.n6platform.server.core.incidents.FunctionalArea;
import com.dalsatro.n6platform.server.system.jobs.Job;
import com.dalsatro.n6platform.server.system.jobs.JobResult;
import com.dalsatro.n6platform.server.system.jobs.JobScheduler;
import com.dalsatro.n6platform.server.system.jobs.OkResult;

import java.util.Collections;

@Singleton
public class AwsKmsStatusCheckJob implements Job
{
    private final AwsKmsExceptionAnalyzer exceptionAnalyzer;
    private final AwsKmsRequestLogger requestLogger;
    /**
     * A Provider instead of an instance, so each run asks for the encryptor provider anew rather
     * than keeping the one that existed at construction.
     */
    private final Provider<EncryptorProvider> encryptorProviderProvider;

    @Inject
    public AwsKmsStatusCheckJob(final JobScheduler jobScheduler,
                                final AwsKmsExceptionAnalyzer exceptionAnalyzer,
                                final AwsKmsRequestLogger requestLogger,
                                final Provider<EncryptorProvider> encryptorProviderProvider,
                                @ModuleProperty("AwsKms.statusCheck.period")
                                final DurationConfig period,
                                @ModuleProperty("AwsKms.statusCheck.enabled")
                                final BooleanConfig enabled)
    {
        this.exceptionAnalyzer = exceptionAnalyzer;
        this.requestLogger = requestLogger;
        this.encryptorProviderProvider = encryptorProviderProvider;

        // first run is delayed by one minute
        jobScheduler.scheduleAtFixedRate(this,
                60_000L,
                period,
                null,
                enabled);
    }

    @Override
    public String getName()
    {
        return "Check AwsKms status";
    }

    @Override
    public JobResult run()
    {
        final EncryptorProvider encryptorProvider = encryptorProviderProvider.get();
        // With any other provider type the probe is skipped: nothing is logged and the health
        // state is left alone.
        if (encryptorProvider instanceof KmsEncryptorProvider)
        {
            final KmsEncryptorProvider kmsEncryptorProvider = (KmsEncryptorProvider) encryptorProvider;
            final long startTime = System.currentTimeMillis();
            try
            {
                // The ciphertext is discarded; only whether encrypt throws matters. A successful
                // probe logs nothing, so it neither counts a message nor raises okay.
                kmsEncryptorProvider.getTextEncryptor().encrypt("test", Collections.emptyMap());
            } catch (Throwable t)
            {
                // Throwable is caught so that errors, not only exceptions, stay inside the job;
                // the analyzer wraps the failure in an AwsKmsException whose category decides
                // which concern the logger raises.
                final AwsKmsException awsKmsException = exceptionAnalyzer.analyze("checkStatus", t);
                // Elapsed time runs from just before the encrypt call. For example, a start at
                // 1000 ms and a failure caught at 1250 ms logs 250.
                requestLogger.log("checkStatus", Collections.emptyMap(), System.currentTimeMillis() - startTime,
                        awsKmsException);
            }
        }

        // OK is returned even after a failed probe; the failure is reported only through the
        // request logger.
        return OkResult.INSTANCE;
    }

    @Override
    public FunctionalArea getFunctionalArea()
    {
        return AwsKmsFunctionalArea.INSTANCE;
    }
}
