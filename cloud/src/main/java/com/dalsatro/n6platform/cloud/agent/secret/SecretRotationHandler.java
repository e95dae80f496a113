/*
 * Callback contract: rotate the named secret, or throw the checked failure.
 */
package com.dalsatro.n6platform.cloud.agent.secret;

public interface SecretRotationHandler {
    void rotate(String secretName) throws SecretRotationFailedException;
}
