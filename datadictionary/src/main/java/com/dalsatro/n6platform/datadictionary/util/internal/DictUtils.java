package com.dalsatro.n6platform.datadictionary.util.internal;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Objects;
import java.util.function.Function;

/**
 * Small static helpers shared by the library: running code that throws checked exceptions as
 * unchecked, argument checks and string helpers.
 */
public final class DictUtils {
    private DictUtils() {
    }

    /**
     * Runtime exceptions and errors pass unchanged; checked ones are wrapped in a RuntimeException.
     */
    public static <T> T unchecked(ComputableWithError<T> computable) {
        try {
            return computable.compute();
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t.getMessage(), t);
        }
    }

    /**
     * Any failure is replaced by a RuntimeException with the given message and the failure as cause.
     */
    public static <T> T unchecked(ComputableWithError<T> computable, String message) {
        return unchecked(computable, t -> new RuntimeException(message, t));
    }

    /**
     * Any failure is turned into the exception the mapper gives for it.
     */
    public static <T> T unchecked(ComputableWithError<T> computable, Function<Throwable, ? extends RuntimeException> mapper) {
        try {
            return computable.compute();
        } catch (Throwable t) {
            throw mapper.apply(t);
        }
    }

    public static void unchecked(RunnableWithIOException runnable) {
        try {
            runnable.run();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Runs the body and ignores an IOException.
     */
    public static void swallowIO(RunnableWithIOException runnable) {
        try {
            runnable.run();
        } catch (IOException ignored) {
        }
    }

    public static <T> T notNull(T value, String name) {
        return Objects.requireNonNull(value, name + " must not be null");
    }

    public static boolean contains(String[] values, String value) {
        if (values != null) {
            for (String v : values) {
                if (Objects.equals(v, value)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Replaces the first occurrence of search in text. A null or empty text or search gives text.
     */
    public static String replaceOnce(String text, String search, String replacement) {
        if (text == null || search == null || search.isEmpty() || replacement == null) {
            return text;
        }
        int index = text.indexOf(search);
        return index < 0 ? text : text.substring(0, index) + replacement + text.substring(index + search.length());
    }
}
