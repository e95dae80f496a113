/*
 * Stand-in for the sign-in library com.spglobal.authn, not the real one. It reaches no sign-in
 * server: tokens are HMAC-SHA256 JWTs keyed by secrets read from AWS Secrets Manager, made and
 * checked in process.
 */
package com.spglobal.authn;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.time.Duration;
import java.time.Instant;
import java.util.Set;

/**
 * Signs and checks service-to-service STS requests and issues and validates self-issued JWTs, all
 * keyed by the value of the named key-pair secret. A signed STS request is a short-lived token
 * naming the role and session it was signed for.
 */
public class InternalApiAuthNClient {

    private static final Duration STS_SIGNATURE_LIFETIME = Duration.ofMinutes(15);

    private final String issuerName;
    private final String secretName;
    private final SecretReader secrets = new SecretReader();

    InternalApiAuthNClient(String issuerName, String secretName) {
        this.issuerName = issuerName;
        this.secretName = secretName;
    }

    public String signStsRequest(String assumeServiceRole, String sessionName) {
        Instant now = Instant.now();
        return JWT.create()
                .withClaim("role", assumeServiceRole)
                .withClaim("session", sessionName)
                .withIssuedAt(now)
                .withExpiresAt(now.plus(STS_SIGNATURE_LIFETIME))
                .sign(algorithm());
    }

    /**
     * @throws IllegalArgumentException when the signature is not valid or its role not accepted
     * @throws IllegalStateException    "Signature expired" when it is too old
     */
    public CallerIdentityInfo validateSignedStsRequest(String signature, Set<String> acceptedRoles) {
        DecodedJWT request;
        try {
            request = JWT.require(algorithm()).withClaimPresence("role").withClaimPresence("session").build().verify(signature);
        } catch (TokenExpiredException e) {
            throw new IllegalStateException("Signature expired", e);
        } catch (JWTVerificationException e) {
            throw new IllegalArgumentException("Invalid STS signature: " + e.getMessage(), e);
        }
        String role = request.getClaim("role").asString();
        if (!acceptedRoles.contains(role)) {
            throw new IllegalArgumentException("Role not accepted: " + role);
        }
        return new CallerIdentityInfo(role + ":" + request.getClaim("session").asString());
    }

    public CallerIdentityInfo validateSignedStsRequest(String signature, String expectedAssumedServiceRole) {
        return validateSignedStsRequest(signature, Set.of(expectedAssumedServiceRole));
    }

    public String issueJWT(String subject, String audience, String scope, Duration expiration) {
        Instant now = Instant.now();
        return JWT.create()
                .withIssuer(issuerName)
                .withSubject(subject)
                .withAudience(audience)
                .withClaim("scope", scope)
                .withIssuedAt(now)
                .withExpiresAt(now.plus(expiration))
                .sign(algorithm());
    }

    public DecodedJWT validateSelfIssuedJWT(String token) {
        return JWT.require(algorithm()).withIssuer(issuerName).build().verify(token);
    }

    public void close() {
        secrets.close();
    }

    private Algorithm algorithm() {
        return Algorithm.HMAC256(secrets.read(secretName));
    }
}
