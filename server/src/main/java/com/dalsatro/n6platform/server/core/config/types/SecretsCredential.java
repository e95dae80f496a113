package com.dalsatro.n6platform.server.core.config.types;

/**
 * User name and password read from a secret; engine names the kind of store they are for.
 */
public class SecretsCredential {

    private final String username;
    private final String password;
    private final String engine;

    public SecretsCredential(String username, String password, String engine) {
        this.username = username;
        this.password = password;
        this.engine = engine;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getEngine() {
        return engine;
    }

}
