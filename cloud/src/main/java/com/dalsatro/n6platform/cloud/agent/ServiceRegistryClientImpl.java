/*
 * Acts as the client for a cloud agent's HTTP service registry, resolving the agent's base URL
 * from the address provider on every call and sending JSON through the shared request executor.
 * Applications passed to registerServices are kept in a lock-guarded set. A single-thread
 * heartbeat posts that set to the agent; it starts when the set first becomes non-empty and stops
 * when the set empties again. Lookups return a ServiceRegistration that records usage in the
 * ServiceUsageRegistry only once getService is called, and unregisterUsage must be called to
 * release it. The other remote calls run inside Retryer.doWithRetry, while the heartbeat drops
 * failures and waits for its next run.
 */
package com.dalsatro.n6platform.cloud.agent;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.cloud.agent.address.CloudAgentAddressProvider;
import com.dalsatro.n6platform.cloud.agent.client.CloudAgentHttpRequestExecutor;
import com.dalsatro.n6platform.cloud.agent.region.PrimaryApplication;
import com.dalsatro.n6platform.cloud.agent.region.Region;
import com.dalsatro.n6platform.cloud.agent.service.Service;
import com.dalsatro.n6platform.cloud.agent.service.ServiceApplication;
import com.dalsatro.n6platform.cloud.agent.service.ServiceListener;
import com.dalsatro.n6platform.cloud.agent.service.ServiceOneRequestConsumer;
import com.dalsatro.n6platform.cloud.agent.service.ServiceQuery;
import com.dalsatro.n6platform.cloud.agent.service.ServiceRegistration;
import com.dalsatro.n6platform.cloud.agent.service.ServiceRequest;
import com.dalsatro.n6platform.cloud.agent.service.ServiceUsage;
import com.dalsatro.n6platform.cloud.agent.service.ServiceUsageRegistry;
import com.dalsatro.n6platform.cloud.util.ObjectMapperFactory;
import com.dalsatro.n6platform.cloud.util.Retryer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@Singleton
public class ServiceRegistryClientImpl implements ServiceRegistryClient {

    private final CloudAgentAddressProvider cloudAgentAddressProvider;

    private final ServiceUsageRegistry serviceUsageRegistry;

    private final CloudAgentHttpRequestExecutor cloudAgentRequestExecutor;

    private final ObjectMapper objectMapper;

    /**
     * Applications the heartbeat advertises; as a HashSet it keeps one entry when an equal
     * application is registered twice, and it is only read or changed under lock.
     */
    private final Collection<ServiceApplication> serviceApplications = new HashSet<>();

    /**
     * Guards serviceApplications together with schedule and scheduledExecutor, so changing the set
     * and starting or stopping the heartbeat happen as one step.
     */
    private final Lock lock = new ReentrantLock();

    /**
     * Both this and scheduledExecutor are null while no heartbeat runs; registerServices and
     * deRegisterServices test scheduledExecutor to decide whether to start or stop it.
     */
    private ScheduledFuture<?> schedule;

    private ScheduledExecutorService scheduledExecutor;

    @Inject
    public ServiceRegistryClientImpl(CloudAgentAddressProvider cloudAgentAddressProvider, ServiceUsageRegistry serviceUsageRegistry,
                                     CloudAgentHttpRequestExecutor cloudAgentRequestExecutor, ObjectMapperFactory objectMapperFactory) {

        this.cloudAgentAddressProvider = cloudAgentAddressProvider;
        this.serviceUsageRegistry = serviceUsageRegistry;
        this.cloudAgentRequestExecutor = cloudAgentRequestExecutor;
        this.objectMapper = objectMapperFactory.create();

        // Links the usage registry back to this client from inside the constructor, after every
        // field has been assigned.
        serviceUsageRegistry.setServiceRegistryClient(this);
    }

