package com.dalsatro.n6platform.cloud.agent.address;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Chooses the cloud agent address provider. The injected providers are sorted by priority, lowest
 * first, and get returns the first whose isSupported is true, throwing IllegalArgumentException if
 * none is.
 */
public class CloudAgentAddressProviderFactory implements Provider<CloudAgentAddressProvider>{

    private final SortedSet<CloudAgentAddressProvider> sortedAddressProviders;

    @Inject
    public CloudAgentAddressProviderFactory(final Map<Class, CloudAgentAddressProvider> classToAddressProvider) {
        // The TreeSet sorts through compareTo, so providers with equal priority collapse into one.
        sortedAddressProviders = new TreeSet<>(classToAddressProvider.values());
    }

    @Override
    public CloudAgentAddressProvider get() {
        // isSupported is asked again on every get, in priority order, stopping at the first match.
        return sortedAddressProviders.stream()
                .filter(CloudAgentAddressProvider::isSupported)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No valid CloudAgentAddressProvider found"));
    }
}
