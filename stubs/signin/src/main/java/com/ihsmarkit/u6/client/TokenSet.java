/*
 * Stand-in for the sign-in library com.ihsmarkit.u6.client, not the real one. It reaches no server:
 * tokens are HMAC-SHA256 JWTs keyed by the U6 server address the client is built with, made and
 * checked in process.
 */
package com.ihsmarkit.u6.client;

public class TokenSet {

    private final String accessToken;

    TokenSet(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
