/*
 * Supplies the ServiceRegistryClient by picking from the injected map of clients keyed by agent
 * type.
 */
package com.dalsatro.n6platform.cloud.agent;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Map;

public class ServiceRegistryClientProvider implements Provider<ServiceRegistryClient> {

    public static final String AGENT_TYPE_CLOUD = "cloud";
    public static final String AGENT_TYPE_PROPERTY_FILE = "property";

    private final Map<String, ServiceRegistryClient> typeToInstance;

    @Inject
    public ServiceRegistryClientProvider(final Map<String, ServiceRegistryClient> typeToInstance) {
        this.typeToInstance = typeToInstance;
    }

    public ServiceRegistryClient get() {
        // The cloud key is the only one looked up, so the property entry is never chosen here;
        // Map.get yields null if no cloud client is bound.
        return typeToInstance.get(AGENT_TYPE_CLOUD);
    }
}
