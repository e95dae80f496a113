package com.dalsatro.n6platform.util.function;

import com.dalsatro.n6platform.util.basic.Computable;
import com.dalsatro.n6platform.util.basic.Guards;

/**
 * A checked computable (supports checked exceptions).
 *
 * @param <T> The result type.
 */
@FunctionalInterface
public interface CheckedComputable<T> {
    /**
     * Compute some type of object.
     *
     * @return T a computed value.
     * @throws Exception if error occurs during computation.
     */
    T compute() throws Exception;

    /**
     * Lets a lambda be typed as this interface inline, for example to call unchecked() on it
     * directly.
     */
    static <T> CheckedComputable<T> of(CheckedComputable<T> computable) {
        return computable;
    }

    /**
     * The returned Computable does not declare Exception; any caught exception is handed to
     * Guards.sneakyThrow.
     */
    default Computable<T> unchecked() {
        return () -> {
            try {
                return compute();
            } catch (Exception x) {
                return Guards.sneakyThrow(x);
            }
        };
    }
}
