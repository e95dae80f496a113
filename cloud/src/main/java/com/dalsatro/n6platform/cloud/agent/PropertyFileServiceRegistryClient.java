/*
 * Answers service lookups from a configuration string instead of a live registry. The constructor
 * parses the string into a name-to-Service map and subscribes so that each config change reparses
 * it; every map access synchronizes on the map itself. findService hands out a registration that
 * resolves its name when getService is called. From that call on, it listens for config changes
 * and gives its ServiceListener a fresh registration on each one, until unregisterUsage removes
 * the listener. Registration and reporting calls do nothing, and the usage, region and
 * primary-application getters return null.
 */
package com.dalsatro.n6platform.cloud.agent;

import com.google.inject.Inject;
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
import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.types.ConfigChangedListener;
import com.dalsatro.n6platform.server.core.config.types.StringConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Service registry client backed by the services configured in the Cloud.defaultServices property,
 * one "name=>host:port" entry per line.
 */
@Deprecated
public class PropertyFileServiceRegistryClient implements ServiceRegistryClient {

    /**
     * Read again on every parse; registrations also attach and detach their listeners on it.
     */
    private final StringConfig defaultServices;
    /**
     * Keyed by service name and guarded by its own monitor; a later line with the same name
     * overwrites an earlier one.
     */
    private final Map<String, Service> serviceNameToService;

    @Inject
    public PropertyFileServiceRegistryClient(@ModuleProperty("Cloud.defaultServices") StringConfig defaultServices) {
        this.defaultServices = defaultServices;
        this.serviceNameToService = new HashMap<>();

        // Parsing before subscribing means malformed config fails the constructor with an
        // IllegalArgumentException.
        parseDefaultServices();
        defaultServices.addListener(this::parseDefaultServices);
    }

    private void parseDefaultServices() {
        synchronized (serviceNameToService) {
            // The map is cleared before parsing, so a bad line leaves only the entries parsed
            // before it.
            serviceNameToService.clear();

            try {
                String[] services = defaultServices.get().replace("\r", "").split("\n");
                for (String serviceAsString : services) {
                    String[] serviceNameAndConnectionDetails = serviceAsString.split("=>");

                    String serviceName = serviceNameAndConnectionDetails[0];
                    // A line without "=>" or ":" throws ArrayIndexOutOfBoundsException, and a
                    // non-numeric port throws NumberFormatException; both are caught below.
                    String[] hostAndPort = serviceNameAndConnectionDetails[1].split(":");
                    Service service = Service.buildLocal(serviceName, hostAndPort[0], Integer.valueOf(hostAndPort[1]));

                    serviceNameToService.put(serviceName, service);
                }
            } catch (Throwable t) {
                // Any parse failure, including one during a config-change reparse, surfaces as
                // IllegalArgumentException with the raw config text.
                throw new IllegalArgumentException("Something went wrong parsing the default services: " + defaultServices.get(), t);
            }
        }
    }

    @Override
    public void registerServices(List<ServiceApplication> serviceApplications) {
        // Do nothing.
    }

    @Override
    public void deRegisterServices(List<ServiceApplication> serviceApplications) {
        // Do nothing.
    }

    @Override
    public <R> R findAndConsumeService(ServiceRequest serviceRequest, ServiceOneRequestConsumer<R> serviceOneRequestConsumer) {
        // A null listener means no replacement callbacks. The URL is resolved once, the consumer
        // runs once and the usage is always unregistered in the finally block. Failures, including
        // an unknown service name, are rethrown wrapped in RuntimeException.
        ServiceRegistration serviceRegistration = findService(serviceRequest, null);

        try {
            String url = serviceRegistration.getService().toUrl();
            return serviceOneRequestConsumer.consumeOnce(url);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            serviceRegistration.unregisterUsage();
        }
    }

    @Override
    public ServiceRegistration findService(ServiceRequest request, ServiceListener serviceListener) {
        return buildServiceRegistration(request, serviceListener);
    }

    private ServiceRegistration buildServiceRegistration(ServiceRequest request, ServiceListener serviceListener) {
        // Each registration owns one listener; a config change calls onReplace with a new
        // registration for the same request, or does nothing if no listener was given.
        return new ServiceRegistration() {

            private final ConfigChangedListener configChangedListener;

            {
                configChangedListener = () -> {
                    if (serviceListener != null) {
                        serviceListener.onReplace(buildServiceRegistration(request, serviceListener));
                    }
                };
            }

            @Override
            public Service getService() {
                // Subscribing happens on each getService call, not at creation, so a registration
                // whose service is never fetched never hears of changes.
                defaultServices.addListener(configChangedListener);
                // Throws IllegalArgumentException if the name is not configured.
                return findServices(request).get(0);
            }

            @Override
            public void unregisterUsage() {
                defaultServices.removeListener(configChangedListener);
            }
        };
    }


    @Override
    public List<Service> getAllServices() {
        synchronized (serviceNameToService) {
            // Returns a copy, so callers iterate without holding the lock.
            return new ArrayList<>(serviceNameToService.values());
        }
    }

    @Override
    public List<Service> getServices(ServiceQuery serviceQuery) {
        synchronized (serviceNameToService) {
            // Exact, case-sensitive name match; since keys are unique, the list holds at most one
            // service.
            return serviceNameToService.entrySet().stream()
                    .filter(e -> e.getKey().equals(serviceQuery.getServiceName()))
                    .map(Map.Entry::getValue)
                    .collect(Collectors.toList());
        }
    }

    @Override
    public void reportServiceUsages(Collection<ServiceUsage> serviceUsages) {
        //Do nothing (stub method)
    }

    @Override
    public List<ServiceUsage> getAllServiceUsages() {
        // Returns null, not an empty list; callers must check for it.
        return null;
    }

    @Override
    public void reportRegions(Collection<Region> regions) {
        //Do nothing (stub method)
    }

    @Override
    public List<Region> getAllRegions() {
        return null;
    }

    @Override
    public void reportPrimaryApplications(Collection<PrimaryApplication> primaryApplications) {
        //Do nothing (stub method)
    }

    @Override
    public List<PrimaryApplication> getAllPrimaryApplications() {
        return null;
    }

    @Override
    public void registerExternalServices(List<Service> externalServices) {
        //Do nothing (stub method)
    }

    private List<Service> findServices(ServiceRequest request) {
        synchronized (serviceNameToService) {
            // A missing name fails fast instead of returning an empty list.
            if (!serviceNameToService.containsKey(request.getServiceName())) {
                throw new IllegalArgumentException("No service configured for: " + request.getServiceName());
            }

            return Collections.singletonList(serviceNameToService.get(request.getServiceName()));
        }
    }

}
