/*
 * Supplies a username and password on demand, and a flag asks for fresh values. The
 * username-and-password factory always returns that same pair. The config-based factory reads the
 * secret name on every call. When the name is blank it builds the pair from the static username
 * and the decrypted password; otherwise it takes the credentials held by the secrets config.
 */
package com.dalsatro.n6platform.restclient;

import com.dalsatro.n6platform.server.core.config.types.EncryptedStringConfig;
import com.dalsatro.n6platform.server.core.config.types.ISecretsCredentialConfig;
import com.dalsatro.n6platform.server.core.config.types.SecretsCredential;
import com.dalsatro.n6platform.server.core.config.types.StringConfig;

public interface CredentialProvider {

    Credential get(boolean refresh);

    static CredentialProvider from(String username, String password) {
        return refresh -> new Credential(username, password);
    }

    static CredentialProvider from(ISecretsCredentialConfig secretsCredentialConfig) {
        return from(new StringConfig(""),
                new EncryptedStringConfig(""),
                secretsCredentialConfig);
    }

    static CredentialProvider from(
            StringConfig username,
            EncryptedStringConfig password,
            ISecretsCredentialConfig secretsCredentialConfig) {
        return refresh -> {
            String secretName = secretsCredentialConfig.getSecretName();
            // no secret configured: use the static username and password
            if (secretName.isBlank()) {
                return new Credential(username.get(), password.decryptValue());
            }

            // SecretsManager
            SecretsCredential secretsCredentials = secretsCredentialConfig.getSecretsCredentials();
            // Only when refresh is true does the config replace the held credentials. Otherwise
            // the value from getSecretsCredentials is used as is.
            if (refresh) {
                secretsCredentials = secretsCredentialConfig.refresh(secretsCredentials);
            }
            return new Credential(secretsCredentials.getUsername(), secretsCredentials.getPassword());
        };
    }
}
