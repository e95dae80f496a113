/*
 * Runnable that may throw checked exceptions; unchecked wraps it as a plain Runnable that passes
 * any caught Exception to Guards.sneakyThrow.
 */
package com.dalsatro.n6platform.util.function;

import com.dalsatro.n6platform.util.basic.Guards;

@FunctionalInterface
public interface CheckedRunnable {
    void run() throws Exception;

    static CheckedRunnable of(CheckedRunnable runnable) {
        return runnable;
    }

    default Runnable unchecked() {
        return () -> {
            try {
                run();
            } catch (Exception x) {
                Guards.sneakyThrow(x);
            }
        };
    }
}
