/*
 * Keeps an in-memory map of local service usages keyed by random registration numbers, and runs
 * two scheduled jobs once the lifecycle manager calls start. The reporter job copies every
 * registered service into ServiceUsage records and sends them to the registry client. The switch
 * handler fetches global state from that client and, once dependent applications are ready, finds
 * replacement services for listeners whose service sits outside the primary region. Every read or
 * write of the map synchronizes on the map itself. The jobs use the client given to
 * setServiceRegistryClient, and a run that reaches the client while it is still unset fails and is
 * tracked as an error event.
 */
package com.dalsatro.n6platform.cloud.agent.service;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.cloud.CloudModuleFunctionalArea;
import com.dalsatro.n6platform.cloud.agent.ServiceRegistryClient;
import com.dalsatro.n6platform.cloud.agent.check.CloudErrorEvent;
import com.dalsatro.n6platform.cloud.agent.check.CloudEventTracker;
import com.dalsatro.n6platform.cloud.meta.MetaData;
import com.dalsatro.n6platform.cloud.meta.MetaDataProvider;
import com.dalsatro.n6platform.cloud.monitoring.ContainerIdProvider;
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

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang3.BooleanUtils;

@Singleton
public class ServiceUsageRegistryImpl implements ServiceUsageRegistry, LifeCycleComponent {

	/**
	 * Used as the job name for scheduling and for unregistering in shutdown, and as the source of
	 * error events.
	 */
	private static final String SERVICE_USAGE_REPORTER = "ServiceUsageReporter";

	private static final String SERVICE_SWITCH_HANDLER = "ServiceSwitchHandler";

	private final BooleanConfig useCloudAgent;
	private final DurationConfig serviceUsageReportInterval;
	private final DurationConfig primaryDataCenterSwitchCheckInterval;
	private final String containerId;
	private final String applicationName;

	/**
	 * Pairs a used service with its listener; the listener may be null, and the switch handler
	 * then skips that entry.
	 */
	private class LocalUsageRegistration {

		private Service service;
		private ServiceListener serviceListener;
	}

	/**
	 * Guarded by its own monitor; the reporter job copies from it, and the switch handler holds it
	 * for a whole run.
	 */
	private final Map<Long, LocalUsageRegistration> registrationNumberToRegistration;
	private final JobScheduler jobScheduler;
	private final CloudEventTracker cloudEventTracker;
	private final Random random;
	/**
	 * Set after construction rather than injected; both jobs read it on every run.
	 */
	private ServiceRegistryClient serviceRegistryClient;

	@Inject
	public ServiceUsageRegistryImpl(@ModuleProperty("Cloud.useCloudAgent") BooleanConfig useCloudAgent,
									@ModuleProperty("Cloud.serviceUsageReportInterval") DurationConfig serviceUsageReportInterval,
									@ModuleProperty("Cloud.primaryDataCenterSwitchCheckInterval") DurationConfig primaryDataCenterSwitchCheckInterval,
									MetaDataProvider metaDataProvider,
									ContainerIdProvider containerIdProvider,
									JobScheduler jobScheduler,
									CloudEventTracker cloudEventTracker,
									LifeCycleManager lifeCycleManager) {
		this.registrationNumberToRegistration = new HashMap<>();
		this.useCloudAgent = useCloudAgent;
		this.serviceUsageReportInterval = serviceUsageReportInterval;
		this.primaryDataCenterSwitchCheckInterval = primaryDataCenterSwitchCheckInterval;
		// Container id and deployment name are read once here and stamped on every reported usage.
		this.containerId = containerIdProvider.getContainerId();
		this.applicationName = metaDataProvider.getMetaData(MetaData.DEPLOYMENT_NAME);
		this.jobScheduler = jobScheduler;
		this.random = new Random();
		this.cloudEventTracker = cloudEventTracker;

		// Registering hands start and shutdown over to the lifecycle manager.
		lifeCycleManager.register(this);
	}

