package com.dalsatro.n6platform.util.function;

import com.dalsatro.n6platform.util.basic.Computable;
import com.dalsatro.n6platform.util.basic.Guards;

/**
 * A checked computable (supports any throwable).
 *
 * @param <T> The result type.
 */
@FunctionalInterface
public interface ThrowableCheckedComputable<T> {
    /**
     * Compute some type of object.
     *
     * @return T a computed value.
     * @throws Throwable if error occurs during computation.
     */
    T compute() throws Throwable;

    /**
     * Lets a lambda be typed as this interface for inline chaining.
     */
    static <T> ThrowableCheckedComputable<T> of(ThrowableCheckedComputable<T> computable) {
        return computable;
    }

    /**
     * Catches Throwable, so Errors are handed to Guards.sneakyThrow as well as exceptions.
     */
    default Computable<T> unchecked() {
        return () -> {
            try {
                return compute();
            } catch (Throwable x) {
                return Guards.sneakyThrow(x);
            }
        };
    }
}
