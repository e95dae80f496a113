/*
 * Stand-in for the sign-in library com.spglobal.authn, not the real one. It reaches no sign-in
 * server: tokens are HMAC-SHA256 JWTs keyed by secrets read from AWS Secrets Manager, made and
 * checked in process.
 */
package com.spglobal.authn;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.time.Clock;

import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;

/**
 * Verifies tokens of one trusted issuer, checked against the given clock.
 */
public class JwtVerifier {

    private final com.auth0.jwt.JWTVerifier verifier;

    private JwtVerifier(com.auth0.jwt.JWTVerifier verifier) {
        this.verifier = verifier;
    }

    public static Builder builder() {
        return new Builder();
    }

    public DecodedJWT verify(String token) {
        return verifier.verify(token);
    }

    public static class Builder {
        private SecretsManagerClient secretsManagerClient;
        private String issuer;
        private String secretName;
        private boolean validateExpiration = true;
        private Clock clock = Clock.systemUTC();

        /**
         * The client the trusted issuer's secret is read through when the verifier is built.
         */
        public Builder secretsManagerCLient(SecretsManagerClient secretsManagerClient) {
            this.secretsManagerClient = secretsManagerClient;
            return this;
        }

        public Builder trustSource(String issuer, String secretName) {
            this.issuer = issuer;
            this.secretName = secretName;
            return this;
        }

        public Builder validateExpiration(boolean validateExpiration) {
            this.validateExpiration = validateExpiration;
            return this;
        }

        public Builder clock(Clock clock) {
            this.clock = clock;
            return this;
        }

        public JwtVerifier build() {
            com.auth0.jwt.JWTVerifier.BaseVerification verification =
                    (com.auth0.jwt.JWTVerifier.BaseVerification) JWT.require(Algorithm.HMAC256(SecretReader.read(secretsManagerClient, secretName))).withIssuer(issuer);
            if (!validateExpiration) {
                // a hundred years of leeway
                verification.acceptExpiresAt(3_153_600_000L);
            }
            return new JwtVerifier(verification.build(clock));
        }
    }
}
