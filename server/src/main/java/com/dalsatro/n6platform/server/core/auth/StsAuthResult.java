/*
 * Immutable outcome of an STS signature check, built only through its two factories because the
 * constructor is private. A success carries the access token and service id with reason
 * AUTHORIZED. A failure carries only the given reason and leaves the token and service id null,
 * which is why those getters are marked nullable.
 */
package com.dalsatro.n6platform.server.core.auth;

import org.jspecify.annotations.Nullable;

/**
 * Result of STS signature authentication request.
 */
public class StsAuthResult {

    public static final String AUTHORIZED = "Authorized";
    public static final String SIGNATURE_REQUIRED = "Signature required";
    public static final String VALIDATION_FAILED = "STS signature validation failed";
    public static final String SIGNATURE_EXPIRED = "STS signature expired";
    public static final String INTERNAL_ERROR = "Internal error";

    private final boolean success;
    private final String reason;
    private final String accessToken;
    private final String serviceId;

    private StsAuthResult(boolean success, String reason, String accessToken, String serviceId) {
        this.success = success;
        this.reason = reason;
        this.accessToken = accessToken;
        this.serviceId = serviceId;
    }

    public static StsAuthResult success(String accessToken, String serviceId) {
        return new StsAuthResult(true, AUTHORIZED, accessToken, serviceId);
    }

    public static StsAuthResult failed(String reason) {
        // Callers should check isSuccess before reading the token or service id, since both are
        // null on this path.
        return new StsAuthResult(false, reason, null, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getReason() {
        return reason;
    }

    public @Nullable String getAccessToken() {
        return accessToken;
    }

    public @Nullable String getServiceId() {
        return serviceId;
    }
}
