/*
 * Checks GlobalServiceState.deploymentSwitched on small usage graphs over two dev regions, eu
 * primary and us not, with db as the only primary application.
 */
package com.dalsatro.n6platform.cloud.agent.service;

import com.dalsatro.n6platform.cloud.agent.region.PrimaryApplication;
import com.dalsatro.n6platform.cloud.agent.region.Region;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GlobalServiceStateTest {

    /**
     * Each usage says application user calls a service identified by provider, hosted in
     * dataCenter; the container id comes from the user and the usage's environment, dev, from the
     * service.
     */
    private static ServiceUsage usage(String user, String provider, String dataCenter) {
        return new ServiceUsage("c-" + user, user, Service.buildExternal(provider, "svc", "h", "ip", 1, ServiceProtocol.HTTP, "dev", "m", dataCenter, Map.of()));
    }

    @Test
    void switchedOnlyWhenEveryPrimaryServiceUsedDownTheChainIsInAPrimaryRegion() {
        List<Region> regions = List.of(new Region("eu", "dev", true), new Region("us", "dev", false));
        List<PrimaryApplication> primaries = List.of(new PrimaryApplication("db", "dev"));
        // web uses api in us, api uses db in eu: true, since db, the primary application, sits in
        // the primary region even though api does not.
        assertTrue(new GlobalServiceState(List.of(usage("web", "api", "us"), usage("api", "db", "eu")), regions, primaries)
                .deploymentSwitched("web", "dev"));
        // Swapping the placement puts db in us, so the answer is false.
        assertFalse(new GlobalServiceState(List.of(usage("web", "api", "eu"), usage("api", "db", "us")), regions, primaries)
                .deploymentSwitched("web", "dev"));
        // Two dependencies sharing a third is no cycle.
        assertTrue(new GlobalServiceState(List.of(usage("web", "api", "eu"), usage("web", "auth", "eu"), usage("api", "db", "eu"),
                usage("auth", "db", "eu")), regions, primaries).deploymentSwitched("web", "dev"));
        // A cycle, web using api and api using web, must end with IllegalStateException rather
        // than loop.
        assertThrows(IllegalStateException.class, () -> new GlobalServiceState(List.of(usage("web", "api", "eu"), usage("api", "web", "eu")),
                regions, primaries).deploymentSwitched("web", "dev"));
    }
}
