/*
 * Declares a no-argument computation that returns a value and may throw any Throwable.
 */
package com.dalsatro.n6platform.util.basic;

public interface ComputableWithThrowable<T> {
    T compute() throws Throwable;
}
