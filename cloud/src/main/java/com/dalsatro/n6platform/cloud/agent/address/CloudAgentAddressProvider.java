/*
 * Contract for one way to locate the cloud agent: whether it applies, its rank and its URL.
 */
package com.dalsatro.n6platform.cloud.agent.address;

import java.net.URL;

public interface CloudAgentAddressProvider {

    boolean isSupported();

    int priority();

    URL getCloudAgentUrl();

}