    @Override
    public void registerServices(final List<ServiceApplication> serviceApplications) {
        lock.lock();
        try {
            this.serviceApplications.addAll(serviceApplications);
            // An executor is created only when the set is non-empty and none exists yet, so later
            // registrations just join the set the running heartbeat already reads.
            if (!this.serviceApplications.isEmpty() && scheduledExecutor == null) {
                scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
                // An initial delay of 0 posts the new registrations at once; after that the whole
                // set is posted again every minute.
                schedule = scheduledExecutor.scheduleAtFixedRate(this::keepServicesAlive, 0, 1, TimeUnit.MINUTES);
            }
        } finally {
            lock.unlock();
        }
    }

    private void keepServicesAlive() {
        lock.lock();
        try {
            // A copy of the set is posted while the lock is held, so register and deregister calls
            // wait until this HTTP request returns.
            this.cloudAgentRequestExecutor.executeHttpPostRequest(cloudAgentAddressProvider.getCloudAgentUrl() + "/services/registrations", new ArrayList<>(this.serviceApplications));
        } catch (RuntimeException exception) {
            // Swallowed so the fixed-rate schedule keeps running; the next heartbeat posts again.
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void deRegisterServices(final List<ServiceApplication> serviceApplications) {
        lock.lock();
        try {
            // Removing the last application shuts the heartbeat down; removing only some leaves it
            // running with the smaller set.
            this.serviceApplications.removeAll(serviceApplications);
            if (this.serviceApplications.isEmpty() && scheduledExecutor != null) {
                // cancel(false) lets a heartbeat already in progress finish instead of
                // interrupting it; clearing both fields afterwards lets a later registerServices
                // start a fresh executor.
                schedule.cancel(false);
                scheduledExecutor.shutdown();
                schedule = null;
                scheduledExecutor = null;
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public <R> R findAndConsumeService(final ServiceRequest serviceRequest, final ServiceOneRequestConsumer<R> serviceOneRequestConsumer) {
        // No listener is passed, so only usage is recorded; getService is what registers it, and
        // the finally block releases it whether the consumer succeeds or throws.
        final ServiceRegistration serviceRegistration = findService(serviceRequest, null);
        final Service service = serviceRegistration.getService();
        try {
            final String url = service.toUrl();
            return serviceOneRequestConsumer.consumeOnce(url);
        }
        catch (Exception exception) {
            // Any failure from building the URL or consuming it, checked or not, leaves as a
            // RuntimeException wrapping the cause.
            throw new RuntimeException(exception);
        }
        finally {
            serviceRegistration.unregisterUsage();
        }
    }

    @Override
    public ServiceRegistration findService(final ServiceRequest request, final ServiceListener serviceListener) {
        return Retryer.doWithRetry(() -> {
            final Service service = serviceLookup(request);
            // A lookup with no match yields null; a match is wrapped lazily, so nothing is
            // recorded until getService is called.
            return service == null ? null : new ServiceRegistration() {

                // getAndSet makes each register and release happen at most once per cycle:
                // repeated getService calls register once, repeated unregisterUsage calls release
                // once, and a getService after a release registers again with a new number.
                private final AtomicBoolean registered = new AtomicBoolean(false);
                private long registrationNumber;

                @Override
                public Service getService() {
                    if (!registered.getAndSet(true)) {
                        registrationNumber = serviceUsageRegistry.registerServiceUsage(service, serviceListener);
                    }
                    return service;
                }

                @Override
                public void unregisterUsage() {
                    if (registered.getAndSet(false)) {
                        serviceUsageRegistry.unregisterServiceUsage(registrationNumber);
                    }
                }
            };
        });
    }

    /**
     * Runs its own retry inside the one in findService; the request goes as JSON in the request
     * parameter, and only the first matching service is returned, with null for a null or empty
     * answer.
     */
    public Service serviceLookup(final ServiceRequest request) {
        return Retryer.doWithRetry(() -> {
            final Map<String, String> params = new HashMap<>();
            try {
                params.put("request", objectMapper.writeValueAsString(request));
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
            final List<Service> services = cloudAgentRequestExecutor.executeHttpGetRequest(cloudAgentAddressProvider.getCloudAgentUrl() + "/services", params, Service.class);
            return services != null && !services.isEmpty() ? services.get(0) : null;
        });
    }

    @Override
    public List<Service> getServices(final ServiceQuery serviceQuery) {
        return Retryer.doWithRetry(() -> {
            final Map<String, String> params = new HashMap<>();
            try {
                params.put("requestQuery", objectMapper.writeValueAsString(serviceQuery));
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
            // Same endpoint as serviceLookup, but the query goes under requestQuery and the whole
            // list is returned unchanged.
            return cloudAgentRequestExecutor.executeHttpGetRequest(cloudAgentAddressProvider.getCloudAgentUrl() + "/services", params, Service.class);
        });
    }

    @Override
    public List<Service> getAllServices() {
        // Null parameters query the services endpoint with no filter.
        return Retryer.doWithRetry(() -> cloudAgentRequestExecutor.executeHttpGetRequest(cloudAgentAddressProvider.getCloudAgentUrl() + "/services", null, Service.class));
    }

    @Override
    public void reportServiceUsages(final Collection<ServiceUsage> serviceUsages) {
        // The usages are serialized into one JSON string and posted as a single-entry parameter
        // map; the lambda returns null only because doWithRetry expects a result.
        Retryer.doWithRetry(() -> {
            final Map<String, String> params = new HashMap<>();
            try {
                params.put("serviceUsages", objectMapper.writeValueAsString(serviceUsages));
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
            cloudAgentRequestExecutor.executeHttpPostRequest(cloudAgentAddressProvider.getCloudAgentUrl() + "/serviceUsages/", params);
            return null;
        });
    }

    @Override
    public List<ServiceUsage> getAllServiceUsages() {
        return Retryer.doWithRetry(() -> cloudAgentRequestExecutor.executeHttpGetRequest(cloudAgentAddressProvider.getCloudAgentUrl() + "/serviceUsages", null, ServiceUsage.class));
    }

    @Override
    public void reportRegions(Collection<Region> regions) {
        Retryer.doWithRetry(() -> {
            final Map<String, String> params = new HashMap<>();
            try {
                params.put("regions", objectMapper.writeValueAsString(regions));
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
            cloudAgentRequestExecutor.executeHttpPostRequest(cloudAgentAddressProvider.getCloudAgentUrl() + "/regions/", params);
            return null;
        });
    }

    @Override
    public List<Region> getAllRegions() {
        return Retryer.doWithRetry(() -> cloudAgentRequestExecutor.executeHttpGetRequest(cloudAgentAddressProvider.getCloudAgentUrl() + "/regions", null, Region.class));
    }

    @Override
    public void reportPrimaryApplications(Collection<PrimaryApplication> primaryApplications) {
        Retryer.doWithRetry(() -> {
            final Map<String, String> params = new HashMap<>();
            try {
                params.put("primaryApplications", objectMapper.writeValueAsString(primaryApplications));
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
            cloudAgentRequestExecutor.executeHttpPostRequest(cloudAgentAddressProvider.getCloudAgentUrl() + "/primaryApplications/", params);
            return null;
        });
    }

    @Override
    public List<PrimaryApplication> getAllPrimaryApplications() {
        return Retryer.doWithRetry(() -> cloudAgentRequestExecutor.executeHttpGetRequest(cloudAgentAddressProvider.getCloudAgentUrl() + "/primaryApplications", null, PrimaryApplication.class));
    }

    @Override
    public void registerExternalServices(List<Service> externalServices) {
        Retryer.doWithRetry(() -> {
            // Unlike the report methods, the list is posted as the body itself instead of being
            // serialized into a parameter map.
            cloudAgentRequestExecutor.executeHttpPostRequest(cloudAgentAddressProvider.getCloudAgentUrl() + "/services/", externalServices);
            return null;
        });
    }
}
