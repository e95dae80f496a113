/*
 * Enumerates three update strategy values: standard, rolling and blue-green.
 */
package com.dalsatro.n6platform.cloud;

public enum UpdateStrategy {

    STANDARD,
    ROLLING,
    BLUE_GREEN
}
