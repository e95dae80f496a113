/*
 * Checks signed STS requests, then issues JWTs, and verifies those JWTs. A caller gets a signed
 * request through the internal API authn client. validateAndIssueJwtToken checks that request
 * against an expected role and signs a token with the configured audience, subject, expiry and
 * assignments. The verifier and creator are built lazily on first use from the issuer and
 * key-secret-name settings and then cached. A change to either setting clears the cache, so the
 * next call rebuilds them.
 */
package com.dalsatro.n6platform.server.core.auth;

import com.auth0.jwt.interfaces.DecodedJWT;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.auth.internal.AuthNConfig;
import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.ServerInfoProvider;
import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.config.types.StringConfig;
import com.dalsatro.n6platform.server.core.exceptions.StsTokenException;
import com.dalsatro.n6platform.util.function.MemoizingSupplier;
import com.spglobal.authn.JwtCreator;
import com.spglobal.authn.JwtVerifier;

import java.time.Clock;
import java.util.UUID;

import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;

@Singleton
public class StsTokenIssuer {

    private final AuthNConfig authNConfig;

    private final Clock clock;

    private final DurationConfig tokenExpiration;

    private final StringConfig audience;

    private final StringConfig assignments;

    /**
     * Issuing and verifying share this cached pair, so both use the same issuer and key secret.
     */
    private final MemoizingSupplier<JwtVerifierAndCreator> jwtSupplier;

    @Inject
    public StsTokenIssuer(
            AuthNConfig authNConfig,
            SecretsManagerClient secretsManagerClient,
            ServerInfoProvider serverInfoProvider,
            Clock clock,
            @ModuleProperty("Server.sts.jwt.token.expiration") DurationConfig tokenExpiration,
            @ModuleProperty("Server.sts.jwt.token.issuer") StringConfig issuer,
            @ModuleProperty("Server.sts.jwt.token.issuerKeySecretName") StringConfig issuerKeySecretName,
            @ModuleProperty("Server.sts.jwt.token.audience") StringConfig audience,
            @ModuleProperty("Server.sts.jwt.token.assignments") StringConfig assignments) {
        this.authNConfig = authNConfig;
        this.clock = clock;
        this.tokenExpiration = tokenExpiration;
        this.audience = audience;
        this.assignments = assignments;
        this.jwtSupplier = new MemoizingSupplier<>(() -> {
            // The check runs inside the supplier, so blank settings fail at the first issue or
            // verify call, not at injection.
            if (issuer.get().isBlank() || issuerKeySecretName.get().isBlank()) {
                throw new IllegalStateException("Issuer and Issuer Key Secret Name must be configured for STS JWT tokens");
            }
            var jwtVerifier = JwtVerifier.builder()
                    .secretsManagerCLient(secretsManagerClient)
                    .trustSource(issuer.get(), issuerKeySecretName.get())
                    .validateExpiration(true)
                    .clock(clock)
                    .build();
            // The creator keeps the expiration read at build time, and only issuer setting changes
            // trigger a rebuild.
            var jwtCreator = JwtCreator.create(
                    secretsManagerClient,
                    issuer.get(),
                    issuerKeySecretName.get(),
                    serverInfoProvider.getEnvironment().get(),
                    tokenExpiration.toDuration(),
                    clock);
            return new JwtVerifierAndCreator(jwtVerifier, jwtCreator);
        });
        // Rebuild the verifier and creator when the issuer settings change
        issuer.addListener(jwtSupplier::clear);
        issuerKeySecretName.addListener(jwtSupplier::clear);
    }

    public String signStsRequest(String assumeServiceRole, String sessionName) {
        return this.authNConfig.getInternalApiAuthnClient().signStsRequest(assumeServiceRole, sessionName);
    }

    public String validateAndIssueJwtToken(String signedStsRequest, String expectedAssumedServiceRole, String subject) {
        // Any failure from the authn client is wrapped in StsTokenException, and no token is
        // issued.
        try {
            this.authNConfig.getInternalApiAuthnClient().validateSignedStsRequest(signedStsRequest, expectedAssumedServiceRole);
        } catch (Exception e) {
            throw new StsTokenException("Failed to validate STS request", e);
        }
        // The random UUID gives each token its own ID. One clock reading feeds both issuedAt and
        // expiresAt, so with a 15-minute expiration a token issued at T expires at T+15m, using
        // the current setting.
        var jwtId = UUID.randomUUID().toString();
        var now = clock.instant();
        // The configured assignment entries are rejoined with commas into one string claim.
        return jwtSupplier.get()
            .creator
            .builder()
            .audience(audience.get())
            .subject(subject)
            .issuedAt(now)
            .expiresAt(now.plus(tokenExpiration.toDuration()))
            .jwtId(jwtId)
            .addClaim("assignments", String.join(",", assignments.split()))
            .sign();
    }

    /**
     * Expiration is checked against the injected clock, and verifier failures propagate unwrapped.
     */
    public DecodedJWT verifyJwtToken(String jwtToken) {
        return this.jwtSupplier.get().verifier.verify(jwtToken);
    }

    /**
     * Grouping the pair lets one memoized build replace both together.
     */
    record JwtVerifierAndCreator(JwtVerifier verifier, JwtCreator creator) {
    }
}
