/*
 * Periodically reports monitor check results to the cloud agent. The constructor reads the
 * deployment metadata and container id once and registers the instance with the lifecycle manager.
 * start() hands the scheduler a job that runs reportMonitorChecks at a fixed rate. Each run
 * collects the last result of every enabled, unacknowledged check, stamps it with the cached
 * metadata, and sends the batch in one call. A failing run is recorded as a CloudErrorEvent and
 * returned as a JobFailure, so the exception does not reach the scheduler.
 */
package com.dalsatro.n6platform.cloud.monitoring;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.cloud.CloudModuleFunctionalArea;
import com.dalsatro.n6platform.cloud.agent.CloudAgentClient;
import com.dalsatro.n6platform.cloud.agent.check.CloudErrorEvent;
import com.dalsatro.n6platform.cloud.agent.check.CloudEventTracker;
import com.dalsatro.n6platform.cloud.meta.MetaData;
import com.dalsatro.n6platform.cloud.meta.MetaDataProvider;
import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.incidents.FunctionalArea;
import com.dalsatro.n6platform.server.core.lifecycle.LifeCycleComponent;
import com.dalsatro.n6platform.server.core.lifecycle.LifeCycleManager;
import com.dalsatro.n6platform.server.system.jobs.Job;
import com.dalsatro.n6platform.server.system.jobs.JobResult;
import com.dalsatro.n6platform.server.system.jobs.JobScheduler;
import com.dalsatro.n6platform.server.system.jobs.OkResult;
import com.dalsatro.n6platform.server.system.jobs.internal.JobFailure;
import com.dalsatro.n6platform.server.webconsole.checks.CheckResult;
import com.dalsatro.n6platform.server.webconsole.checks.MonitorCheckRegistry;
import com.dalsatro.n6platform.server.webconsole.checks.internal.ManagedMonitorCheck;

import java.util.Collection;
import java.util.HashSet;

/**
 * A Guice singleton, so the constructor and its lifecycle registration run once per injector.
 */
@Singleton
public class CloudMonitoringManagerImpl implements CloudMonitoringManager, LifeCycleComponent {

    /**
     * Only passed to the scheduler together with the job; this class never reads it directly.
     */
    private final BooleanConfig useCloudAgent;

    /**
     * Passed as the job's period; the first run has no initial delay.
     */
    private final DurationConfig monitorCheckReportInterval;

    /**
     * This field and the four metadata strings below are read once at construction and copied into
     * every CheckStatus. Later changes to the metadata are not reflected.
     */
    private final String deploymentId;

    private final String containerId;

    private final String deploymentName;

    private final String environment;

    private final String datacenter;

    private final MonitorCheckRegistry monitorCheckRegistry;

    private final CloudAgentClient cloudAgentClient;

    private final JobScheduler jobScheduler;

    private final CloudEventTracker cloudEventTracker;

    private Boolean started;


    /**
     * Registration is the last step, so every field is already assigned when the lifecycle manager
     * gets a reference to this instance.
     */
    @Inject
    public CloudMonitoringManagerImpl(@ModuleProperty("Cloud.useCloudAgent") BooleanConfig useCloudAgent,
                                      @ModuleProperty("Cloud.monitorCheckReportInterval") DurationConfig monitorCheckReportInterval,
                                      ContainerIdProvider containerIdProvider,
                                      MetaDataProvider metaDataProvider,
                                      MonitorCheckRegistry monitorCheckRegistry,
                                      CloudAgentClient cloudAgentClient,
                                      JobScheduler jobScheduler,
                                      CloudEventTracker cloudEventTracker,
                                      LifeCycleManager lifeCycleManager) {

        this.useCloudAgent = useCloudAgent;
        this.monitorCheckReportInterval = monitorCheckReportInterval;
        this.deploymentId = metaDataProvider.getMetaData(MetaData.DEPLOYMENT_ID);
        this.containerId = containerIdProvider.getContainerId();
        this.deploymentName = metaDataProvider.getMetaData(MetaData.DEPLOYMENT_NAME);
        this.environment = metaDataProvider.getMetaData(MetaData.DEPLOYMENT_ENV);
        this.datacenter = metaDataProvider.getMetaData(MetaData.DEPLOYMENT_DATACENTER);
        this.started = false;
        this.monitorCheckRegistry = monitorCheckRegistry;
        this.cloudAgentClient = cloudAgentClient;
        this.jobScheduler = jobScheduler;
        this.cloudEventTracker = cloudEventTracker;
        lifeCycleManager.register(this);
    }

    /**
     * Run through the lifecycle manager, which receives this component in the constructor.
     */
    @Override
    public void start() {
        this.jobScheduler.scheduleAtFixedRate(new Job() {

            @Override
            public String getName() {
                return "Cloud monitoring manager job.";
            }

            @Override
            public JobResult run() {
                // Only Exception is caught, so an Error still propagates to the scheduler.
                try {
                    reportMonitorChecks();
                } catch (Exception t) {
                    cloudEventTracker.trackEvent(new CloudErrorEvent("Cloud monitoring job failure.",  "Cloud monitoring job failure", t, null));
                    return new JobFailure(t);
                }
                // Also returned when no check qualified and nothing was sent.
                return OkResult.INSTANCE;
            }

            @Override
            public FunctionalArea getFunctionalArea() {
                return CloudModuleFunctionalArea.INSTANCE;
            }
        }, 0L, this.monitorCheckReportInterval, new DurationConfig("10 m"), this.useCloudAgent);
    }

    /**
     * Works as a filter followed by one batch send. Each registered check is skipped if it is
     * disabled, acknowledged, has no stored result, or has a result with no status. The rest
     * become CheckStatus entries that carry the status enum's constant name and the result
     * message.
     */
    private void reportMonitorChecks() {
        Collection<CheckStatus> checkStatuses = new HashSet<>();
        for (String checkName : monitorCheckRegistry.getCheckNames()) {
            ManagedMonitorCheck monitorCheck = monitorCheckRegistry.getCheck(checkName);
            // The enabled and acknowledged flags are read again on every run, so toggling them
            // takes effect at the next interval.
            if (monitorCheck.getEnabled().get() && !monitorCheck.getAcknowledged().get()) {
                CheckResult checkResult = monitorCheck.getLastCheckResult();
                // Checks with no result or no status are left out instead of being reported with
                // empty values.
                if (checkResult != null && checkResult.getCheckStatus() != null) {
                    CheckStatus checkStatus = new CheckStatus(deploymentId, containerId, deploymentName, environment,
                            monitorCheck.getName(),
                            checkResult.getCheckStatus().name(),
                            checkResult.getMessage());
                    // The datacenter is not a constructor argument of CheckStatus, so it is set
                    // separately on each entry.
                    checkStatus.setDataCenter(datacenter);
                    checkStatuses.add(checkStatus);
                }
            }
        }
        // When no check qualifies, the agent is not called at all for that run.
        if(!checkStatuses.isEmpty()) {
            cloudAgentClient.reportCheckStatuses(checkStatuses);
        }
    }

    /**
     * Nothing is released here; the job given to the scheduler in start() is not touched.
     */
    @Override
    public void shutdown() {
        //do nothing
    }

}
