/*
 * Builds, for each environment, a graph of which applications use which others from the given
 * service usages, then answers whether an application and everything it depends on, directly or
 * not, have their primary-application services in primary regions. The constructor stores the
 * region and primary lists and builds the graph once. deploymentSwitched then walks the graph
 * depth-first through isNodeSwitched, which checks each node's services with isPrimaryApplication
 * and isPrimaryRegion. Lookups through findApplicationDepNode still add empty nodes for names not
 * seen before.
 */
package com.dalsatro.n6platform.cloud.agent.service;

import com.dalsatro.n6platform.cloud.agent.region.PrimaryApplication;
import com.dalsatro.n6platform.cloud.agent.region.Region;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Contains state of all applications and the services each application depends on.
 */
class GlobalServiceState {

    /**
     * servicesUsed holds the services that other applications consume from this application, and
     * dependencies holds the nodes of the applications this one uses; both sets rely on default
     * object identity.
     */
    private class ApplicationDepNode {
        private Collection<Service> servicesUsed = new HashSet<>();
        private Collection<ApplicationDepNode> dependencies = new HashSet<>();
    }

    private Collection<ServiceUsage> serviceUsages;
    private Collection<Region> regions;
    private Collection<PrimaryApplication> primaryDeployments;
    /**
     * The same application name in two environments gets two separate nodes.
     */
    private Map<String/*env*/, Map<String/*app*/, ApplicationDepNode>> envToApplicationToNode = new HashMap<>();

    GlobalServiceState(
            Collection<ServiceUsage> serviceUsages,
            Collection<Region> regions,
            Collection<PrimaryApplication> primaryDeployments) {
        this.serviceUsages = serviceUsages;
        this.regions = regions;
        this.primaryDeployments = primaryDeployments;
        this.buildDepTree();
    }


    /**
     * Example: a usage in "prod" by application "web" of a service owned by "db" gives
     * web.dependencies the db node and db.servicesUsed that service. Both nodes are looked up in
     * the usage's environment, not the service's own.
     */
    private void buildDepTree() {
        serviceUsages.forEach(serviceUsage -> {
            String environment = serviceUsage.getEnvironment();
            ApplicationDepNode depNode = this.findApplicationDepNode(serviceUsage.getApplication(), environment);
            ApplicationDepNode dependentNode = this.findApplicationDepNode(serviceUsage.getService().getApplication(), environment);
            depNode.dependencies.add(dependentNode);
            dependentNode.servicesUsed.add(serviceUsage.getService());
        });
    }

    /**
     * Missing map entries are created and kept, so asking about an unknown application stores and
     * returns a fresh empty node.
     */
    private ApplicationDepNode findApplicationDepNode(String application, String environment) {
        Map<String, ApplicationDepNode> applicationToNode = this.envToApplicationToNode.computeIfAbsent(
                environment, s -> new HashMap<>());
        return applicationToNode.computeIfAbsent(application, a -> new ApplicationDepNode());
    }


    /**
     * An application with no recorded usages gets an empty node and so reports true.
     */
    boolean deploymentSwitched(String application, String environment) {
        ApplicationDepNode applicationDepNode = this.findApplicationDepNode(application, environment);
        return this.isNodeSwitched(applicationDepNode, new HashSet<>());
    }

    /**
     * A node reached along two different paths, as in a diamond, is checked once per path rather
     * than treated as a cycle.
     */
    private boolean isNodeSwitched(ApplicationDepNode deploymentDepNode, Collection<ApplicationDepNode> checked) {
        // Nodes stay in checked only while on the current path, so meeting a node again on that
        // path throws; this also stops endless recursion on a cycle.
        if (checked.contains(deploymentDepNode))
            throw new IllegalStateException("Could not do primary service switch: cyclic dependency in network.");
        checked.add(deploymentDepNode);

        // Fails on the first service that belongs to a primary application but sits in a data
        // center that is not a primary region; services of non-primary applications pass whatever
        // their region.
        for (Service serviceUsed : deploymentDepNode.servicesUsed) {
            if (this.isPrimaryApplication(serviceUsed.getApplication(), serviceUsed.getEnvironment()) &&
                    !this.isPrimaryRegion(serviceUsed.getDataCenter(), serviceUsed.getEnvironment())) {
                return false;
            }
        }

        // Any failing dependency makes the whole answer false at once.
        for (ApplicationDepNode n : deploymentDepNode.dependencies) {
            if (!this.isNodeSwitched(n, checked)) return false;
        }

        checked.remove(deploymentDepNode);
        return true;
    }


    /**
     * Linear scan that needs exact matches on both application and environment.
     */
    boolean isPrimaryApplication(String application, String environment) {
        for (PrimaryApplication primaryDeployment : primaryDeployments) {
            if (primaryDeployment.getApplication().equals(application) && primaryDeployment.getEnvironment().equals(environment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first region whose name and environment match decides the answer; a region not
     * configured counts as not primary.
     */
    boolean isPrimaryRegion(String region, String environment) {
        for (Region configuredRegion : regions) {
            if (configuredRegion.getName().equals(region) && configuredRegion.getEnvironment().equals(environment)) {
                return configuredRegion.isPrimary();
            }
        }
        return false;
    }

}
