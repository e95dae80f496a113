/*
 * Checked exception signalling a failed rotation, carrying only a message.
 */
package com.dalsatro.n6platform.cloud.agent.secret;

public class SecretRotationFailedException extends Exception {
    public SecretRotationFailedException(String message) {
        super(message);
    }
}
