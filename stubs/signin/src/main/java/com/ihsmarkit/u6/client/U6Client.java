/*
 * Stand-in for the sign-in library com.ihsmarkit.u6.client, not the real one. It reaches no server:
 * tokens are HMAC-SHA256 JWTs keyed by the U6 server address the client is built with, made and
 * checked in process.
 */
package com.ihsmarkit.u6.client;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Client of a U6 identity server. An authorization code is a JWT signed with the server's key and
 * addressed to the redirect URI; it is exchanged for an access token with the same e-mail and
 * groups. Client credentials with a non-blank id and secret get a token for that id.
 */
public class U6Client {

    private static final Duration ACCESS_TOKEN_LIFETIME = Duration.ofHours(1);

    private final String u6Uri;
    private final String clientId;

    private U6Client(String u6Uri, String clientId) {
        this.u6Uri = u6Uri;
        this.clientId = clientId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public TokenSet exchangeAuthorizationCode(String authorizationCode, String redirectUri) {
        DecodedJWT code;
        try {
            code = JWT.require(algorithm()).withAudience(redirectUri).build().verify(authorizationCode);
        } catch (JWTVerificationException e) {
            throw new IllegalArgumentException("Invalid Authorization Code: " + e.getMessage(), e);
        }
        return new TokenSet(accessToken(code.getClaim("email").asString(), code.getClaim("groups").asList(String.class)));
    }

    public TokenSet authorizeWithClientCredentials(String id, String secret) {
        if (id == null || id.isBlank() || secret == null || secret.isBlank()) {
            throw new IllegalArgumentException("Client not authorized");
        }
        return new TokenSet(accessToken(id, null));
    }

    /**
     * @throws JWTVerificationException when the token is not valid
     * @throws IllegalStateException    "Token expired" when it has expired
     */
    public JsonWebToken decodeJwt(String token) {
        try {
            return new JsonWebToken(JWT.require(algorithm()).build().verify(token));
        } catch (TokenExpiredException e) {
            throw new IllegalStateException("Token expired", e);
        }
    }

    private String accessToken(String email, List<String> groups) {
        Instant now = Instant.now();
        JWTCreator.Builder token = JWT.create()
                .withAudience(clientId)
                .withClaim("email", email)
                .withIssuedAt(now)
                .withExpiresAt(now.plus(ACCESS_TOKEN_LIFETIME));
        if (groups != null) {
            token.withClaim("groups", groups);
        }
        return token.sign(algorithm());
    }

    private Algorithm algorithm() {
        return Algorithm.HMAC256(u6Uri);
    }

    /**
     * Redirect URI, identity provider, selectors, client name and executor serve the real client's
     * HTTP calls; the stand-in makes none and takes them only to build alike.
     */
    public static class Builder {
        private String u6Uri;
        private String clientId;

        public Builder u6Uri(String u6Uri) {
            this.u6Uri = u6Uri;
            return this;
        }

        public Builder clientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder redirectUri(String redirectUri) {
            return this;
        }

        public Builder idpIdentifier(String idpIdentifier) {
            return this;
        }

        public Builder selectors(int selectors) {
            return this;
        }

        public Builder clientName(String clientName) {
            return this;
        }

        public Builder executor(Executor executor) {
            return this;
        }

        public U6Client build() {
            return new U6Client(u6Uri, clientId);
        }
    }
}
