/*
 * Stand-in for the sign-in library com.spglobal.authn, not the real one. It reaches no sign-in
 * server: tokens are HMAC-SHA256 JWTs keyed by secrets read from AWS Secrets Manager, made and
 * checked in process.
 */
package com.spglobal.authn;

import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;

/**
 * Reads named secrets from AWS Secrets Manager, at each use, so a rotated value is seen at once.
 * Its own client is built on first use from the SDK's default settings (aws.region,
 * aws.endpointUrlSecretsManager or AWS_ENDPOINT_URL_SECRETS_MANAGER, the default credentials), so
 * building a sign-in client reaches no server.
 */
final class SecretReader implements AutoCloseable {

    private SecretsManagerClient client;
    private boolean closed;

    static String read(SecretsManagerClient client, String secretName) {
        if (secretName == null || secretName.isBlank()) {
            throw new IllegalStateException("No key secret name configured");
        }
        return client.getSecretValue(request -> request.secretId(secretName)).secretString();
    }

    synchronized String read(String secretName) {
        if (closed) {
            throw new IllegalStateException("Client is closed");
        }
        if (client == null) {
            client = SecretsManagerClient.create();
        }
        return read(client, secretName);
    }

    @Override
    public synchronized void close() {
        closed = true;
        if (client != null) {
            client.close();
        }
    }
}
