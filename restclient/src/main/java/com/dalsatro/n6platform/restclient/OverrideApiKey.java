package com.dalsatro.n6platform.restclient;

/**
 * Allows the configured api key to be replaced by another value.
 */
public interface OverrideApiKey {

    /**
     * Replaces the api key. This interface sets no rule for null or blank input.
     */
    void overrideApiKey(String apiKey);
}