	@Override
	public long registerServiceUsage(Service service, ServiceListener serviceListener) {
		LocalUsageRegistration registration = new LocalUsageRegistration();
		registration.service = service;
		registration.serviceListener = serviceListener;

		// Up to 100 random 64-bit draws; with n entries a single draw collides with odds n/2^64,
		// so the first draw almost always succeeds.
		int retries = 100;
		synchronized (registrationNumberToRegistration) {
			do {
				// Any long can be returned, including zero and negative values.
				long registrationNumber = random.nextLong();
				if (!registrationNumberToRegistration.containsKey(registrationNumber)) {
					registrationNumberToRegistration.put(registrationNumber, registration);
					return registrationNumber;
				}
			} while (--retries > 0);
		}
		// Reached only after 100 draws in a row all hit existing keys.
		throw new IllegalStateException("Time to buy a lottery ticket. Could not find an unique number using a random number generator.");
	}

	@Override
	public void unregisterServiceUsage(long registrationNumber) {
		synchronized (registrationNumberToRegistration) {
			// Removing an unknown number does nothing; the next reporter run simply no longer
			// includes the usage.
			registrationNumberToRegistration.remove(registrationNumber);
		}
	}

	@Override
	public void setServiceRegistryClient(ServiceRegistryClient serviceRegistryClient) {
		this.serviceRegistryClient = serviceRegistryClient;
	}

	@Override
	public void start() {
		startServiceUsageReporter();
		startServiceSwitchHandler();
	}

	private void startServiceUsageReporter() {
		// First run after an initial delay of 5000, then at the configured report interval, with
		// useCloudAgent as the final argument.
		jobScheduler.scheduleAtFixedRate(new Job() {
			@Override
			public String getName() {
				return SERVICE_USAGE_REPORTER;
			}

			@Override
			public JobResult run() {
				try {
					// A HashSet, so usages equal under ServiceUsage.equals are sent once.
					final Collection<ServiceUsage> serviceUsages = new HashSet<>();
					// Only the copying happens under the lock; the client call below runs after it
					// is released, so registration calls do not wait on it.
					synchronized (registrationNumberToRegistration) {
						registrationNumberToRegistration.values().forEach(r -> {
							ServiceUsage serviceUsage = new ServiceUsage(containerId, applicationName, r.service);
							serviceUsages.add(serviceUsage);
						});
					}

					// With nothing registered the client is not called at all.
					if (!serviceUsages.isEmpty()) {
						serviceRegistryClient.reportServiceUsages(serviceUsages);
					}
				} catch (Throwable t) {
					// Any Throwable, Errors included, is tracked and turned into a JobFailure
					// instead of reaching the scheduler.
					cloudEventTracker.trackEvent(new CloudErrorEvent(SERVICE_USAGE_REPORTER, "Error on service usage monitor job failure", t, null));
					return new JobFailure(t);
				}
				return OkResult.INSTANCE;
			}

			@Override
			public FunctionalArea getFunctionalArea() {
				return CloudModuleFunctionalArea.INSTANCE;
			}
		}, 5000, serviceUsageReportInterval, null, useCloudAgent);
	}

	private void startServiceSwitchHandler() {
		// First run after an initial delay of 15000, with a constant false BooleanConfig as the
		// final argument where the reporter passes useCloudAgent.
		jobScheduler.scheduleAtFixedRate(new Job() {
			@Override
			public String getName() {
				return SERVICE_SWITCH_HANDLER;
			}

			@Override
			public JobResult run() {
				try {
					// The lock is held across the client calls and the listener callbacks, so
					// register and unregister block until the run ends.
					synchronized (registrationNumberToRegistration) {
						final GlobalServiceState globalServiceState = buildGlobalState();
						doServiceSwitch(globalServiceState);
					}
				} catch (Throwable t) {
					cloudEventTracker.trackEvent(new CloudErrorEvent(SERVICE_SWITCH_HANDLER, "Primary service switch handling failure at service user side", t, null));
					return new JobFailure(t);
				}
				return OkResult.INSTANCE;
			}

			@Override
			public FunctionalArea getFunctionalArea() {
				return CloudModuleFunctionalArea.INSTANCE;
			}
		}, 15000, primaryDataCenterSwitchCheckInterval, null, new BooleanConfig(false));
	}

