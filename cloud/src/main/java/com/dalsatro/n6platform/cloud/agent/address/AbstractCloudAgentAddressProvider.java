/*
 * Orders address providers by ascending priority and builds https agent URLs for its subclasses.
 */
package com.dalsatro.n6platform.cloud.agent.address;

import java.net.URL;

import lombok.SneakyThrows;

public abstract class AbstractCloudAgentAddressProvider implements CloudAgentAddressProvider, Comparable<CloudAgentAddressProvider>{

    public int compareTo(CloudAgentAddressProvider o) {
        // equals and hashCode also use priority alone, so two providers with the same priority
        // count as equal and a sorted set keeps only one.
        return priority() - o.priority();
    }

    public int hashCode() {
        return priority();
    }

    public boolean equals(Object obj) {
        return priority() == ((CloudAgentAddressProvider) obj).priority();
    }

    @SneakyThrows
    protected URL buildUrl(final String host, final int port) {
        return new URL("https://" + host + ":" + port);
    }
}
