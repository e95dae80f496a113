/*
 * Stand-in for the sign-in library com.spglobal.authn, not the real one. It reaches no sign-in
 * server: tokens are HMAC-SHA256 JWTs keyed by secrets read from AWS Secrets Manager, made and
 * checked in process.
 */
package com.spglobal.authn;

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
