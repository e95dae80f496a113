/*
 * Consumer that may throw checked exceptions, with composition and a bridge to
 * java.util.function.Consumer.
 */
package com.dalsatro.n6platform.util.function;

import com.dalsatro.n6platform.util.basic.Guards;

import java.util.function.Consumer;

@FunctionalInterface
public interface CheckedConsumer<T> {
    void accept(T t) throws Exception;

    /**
     * Guards.notNull is called on after when composing. The returned consumer runs this one first,
     * and if that throws, after is not run.
     */
    default CheckedConsumer<T> andThen(CheckedConsumer<? super T> after) {
        Guards.notNull(after, "after");
        return (T t) -> {
            accept(t);
            after.accept(t);
        };
    }

    static <T> CheckedConsumer<T> of(CheckedConsumer<T> consumer) {
        return consumer;
    }

    /**
     * Any Exception from accept goes to Guards.sneakyThrow, so the result fits the Consumer
     * signature, which declares no checked exceptions.
     */
    default Consumer<T> unchecked() {
        return (t) -> {
            try {
                accept(t);
            } catch (Exception x) {
                Guards.sneakyThrow(x);
            }
        };
    }
}
