/*
 * Stand-in for the sign-in library com.ihsmarkit.u6.client, not the real one. It reaches no server:
 * tokens are HMAC-SHA256 JWTs keyed by the U6 server address the client is built with, made and
 * checked in process.
 */
package com.ihsmarkit.u6.client;

import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.List;

/**
 * A verified token: the user's e-mail and the groups it belongs to.
 */
public class JsonWebToken {

    private final DecodedJWT jwt;

    JsonWebToken(DecodedJWT jwt) {
        this.jwt = jwt;
    }

    public String getEmail() {
        return jwt.getClaim("email").asString();
    }

    /**
     * Null when the token has no groups claim.
     */
    public List<String> getGroups() {
        return jwt.getClaim("groups").asList(String.class);
    }
}
