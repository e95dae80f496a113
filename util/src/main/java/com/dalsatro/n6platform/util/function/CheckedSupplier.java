/*
 * Supplier that may throw checked exceptions; unchecked adapts it to java.util.function.Supplier,
 * sending any Exception to Guards.sneakyThrow and returning its result to satisfy the type.
 */
package com.dalsatro.n6platform.util.function;

import com.dalsatro.n6platform.util.basic.Guards;

import java.util.function.Supplier;

@FunctionalInterface
public interface CheckedSupplier<T> {
    T get() throws Exception;

    static <T> CheckedSupplier<T> of(CheckedSupplier<T> computable) {
        return computable;
    }

    default Supplier<T> unchecked() {
        return () -> {
            try {
                return get();
            } catch (Exception x) {
                return Guards.sneakyThrow(x);
            }
        };
    }
}
