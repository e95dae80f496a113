/*
 * Stand-in for the sign-in library com.spglobal.authn, not the real one. It reaches no server: tokens
 * are HMAC-SHA256 JWTs keyed by the secret name the caller configures, made and checked in process.
 */
package com.spglobal.authn;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.auth0.jwt.interfaces.JWTVerifier;
import com.spglobal.authn.exception.InvalidAuthorizationCode;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

/**
 * Single sign-on for users. An authorization code is a JWT signed with the application's key and
 * addressed to the callback URL; it is exchanged for an access token carrying the same user claims
 * (name, upn, unique_name, roles).
 */
public class InternalSsoAuthNClient {

    private static final Duration ACCESS_TOKEN_LIFETIME = Duration.ofHours(1);
    private static final List<String> USER_CLAIMS = List.of("name", "upn", "unique_name");

    private final ClientCredentials clientCredentials;
    private volatile boolean closed;

    InternalSsoAuthNClient(ClientCredentials clientCredentials) {
        this.clientCredentials = clientCredentials;
    }

    public ExchangeResponse exchangeAuthorizationCode(String callbackUrl, String authorizationCode) {
        DecodedJWT code;
        try {
            code = JWT.require(algorithm()).withAudience(callbackUrl).build().verify(authorizationCode);
        } catch (JWTVerificationException e) {
            throw new InvalidAuthorizationCode("Invalid authorization code: " + e.getMessage(), e);
        }
        Instant now = Instant.now();
        JWTCreator.Builder accessToken = JWT.create().withIssuedAt(now).withExpiresAt(now.plus(ACCESS_TOKEN_LIFETIME));
        for (String claim : USER_CLAIMS) {
            String value = code.getClaim(claim).asString();
            if (value != null) {
                accessToken.withClaim(claim, value);
            }
        }
        List<String> roles = getRolesClaim(code);
        if (roles != null) {
            accessToken.withClaim("roles", roles);
        }
        return new ExchangeResponse(accessToken.sign(algorithm()));
    }

    public JWTVerifier jwtVerifier() {
        return JWT.require(algorithm()).build();
    }

    /**
     * The "roles" claim, or null when the token has none.
     */
    public List<String> getRolesClaim(DecodedJWT jwt) {
        return jwt.getClaim("roles").asList(String.class);
    }

    public void close() {
        closed = true;
    }

    private Algorithm algorithm() {
        if (closed) {
            throw new IllegalStateException("Client is closed");
        }
        return AuthNClient.algorithm(clientCredentials.getSecretName());
    }
}
