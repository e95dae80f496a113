/*
 * Holds the unit label strings as constants; the private constructor keeps the class from ever
 * being instantiated.
 */
package com.dalsatro.n6platform.server.core.content.stats;

/**
 * This class contains all possible units
 *
 */
public final class Units {
    public static final String PERCENTAGE = "%";
    public static final String PERCENTAGE_RATIO = "%R";
    public static final String BYTES = "bytes";
    public static final String BYTES_SECOND = "bytes/s";
    public static final String MS = "ms";

    private Units() {
    }
}
