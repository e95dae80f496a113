/*
 * Stand-in for the sign-in library com.spglobal.authn, not the real one. It reaches no sign-in
 * server: tokens are HMAC-SHA256 JWTs keyed by secrets read from AWS Secrets Manager, made and
 * checked in process.
 */
package com.spglobal.authn;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;

import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;

/**
 * Issues tokens of one issuer for one environment. A token expires after the given expiration
 * unless its builder sets another time.
 */
public class JwtCreator {

    private final SecretsManagerClient secretsManagerClient;
    private final String issuer;
    private final String secretName;
    private final String environment;
    private final Duration expiration;
    private final Clock clock;

    private JwtCreator(SecretsManagerClient secretsManagerClient, String issuer, String secretName, String environment,
                       Duration expiration, Clock clock) {
        this.secretsManagerClient = secretsManagerClient;
        this.issuer = issuer;
        this.secretName = secretName;
        this.environment = environment;
        this.expiration = expiration;
        this.clock = clock;
    }

    /**
     * Tokens are signed with the named secret's value, read through the client at each signing.
     */
    public static JwtCreator create(SecretsManagerClient secretsManagerClient, String issuer, String secretName,
                                    String environment, Duration expiration, Clock clock) {
        return new JwtCreator(secretsManagerClient, issuer, secretName, environment, expiration, clock);
    }

    public TokenBuilder builder() {
        return new TokenBuilder();
    }

    public class TokenBuilder {
        private final JWTCreator.Builder token = JWT.create();
        private Instant issuedAt = clock.instant();
        private Instant expiresAt;

        public TokenBuilder audience(String audience) {
            token.withAudience(audience);
            return this;
        }

        public TokenBuilder subject(String subject) {
            token.withSubject(subject);
            return this;
        }

        public TokenBuilder issuedAt(Instant issuedAt) {
            this.issuedAt = issuedAt;
            return this;
        }

        public TokenBuilder expiresAt(Instant expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        public TokenBuilder jwtId(String jwtId) {
            token.withJWTId(jwtId);
            return this;
        }

        public TokenBuilder addClaim(String name, String value) {
            token.withClaim(name, value);
            return this;
        }

        public String sign() {
            return token.withIssuer(issuer)
                    .withClaim("env", environment)
                    .withIssuedAt(issuedAt)
                    .withExpiresAt(expiresAt != null ? expiresAt : issuedAt.plus(expiration))
                    .sign(Algorithm.HMAC256(SecretReader.read(secretsManagerClient, secretName)));
        }
    }
}
