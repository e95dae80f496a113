package com.dalsatro.n6platform.cloud.agent.service;

import com.google.inject.ImplementedBy;
import com.dalsatro.n6platform.cloud.agent.ServiceRegistryClient;

/**
 * Guice binds this interface to ServiceUsageRegistryImpl unless another binding is given.
 */
@ImplementedBy(ServiceUsageRegistryImpl.class)
public interface ServiceUsageRegistry {

	/**
	 * Register a service usage with a given service state listener. Keep the usage registered until unregisterServiceUsage call.
	 *
	 * @param service       service that is used.
	 * @param serviceListener listener responsible for service state changes
	 * @return registration number. Use it for subsequent {@link #unregisterServiceUsage(long)} call.
	 */
	long registerServiceUsage(Service service, ServiceListener serviceListener);

	/**
	 * Stop using a service registered by {@link #registerServiceUsage(Service, ServiceListener)}
	 * There can be configurable delay before the unregister takes effect: the change is applied during
	 * next report of usage stats.
	 *
	 * @param registrationNumber registration number from {@link #registerServiceUsage(Service, ServiceListener)}
	 */
	void unregisterServiceUsage(long registrationNumber);

	/**
	 * The implementation calls this client from its scheduled jobs without a null check, so it
	 * must be set before those jobs first run.
	 */
	void setServiceRegistryClient(ServiceRegistryClient serviceRegistryClient);
}
