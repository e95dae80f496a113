/*
 * Caches the value of a wrapped Supplier and returns it until the value is null, the validator
 * rejects it or, when a positive duration is set, the duration has passed. Reads use volatile
 * fields without locking, while recomputation runs under the instance monitor, which clear also
 * takes.
 */
package com.dalsatro.n6platform.util.function;

import java.util.function.Predicate;
import java.util.function.Supplier;

public class MemoizingSupplier<T> implements Supplier<T> {

    private final Supplier<T> supplier;
    private final Predicate<T> validator;
    private final long durationsMs;

    /**
     * Null means nothing is cached, so a supplier that returns null is called again on every get.
     */
    private volatile T tVal;
    /**
     * Stays zero until the first timed computation, which forces a recompute on the first get.
     */
    private volatile long expiresAtMs;

    public MemoizingSupplier(Supplier<T> supplier) {
        this(supplier, t -> true);
    }

    public MemoizingSupplier(Supplier<T> supplier, Predicate<T> validator) {
        this(supplier, validator, 0L);
    }

    /**
     * @param durationsMs,<=0 means no expiring
     */
    public MemoizingSupplier(Supplier<T> supplier, Predicate<T> validator, long durationsMs) {
        this.validator = validator;
        this.supplier = supplier;
        this.durationsMs = durationsMs;
    }

    @Override
    public T get() {
        return compute(tVal);
    }

    private T compute(T result) {
        //compute with expiring
        if (durationsMs > 0) {
            long expiresAt = expiresAtMs;
            long now = System.currentTimeMillis();
            // Expiry compares now minus expiresAt with zero. With durationsMs of 5000 and a
            // computation at 1000, get returns the cached value up to 5999 and recomputes at 6000.
            boolean reCompute = expiresAt == 0 || now - expiresAt >= 0;
            if (result != null && !reCompute && validator.test(result)) {
                return result;
            } else {
                T val;
                synchronized (MemoizingSupplier.this) {
                    val = compute();
                    // The deadline counts from now, which was read before the supplier ran.
                    expiresAtMs = now + durationsMs;
                }
                return val;
            }
        } else {
            //compute without expiring
            if (result != null && validator.test(result)) {
                return result;
            } else {
                return compute();
            }
        }
    }

    private synchronized T compute() {
        T val = supplier.get();
        tVal = val;
        return val;
    }

    public synchronized void clear() {
        this.tVal = null;
    }


    public boolean isPresent() {
        return tVal != null;
    }


    public void ifPresent(CheckedConsumer<T> action) {
        T val = tVal;
        if (val != null) {
            action.unchecked().accept(val);
        }
    }
}
