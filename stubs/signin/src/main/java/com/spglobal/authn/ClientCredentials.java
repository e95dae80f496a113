/*
 * Stand-in for the sign-in library com.spglobal.authn, not the real one. It reaches no sign-in
 * server: tokens are HMAC-SHA256 JWTs keyed by secrets read from AWS Secrets Manager, made and
 * checked in process.
 */
package com.spglobal.authn;

/**
 * Names the secret holding an SSO application's credentials; "{ENV}" in the template becomes the
 * lower-cased environment.
 */
public final class ClientCredentials {

    private final String secretName;

    private ClientCredentials(String secretName) {
        this.secretName = secretName;
    }

    public static ClientCredentials fromAwsSecretTemplate(String template, String env) {
        return new ClientCredentials(template.replace("{ENV}", env.toLowerCase()));
    }

    String getSecretName() {
        return secretName;
    }
}
