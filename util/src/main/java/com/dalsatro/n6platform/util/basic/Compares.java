/*
 * Picks the larger or smaller of values by a Comparator or by natural order, and wraps comparator
 * results as boolean tests; the two-argument maxOf and minOf handle nulls through the private
 * helpers.
 */
package com.dalsatro.n6platform.util.basic;

import java.util.Arrays;
import java.util.Comparator;

@SuppressWarnings("CheckStyle")
public class Compares {

    public static <T> T maxOf(T o1, T o2, Comparator<T> comparator) {
        // A null side is ignored, so maxOf(null, 5, c) gives 5 and only two nulls give null; on a
        // tie o1 is returned.
        return isAnyNull(o1, o2) ? anyNonNull(o1, o2) : comparator.compare(o1, o2) >= 0 ? o1 : o2;
    }

    public static <T> T minOf(T o1, T o2, Comparator<T> comparator) {
        return isAnyNull(o1, o2) ? anyNonNull(o1, o2) : comparator.compare(o1, o2) <= 0 ? o1 : o2;
    }

    @SafeVarargs
    public static <T> T maxOf(Comparator<T> comparator, T... o1) {
        // An empty array yields null through orElse.
        return Arrays.stream(o1).max(comparator).orElse(null);
    }

    @SafeVarargs
    public static <T> T minOf(Comparator<T> comparator, T... o1) {
        return Arrays.stream(o1).min(comparator).orElse(null);
    }

    /**
     * The same rules apply with natural order: minOf(3, null) is 3, and equal values return o1.
     */
    public static <T extends Comparable<T>> T maxOf(final T o1, final T o2) {
        return isAnyNull(o1, o2) ? anyNonNull(o1, o2) : o1.compareTo(o2) >= 0 ? o1 : o2;
    }

    public static <T extends Comparable<T>> T minOf(final T o1, final T o2) {
        return isAnyNull(o1, o2) ? anyNonNull(o1, o2) : o1.compareTo(o2) <= 0 ? o1 : o2;
    }

    /**
     * These tests do no null handling, so any nulls go straight to the comparator.
     */
    public static <T> boolean isLessThan(T o1, T o2, Comparator<T> comparator) {
        return comparator.compare(o1, o2) < 0;
    }

    public static <T> boolean isLessOrEqualTo(T o1, T o2, Comparator<T> comparator) {
        return comparator.compare(o1, o2) <= 0;
    }

    public static <T> boolean isGreaterThan(T o1, T o2, Comparator<T> comparator) {
        return comparator.compare(o1, o2) > 0;
    }

    public static <T> boolean isGreaterOrEqualTo(T o1, T o2, Comparator<T> comparator) {
        return comparator.compare(o1, o2) >= 0;
    }

    private static <T> T anyNonNull(T o1, T o2) {
        return o1 == null ? o2 : o1;
    }

    private static <T> boolean isAnyNull(T o1, T o2) {
        return o1 == null || o2 == null;
    }
}
