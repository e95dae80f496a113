/*
 * Declares a single-method contract that maps a key to a computed value.
 */
package com.dalsatro.n6platform.util.cache;

public interface Computable<K, V> {
    V compute(K key);
}
