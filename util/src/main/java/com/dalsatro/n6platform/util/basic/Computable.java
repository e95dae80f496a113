/*
 * Declares a no-argument computation that returns a value and declares no checked exceptions.
 */
package com.dalsatro.n6platform.util.basic;

@FunctionalInterface
public interface Computable<T> {

    T compute();

}
