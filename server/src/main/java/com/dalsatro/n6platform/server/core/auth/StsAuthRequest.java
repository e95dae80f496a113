/*
 * Holds the signature and remote host for one STS signature check. The action name is always "STS
 * Token Exchange", because the constructor sets it and there is no setter.
 */
package com.dalsatro.n6platform.server.core.auth;

/**
 * Request to authenticate STS signature.
 */
public class StsAuthRequest {
    private static final String DEFAULT_ACTION_NAME = "STS Token Exchange";

    private final String signature;
    private final String remoteHost;
    private final String actionName;

    public StsAuthRequest(String signature, String remoteHost) {
        this.signature = signature;
        this.remoteHost = remoteHost;
        this.actionName = DEFAULT_ACTION_NAME;
    }

    public String getSignature() {
        return signature;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public String getActionName() {
        return actionName;
    }
}
