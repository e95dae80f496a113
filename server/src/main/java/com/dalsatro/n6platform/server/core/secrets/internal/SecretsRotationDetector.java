/*
 * Runs as a scheduled job that watches for rotation of the secrets behind SecretsCredentialConfig
 * properties. Each run compares the time with nextExpectedRotation and does nothing until that
 * instant has passed. It then describes each secret that is named and has rotation enabled, and
 * passes the name back into the config of any secret rotated since this detector started. Finally
 * it moves nextExpectedRotation to the earliest upcoming rotation, or to now plus the default
 * check interval when no date is known.
 */
package com.dalsatro.n6platform.server.core.secrets.internal;

import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.internal.ModuleConfiguration;
import com.dalsatro.n6platform.server.core.config.internal.ModulePropertyImpl;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.Config;
import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.config.types.SecretsCredentialConfig;
import com.dalsatro.n6platform.server.core.incidents.FunctionalArea;
import com.dalsatro.n6platform.server.core.secrets.SecretsManager;
import com.dalsatro.n6platform.server.system.jobs.Job;
import com.dalsatro.n6platform.server.system.jobs.JobResult;
import com.dalsatro.n6platform.server.system.jobs.JobResults;
import com.dalsatro.n6platform.server.system.jobs.JobScheduler;
import com.dalsatro.n6platform.util.basic.Compares;
import com.dalsatro.n6platform.util.basic.StringUtils;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.Instant;

import software.amazon.awssdk.services.secretsmanager.model.DescribeSecretResponse;

@Singleton
public class SecretsRotationDetector implements Job {

    static final FunctionalArea functionalArea = new FunctionalArea("AwsSecretsManager",
            "/server/images/secretsmanager.png",
            "Aws Secrets Manager");

    private final ModuleConfiguration moduleConfiguration;
    private final SecretsManager secretsManager;
    private final DurationConfig defaultCheckInterval;
    /**
     * Only a lastRotatedDate later than this instant counts as a change, so rotations before
     * startup are not replayed.
     */
    private final Instant startedOn = Instant.now();

    /**
     * Instant.MIN until the first completed scan replaces it, so the first run scans.
     */
    private Instant nextExpectedRotation = Instant.MIN;

    @Inject
    public SecretsRotationDetector(JobScheduler jobScheduler,
                                   ModuleConfiguration moduleConfiguration,
            SecretsManager secretsManager,
            @ModuleProperty("Server.secrets.manager.aws.rotationDetector.runInterval")
                           DurationConfig runInterval,
            @ModuleProperty("Server.secrets.manager.aws.rotationDetector.enabled")
                           BooleanConfig enabled,
            @ModuleProperty("Server.secrets.manager.aws.rotationDetector.defaultCheckInterval")
                           DurationConfig defaultCheckInterval) {
        this.moduleConfiguration = moduleConfiguration;
        this.secretsManager = secretsManager;
        this.defaultCheckInterval = defaultCheckInterval;
        // The initial delay equals the run interval, so the first run comes one full interval
        // after scheduling.
        jobScheduler.scheduleAtFixedRate(this, runInterval.getMilliseconds(), runInterval, null, enabled);
    }

  @Override
  public String getName() {
    return SecretsRotationDetector.class.getSimpleName();
    }

    @Override
    public JobResult run() throws InterruptedException {
        // Any exception from a scan, including the IllegalStateException from a failed
        // describeSecret, becomes a failure result instead of escaping the job.
        try {
            detectRotation();
            return JobResults.success();
        } catch (Exception e) {
            return JobResults.failure(e);
        }
    }

    private void detectRotation() {
      // Scans once the expected rotation is due; the runs before it do nothing.
      if (!nextExpectedRotation.isAfter(Instant.now())) {
        // Instant.MAX stays in place when no rotation-enabled secret reports a next rotation date.
        Instant nextNearestExpectedRotation = Instant.MAX;
        // A describeSecret failure aborts the whole scan before nextExpectedRotation is updated,
        // so the next run scans everything again.
        for (ModulePropertyImpl entry : moduleConfiguration.getAllProperties().values()) {
          Config configValue = entry.getConfigValue();
          // A property with no secret name is left out, as its config does without the secrets manager.
          if (configValue instanceof SecretsCredentialConfig secretsStringConfig
              && !StringUtils.isBlank(secretsStringConfig.getSecretName())) {
            String secretName = secretsStringConfig.getSecretName();
            DescribeSecretResponse describeSecretResponse = secretsManager.describeSecret(secretName);
            // When rotation is not enabled, the secret's dates neither trigger a refresh nor
            // affect when the next scan happens.
            if (describeSecretResponse.rotationEnabled()) {
              Instant lastRotatedDate = describeSecretResponse.lastRotatedDate();
              // The comparison is against startedOn, not the previous scan, so a secret rotated
              // after startup gets set on every later scan.
              boolean changed = lastRotatedDate != null && lastRotatedDate.isAfter(startedOn);
              if (changed) {
                secretsStringConfig.set(secretName);
              }
              Instant nextRotatedDate = describeSecretResponse.nextRotationDate();
              if (nextRotatedDate != null) {
                // Keeps the earliest date; secrets due in 2 and 5 hours give 2 hours, so runs
                // before then skip the scan.
                nextNearestExpectedRotation = Compares.minOf(nextNearestExpectedRotation, nextRotatedDate);
              }
            }
          }
        }
        // With no known date and a one-hour default interval, the next scan happens on the first
        // run at least an hour from now.
        nextExpectedRotation = nextNearestExpectedRotation == Instant.MAX?Instant.now().plus(defaultCheckInterval.toDuration()):nextNearestExpectedRotation;
      }
    }

    public Instant nextExpectedRotation() {
        return nextExpectedRotation;
    }

    @Override
    public FunctionalArea getFunctionalArea() {
        return functionalArea;
    }
}
