package com.dalsatro.n6platform.restclient;

/**
 * A username and password pair handed out by a {@link CredentialProvider}.
 */
public class Credential {

    private final String username;
    private final String password;

    public Credential(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
