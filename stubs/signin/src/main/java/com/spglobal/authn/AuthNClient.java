/*
 * Stand-in for the sign-in library com.spglobal.authn, not the real one. It reaches no server: tokens
 * are HMAC-SHA256 JWTs keyed by the secret name the caller configures, made and checked in process.
 */
package com.spglobal.authn;

import com.auth0.jwt.algorithms.Algorithm;

/**
 * Entry point that builds the internal API client and the SSO client.
 */
public final class AuthNClient {

    private AuthNClient() {
    }

    public static InternalApiClientBuilder buildInternalApiClient() {
        return new InternalApiClientBuilder();
    }

    public static InternalSsoClientBuilder buildInternalSsoClient(ClientCredentials clientCredentials) {
        return new InternalSsoClientBuilder(clientCredentials);
    }

    /**
     * The signing key of the stand-in: the named secret's name. Checked on use, so building a client
     * never fails.
     */
    static Algorithm algorithm(String secretName) {
        if (secretName == null || secretName.isBlank()) {
            throw new IllegalStateException("No key secret name configured");
        }
        return Algorithm.HMAC256(secretName);
    }

    public static class InternalApiClientBuilder {
        private String issuerName;
        private String secretName;

        public InternalApiClientBuilder selfIssuedTokenSetup(String issuerName, String secretName) {
            this.issuerName = issuerName;
            this.secretName = secretName;
            return this;
        }

        public InternalApiAuthNClient build() {
            return new InternalApiAuthNClient(issuerName, secretName);
        }
    }

    public static class InternalSsoClientBuilder {
        private final ClientCredentials clientCredentials;

        InternalSsoClientBuilder(ClientCredentials clientCredentials) {
            this.clientCredentials = clientCredentials;
        }

        public InternalSsoAuthNClient build() {
            return new InternalSsoAuthNClient(clientCredentials);
        }
    }
}
