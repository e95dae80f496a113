/*
 * Lists the operations for registering, finding and consuming services and for reporting and
 * reading usages, regions and primary applications.
 */
package com.dalsatro.n6platform.cloud.agent;

import com.google.inject.ImplementedBy;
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

import java.util.Collection;
import java.util.List;

/**
 * Injecting this interface without an explicit binding yields ServiceRegistryClientImpl; the
 * property-file client is used only if bound explicitly.
 */
@ImplementedBy(ServiceRegistryClientImpl.class)
public interface ServiceRegistryClient {

    void registerServices(List<ServiceApplication> serviceApplications);

    void deRegisterServices(List<ServiceApplication> serviceApplications);

    <R> R findAndConsumeService(ServiceRequest serviceRequest, ServiceOneRequestConsumer<R> serviceOneRequestConsumer);

    /**
     * In the property-file client, the returned registration listens for config changes only after
     * getService is called, until unregisterUsage is called; the listener may be null.
     */
    ServiceRegistration findService(ServiceRequest serviceRequest, ServiceListener serviceListener);

    /**
     * In the property-file client, matching is by exact service name.
     */
    List<Service> getServices(ServiceQuery serviceQuery);

    List<Service> getAllServices();

    void reportServiceUsages(Collection<ServiceUsage> serviceUsages);

    List<ServiceUsage> getAllServiceUsages();

    void reportRegions(Collection<Region> regions);

    List<Region> getAllRegions();

    void reportPrimaryApplications(Collection<PrimaryApplication> primaryApplications);

    List<PrimaryApplication> getAllPrimaryApplications();

    void registerExternalServices(List<Service> externalServices);
}
