/*
 * Stand-in for the sign-in library com.spglobal.authn, not the real one. It reaches no sign-in
 * server: tokens are HMAC-SHA256 JWTs keyed by secrets read from AWS Secrets Manager, made and
 * checked in process.
 */
package com.spglobal.authn;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.auth0.jwt.interfaces.JWTVerifier;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.spglobal.authn.exception.InsufficientPrivilegeException;
import com.spglobal.authn.exception.InvalidAuthorizationCode;
import com.spglobal.authn.exception.InvalidUsernamePassword;
import com.spglobal.authn.exception.UserNotAssignedToApplication;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

/**
 * Single sign-on for users of one application, whose credentials are the JSON secret
 * {"clientId": .., "clientSecret": ..} named by the client credentials. An authorization code is a
 * JWT signed with the client secret and addressed to the callback URL; it carries the user (name,
 * upn, unique_name) and the application roles assigned to them, and is exchanged for an access
 * token with the same claims, addressed to the client id.
 */
public class InternalSsoAuthNClient {

    private static final Duration ACCESS_TOKEN_LIFETIME = Duration.ofHours(1);
    private static final List<String> USER_CLAIMS = List.of("name", "upn", "unique_name");
    private static final ObjectMapper JSON = new ObjectMapper();

    private final ClientCredentials clientCredentials;
    private final SecretReader secrets = new SecretReader();

    InternalSsoAuthNClient(ClientCredentials clientCredentials) {
        this.clientCredentials = clientCredentials;
    }

    /**
     * @throws InvalidUsernamePassword        when the secret lacks the client id or secret
     * @throws InvalidAuthorizationCode       when the code is not valid, has expired or names another
     *                                        callback URL
     * @throws UserNotAssignedToApplication   when the code carries no roles claim
     * @throws InsufficientPrivilegeException when its roles claim is empty
     */
    public ExchangeResponse exchangeAuthorizationCode(String callbackUrl, String authorizationCode) {
        Credentials credentials = credentials();
        DecodedJWT code;
        try {
            code = JWT.require(Algorithm.HMAC256(credentials.clientSecret())).withAudience(callbackUrl).build().verify(authorizationCode);
        } catch (JWTVerificationException e) {
            throw new InvalidAuthorizationCode("Invalid authorization code: " + e.getMessage(), e);
        }
        List<String> roles = getRolesClaim(code);
        if (roles == null) {
            throw new UserNotAssignedToApplication("User is not assigned to application " + credentials.clientId());
        }
        if (roles.isEmpty()) {
            throw new InsufficientPrivilegeException("User holds no role of application " + credentials.clientId());
        }
        Instant now = Instant.now();
        JWTCreator.Builder accessToken = JWT.create()
                .withAudience(credentials.clientId())
                .withClaim("roles", roles)
                .withIssuedAt(now)
                .withExpiresAt(now.plus(ACCESS_TOKEN_LIFETIME));
        for (String claim : USER_CLAIMS) {
            String value = code.getClaim(claim).asString();
            if (value != null) {
                accessToken.withClaim(claim, value);
            }
        }
        return new ExchangeResponse(accessToken.sign(Algorithm.HMAC256(credentials.clientSecret())));
    }

    /**
     * Verifies access tokens of this application.
     */
    public JWTVerifier jwtVerifier() {
        Credentials credentials = credentials();
        return JWT.require(Algorithm.HMAC256(credentials.clientSecret())).withAudience(credentials.clientId()).build();
    }

    /**
     * The "roles" claim, or null when the token has none.
     */
    public List<String> getRolesClaim(DecodedJWT jwt) {
        return jwt.getClaim("roles").asList(String.class);
    }

    public void close() {
        secrets.close();
    }

    private record Credentials(String clientId, String clientSecret) {
    }

    /**
     * Read from the secret at each use.
     */
    private Credentials credentials() {
        String secret = secrets.read(clientCredentials.getSecretName());
        JsonNode json;
        try {
            json = JSON.readTree(secret == null ? "" : secret);
        } catch (IOException e) {
            json = null;
        }
        String clientId = json == null ? "" : json.path("clientId").asText("");
        String clientSecret = json == null ? "" : json.path("clientSecret").asText("");
        if (clientId.isBlank() || clientSecret.isBlank()) {
            throw new InvalidUsernamePassword("Client credentials rejected: secret " + clientCredentials.getSecretName()
                    + " holds no clientId and clientSecret");
        }
        return new Credentials(clientId, clientSecret);
    }
}