	private GlobalServiceState buildGlobalState() {
		// Three separate client calls; the state combines usages, regions and primary applications
		// as each call returns them.
		return new GlobalServiceState(
			serviceRegistryClient.getAllServiceUsages(),
			serviceRegistryClient.getAllRegions(),
			serviceRegistryClient.getAllPrimaryApplications()
		);
	}

	private void doServiceSwitch(GlobalServiceState globalServiceState) {
		// Already held by the job thread; Java monitors are reentrant, so this nests without
		// blocking.
		synchronized (registrationNumberToRegistration) {
			// No listener is notified until every internal service's application is primary or has
			// switched.
			if (dependingApplicationsReady(globalServiceState)) {
				//take snapshot. The source collection can be modified during the loop.
				final Collection<LocalUsageRegistration> usageRegistrationsSnapshot = new HashSet<>(registrationNumberToRegistration.values());

				for (LocalUsageRegistration localUsageRegistration : usageRegistrationsSnapshot) {
					// Only services with a listener qualify, since there is nobody else to hand a
					// replacement to.
					if (localUsageRegistration.serviceListener != null && serviceShouldBeReplaced(localUsageRegistration.service, globalServiceState)) {

						// Built from name and attributes only, so the request's environment stays
						// null.
						ServiceRequest serviceRequest = new ServiceRequest(
							localUsageRegistration.service.getServiceName(),
							localUsageRegistration.service.getAttributes()
						);

						ServiceRegistration serviceRegistration = serviceRegistryClient.findService(serviceRequest, localUsageRegistration.serviceListener);

						//the call is performed inside lock. Listener failures are tracked and do not stop the loop.
						try {
							localUsageRegistration.serviceListener.onReplace(serviceRegistration);
						} catch (Throwable t) {
							cloudEventTracker.trackEvent(new CloudErrorEvent(SERVICE_SWITCH_HANDLER, "Primary service switch handling failure at service user side", t, null));
						}

					}
				}
			}
		}
	}

	/**
	 * True when the service is not external (null counts as not external), its application is
	 * primary in its environment, and its data center is not that environment's primary region;
	 * for example external null, primary application, secondary data center gives true.
	 */
	private boolean serviceShouldBeReplaced(Service service, GlobalServiceState globalServiceState) {
		return BooleanUtils.isNotTrue(service.getExternal())
			&& globalServiceState.isPrimaryApplication(service.getApplication(), service.getEnvironment())
			&& !globalServiceState.isPrimaryRegion(service.getDataCenter(), service.getEnvironment());
	}

	/**
	 * Returns false at the first internal service whose application is neither primary nor
	 * switched in its environment; an empty map, or one holding only external services, gives
	 * true.
	 */
	private boolean dependingApplicationsReady(GlobalServiceState globalServiceState) {
		synchronized (registrationNumberToRegistration) {
			for (Map.Entry<Long, LocalUsageRegistration> entry : registrationNumberToRegistration.entrySet()) {
				Service service = entry.getValue().service;
				if (BooleanUtils.isNotTrue(service.getExternal())
					&& !globalServiceState.isPrimaryApplication(service.getApplication(), service.getEnvironment())
					&& !globalServiceState.deploymentSwitched(service.getApplication(), service.getEnvironment())) {
					return false;   //not all depending applications have been switched
				}
			}
			return true;
		}
	}

	@Override
	public void shutdown() {
		// The finally block unregisters the switch handler even if unregistering the reporter
		// throws.
		try {
			jobScheduler.unregisterJob(SERVICE_USAGE_REPORTER);
		} finally {
			jobScheduler.unregisterJob(SERVICE_SWITCH_HANDLER);
		}
	}
}
