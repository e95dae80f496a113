/*
 * Immutable outcome of one authentication attempt: whether it was allowed, a reason, and for full
 * results the granted groups, roles and permissions plus the username and access token. The static
 * factories build the short forms with empty sets, and the public constructor is used when those
 * sets are known. The string constants are the standard reason texts that callers pass to failed.
 */
package com.dalsatro.n6platform.server.core.auth;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * Result of authentication request
 */
public class AuthResult {

    public static final String TOKEN_EXPIRED = "Token expired";
    public static final String INVALID_USER = "Invalid credentials";
    public static final String AUTHORIZED = "Authorized";
    public static final String NOT_AUTHORIZED = "Not Authorized";
    public static final String INTERNAL_ERROR = "Internal error";
    public static final String LOGIN_PASSWORD_NOT_SUPPORTED = "Login/password authentication is not supported.";
    public static final String INVALID_AUTH_REQUEST = "Invalid authentication request.";

    private final boolean allowed;
    private final String reason;
    private final Set<String> assignedGroups;
    private final Set<String> assignedRoles;
    private final Set<AuthPermission> assignedAutPermissions;
    private final String username;
    private final String accessToken;

    public static AuthResult failed() {
        // Same as failed(INVALID_USER), so the reason reads "Invalid credentials".
        return failed(INVALID_USER);
    }

    public static AuthResult failed(String message) {
        // Failures carry the given reason, empty sets, and a null username and token, so callers
        // can read the sets without null checks.
        return new AuthResult(false, message, Collections.emptySet(), Collections.emptySet(), Collections.emptySet(), null, null);
    }

    public AuthResult(boolean authorized, String message, Set<String> assignedGroups, Set<String> assignedRoles, Set<AuthPermission> assignedAutPermissions, String username, String accessToken) {
        this.allowed = authorized;
        this.reason = message;
        this.assignedGroups = assignedGroups;
        this.assignedRoles = assignedRoles;
        this.assignedAutPermissions = assignedAutPermissions;
        this.username = username;
        this.accessToken = accessToken;
    }

    /**
     * Success results from these factories have a null reason, not AUTHORIZED, and no groups,
     * roles or permissions; success(String) adds only the username.
     */
    public static AuthResult success() {
        return new AuthResult(true, null, Collections.emptySet(), Collections.emptySet(), Collections.emptySet(), null, null);
    }

    public static AuthResult success(String username) {
        return new AuthResult(true, null, Collections.emptySet(), Collections.emptySet(), Collections.emptySet(), username, null);
    }

    public boolean isAuthorized() {
        return allowed;
    }

    public String getReason() {
        return this.reason;
    }

    /**
     * Returns the stored set, typed as a Collection.
     */
    public Collection<String> getAssignedGroups() {
        return assignedGroups;
    }

    public Set<String> getAssignedRoles() {
        return assignedRoles;
    }

    public Set<AuthPermission> getAssignedAutPermissions() {
        return assignedAutPermissions;
    }

    public String getUsername() {
        return username;
    }

    public String getAccessToken() { return accessToken; }
}
