package com.dalsatro.n6platform.server.core.auth;

/**
 * Provides user authentication for the server
 */
public interface Authenticator {
    AuthResult authenticate(AuthRequest authRequest);
}
