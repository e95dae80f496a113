/*
 * Turns possibly null boxed Boolean, Long and Integer values into primitives, substituting a
 * caller-supplied default for null; the one-argument Boolean form defaults to false.
 */
package com.dalsatro.n6platform.util.basic;

public final class UnboxUtils {
    private UnboxUtils() {
    }

    public static boolean unbox(Boolean value) {
        return unbox(value, false);
    }

    public static boolean unbox(Boolean value, boolean defaultValue) {
        return value == null ? defaultValue : value.booleanValue();
    }

    public static long unbox(Long value, long defaultValue) {
        return value == null ? defaultValue : value.longValue();
    }

    public static int unbox(Integer value, int defaultValue) {
        return value == null ? defaultValue : value.intValue();
    }
}
