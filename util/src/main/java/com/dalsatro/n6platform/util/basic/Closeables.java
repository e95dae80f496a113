/*
 * Closes any object that is an AutoCloseable and ignores everything else, including null;
 * closeQuietly passes close() to Guards.swallowR, while close passes it to Guards.uncheckedR.
 */
package com.dalsatro.n6platform.util.basic;

@SuppressWarnings({"CheckStyle", "PMD.ShortClassName"})
public final class Closeables {

    private Closeables() {
    }

    public static void closeQuietly(Object obj) {
        if (obj instanceof AutoCloseable) {
            Guards.swallowR(((AutoCloseable) obj)::close);
        }
    }

    public static void close(Object obj) {
        if (obj instanceof AutoCloseable) {
            Guards.uncheckedR(((AutoCloseable) obj)::close);
        }
    }

}
