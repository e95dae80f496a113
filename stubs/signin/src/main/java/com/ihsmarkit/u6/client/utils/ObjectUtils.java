/*
 * Stand-in for the sign-in library com.ihsmarkit.u6.client, not the real one. It reaches no server:
 * tokens are HMAC-SHA256 JWTs keyed by the U6 server address the client is built with, made and
 * checked in process.
 */
package com.ihsmarkit.u6.client.utils;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * The value, or the default when the value is null.
     */
    public static <T> T nvl(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }
}
