/*
 * Supplier-like callback whose compute step may throw any Throwable, including checked exceptions.
 */
package com.dalsatro.n6platform.datadictionary.util.internal;

public interface ComputableWithError<T> {
    T compute() throws Throwable;
}
