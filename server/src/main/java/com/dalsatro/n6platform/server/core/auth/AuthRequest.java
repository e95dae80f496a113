/*
 * Carries the inputs of one authentication attempt in one of three shapes: username and password,
 * access token, or authorization code with redirect URI. Each factory checks that its own fields
 * are not null and leaves the others null, so the shape can be told by which getters return
 * values. The remote host and action name are not part of construction; callers set them
 * afterwards through the chaining setters.
 */
package com.dalsatro.n6platform.server.core.auth;

import com.dalsatro.n6platform.server.core.exceptions.InvalidUserInput;

import java.util.Optional;

/**
 * Request to authenticate
 */
public class AuthRequest {

    /**
     * Never null, because the constructor rejects a null array; calling a factory with no roles
     * gives an empty array.
     */
    private final String[] authRoles;
    private final String username;
    private final String password;
    private final String accessToken;
    private final String authorizationCode;
    private final String redirectUri;
    /**
     * Mutable, unlike the credential fields, and null until setRemoteHost is called.
     */
    private String remoteHost;
    private String actionName;

    /**
     * Only the roles array is checked here and the credential fields are taken as given, so direct
     * calls can build requests that match none of the three shapes.
     */
    public AuthRequest(String username, String password, String accessToken,
                       String authorizationCode, String redirectUri, String... authRole) {
        this.username = username;
        this.password = password;
        this.accessToken = accessToken;
        this.authorizationCode = authorizationCode;
        this.redirectUri = redirectUri;
        this.authRoles = notNull(authRole, "authRole");
    }

    public static AuthRequest fromUsernamePassword(String username, String password, String... authRole) {
        return new AuthRequest(notNull(username, "username"), notNull(password, "password"), null, null, null, authRole);
    }

    public static AuthRequest fromAccessToken(String accessToken, String... authRole) {
        return new AuthRequest(null, null, notNull(accessToken, "accessToken"), null, null, authRole);
    }

    public static AuthRequest fromAuthorizationCode(String authCode, String redirectUri, String... authRole) {
        return new AuthRequest(null, null, null, notNull(authCode, "authCode"), notNull(redirectUri, "redirectUri"), authRole);
    }

    /**
     * Returns the value unchanged so the check can sit inline in constructor arguments. A null
     * value throws InvalidUserInput naming the field, e.g. "Field password cannot be null."
     */
    private static <T> T notNull(T object, String name) {
        return Optional.ofNullable(object)
                .orElseThrow(() -> new InvalidUserInput("Field " + name + " cannot be null.", "", ""));
    }

    public String[] getAuthRoles() {
        return authRoles;
    }

    public String getUserName() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    /**
     * Returns this so calls chain, e.g.
     * AuthRequest.fromAccessToken(token).setRemoteHost(host).setActionName(name).
     */
    public AuthRequest setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
        return this;
    }

    public String getActionName() {
        return actionName;
    }

    public AuthRequest setActionName(String actionName) {
        this.actionName = actionName;
        return this;
    }

}
