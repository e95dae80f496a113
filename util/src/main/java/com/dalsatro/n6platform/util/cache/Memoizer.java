/*
 * Wraps another Computable so that each key's result is computed once and then shared. compute
 * stores one FutureTask per key in a concurrent map, so concurrent callers for the same key wait
 * on a single computation instead of repeating it. A failed computation is dropped from the map,
 * so a later call retries it. The other methods inspect or evict entries directly; an eviction
 * only affects later calls, because callers already holding a future still receive its value.
 */
package com.dalsatro.n6platform.util.cache;

import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class Memoizer<K, V> implements Computable<K, V> {

    private final Computable<K, V> computable;

    private final ConcurrentMap<K, FutureTask<V>> cache = new ConcurrentHashMap<>();

    /**
     * When false, an entry lives only while its computation runs, so only concurrent callers share
     * the result.
     */
    private final boolean cacheValue;

    public Memoizer(Computable<K, V> computable) {
        this(computable, true);
    }

    public Memoizer(Computable<K, V> computable, boolean cache) {
        this.computable = computable;
        this.cacheValue = cache;
    }

    public V compute(final K key) {
        Future<V> f = cache.get(key);
        if (f == null) {
            FutureTask<V> ft = new FutureTask<V>(new Callable<V>() {
                public V call() throws Exception {
                    return computable.compute(key);
                }
            });
            // putIfAbsent decides the winner: only the thread whose task was inserted runs it, and
            // every other caller waits on the stored task.
            f = cache.putIfAbsent(key, ft);
            if (f == null) {
                f = ft;
                try {
                    ft.run();
                } catch (Throwable t) {
                    cache.remove(key, f);
                    throw new RuntimeException(t);
                }
                if (!this.cacheValue) {
                    cache.remove(key, ft);
                }
            }
        }
        try {
            return f.get();
        } catch (ExecutionException e) {
            // Removing only this failed task lets the next call for the key recompute it, without
            // disturbing a newer entry.
            cache.remove(key, f);
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    public Collection<K> keySet() {
        return cache.keySet();
    }

    public void clear() {
        cache.clear();
    }

    public V removeKey(K k) {
        try {
            FutureTask<V> value = cache.remove(k);
            return value == null ? null : value.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public boolean removeKeyAndValue(K k, V v) {
        try {
            FutureTask<V> ft = cache.get(k);
            if (ft == null) {
                return false;
            }
            V value = ft.get();
            // Compares by reference identity, not equals, and removes the entry only if it still
            // maps to the same task.
            return value == v && cache.remove(k, ft);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public boolean containsKey(K k) {
        return cache.containsKey(k);
    }

}
