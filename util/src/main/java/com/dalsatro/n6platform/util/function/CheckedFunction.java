/*
 * Function that may throw checked exceptions. The of method lets a lambda be typed as one, and
 * unchecked adapts it to java.util.function.Function.
 */
package com.dalsatro.n6platform.util.function;

import com.dalsatro.n6platform.util.basic.Guards;

import java.util.function.Function;

@FunctionalInterface
public interface CheckedFunction<T, R> {
    R apply(T t) throws Exception;

    static <T, R> CheckedFunction<T, R> of(CheckedFunction<T, R> computable) {
        return computable;
    }

    default Function<T, R> unchecked() {
        return t -> {
            try {
                return apply(t);
            } catch (Exception x) {
                // Returning the sneakyThrow call gives the catch branch a value of type R, so the
                // lambda compiles.
                return Guards.sneakyThrow(x);
            }
        };
    }
}
