/*
 * Provides null-aware helpers that stand in for comparisons, membership tests, defaults and
 * if/else blocks. Methods that take a CheckedRunnable or CheckedComputable call the action through
 * its unchecked() view, and only when the condition holds, so a branch that is not chosen never
 * runs. The Boolean overloads count only Boolean.TRUE as true.
 */
package com.dalsatro.n6platform.util.basic;

import com.dalsatro.n6platform.util.function.CheckedComputable;
import com.dalsatro.n6platform.util.function.CheckedRunnable;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@SuppressWarnings({"CheckStyle"})
public final class Conditions {

    private Conditions() {
    }

    public static <T, U> boolean eq(T t, U u) {
        return Objects.equals(t, u);
    }

    public static <T, U> boolean ne(T t, U u) {
        return !eq(t, u);
    }

    // A null collection or a null value always gives false, even when the collection holds null.
    public static <T> boolean in(Collection<T> col, T value) {
        return col != null && value != null && col.contains(value);
    }

    public static <T> void in(Collection<T> col, T value, CheckedRunnable action) {
        if (in(col, value)) {
            action.unchecked().run();
        }
    }

    public static <T, R> R in(Collection<T> col, T value, CheckedComputable<R> action) {
        if (in(col, value)) {
            return action.unchecked().compute();
        }
        // Null comes back both when the value is absent and when the action itself computes null.
        return null;
    }

    public static <T> void nin(Collection<T> col, T value, CheckedRunnable action) {
        if (nin(col, value)) {
            action.unchecked().run();
        }
    }

    public static <T, R> R nin(Collection<T> col, T value, CheckedComputable<R> action) {
        if (nin(col, value)) {
            return action.unchecked().compute();
        }
        return null;
    }

    public static <T> boolean nin(Collection<T> col, T value) {
        // This is not the exact negation of in: a null col gives true, but a null value is still
        // looked up, so for a list containing null, nin(list, null) is false while in is also
        // false.
        return col == null || !col.contains(value);
    }

    // Arrays follow the same null rules as the collection overloads.
    public static <T> boolean in(T[] col, T value) {
        return col != null && value != null && Arrays.asList(col).contains(value);
    }

    public static <T> boolean nin(T[] col, T value) {
        return col == null || !Arrays.asList(col).contains(value);
    }

    // Returns def unchanged when t is null; with two arguments Java picks this fixed-arity form
    // over the varargs nvl.
    public static <T> T nvl(T t, T def) {
        return nvl(t, def, Function.<T>identity());
    }

    public static <T, U> U nvl(T t, U def, Function<T, U> mapper) {
        return t == null ? def : mapper.apply(t);
    }

    // The supplier is called only when t is null, so a costly default is built lazily.
    public static <T> T nvl(T t, Supplier<T> def) {
        return t == null ? def.get() : t;
    }

    public static <T, U> U nvl(T t, Supplier<U> def, Function<T, U> mapper) {
        return t == null ? def.get() : mapper.apply(t);
    }

    @SafeVarargs
    public static <T> T nvl(T... t) {
        return nvl(Function.<T>identity(), t);
    }

    @SafeVarargs
    public static <T, U> U nvl(Function<T, U> mapper, T... t) {
        // Returns the first non-null element after mapping it, so nvl(null, "a", "b") gives "a"; a
        // null array or all-null elements give null, and the mapper is then not called.
        if (t != null) {
            for (T value : t) {
                if (value != null) {
                    return mapper.apply(value);
                }
            }
        }
        return null;
    }


    /**
     * @deprecated please use {@link #map(Object, Function)}
     */
    @Deprecated(forRemoval =  true)
    public static <T, U> U val(T t, Function<T, U> mapper) {
        return map(t, mapper);
    }

    public static <T, U> U map(T t, Function<T, U> mapper) {
        // The mapper is skipped for null, so it never receives a null argument.
        return t == null ? null : mapper.apply(t);
    }

    public static <T, U> U map(T t, U defaultVal, Function<T, U> mapper) {
        return t == null ? defaultVal : mapper.apply(t);
    }

    public static void iff(boolean cond, CheckedRunnable ifPart) {
        if (cond) {
            ifPart.unchecked().run();
        }
    }

    public static void ifNot(boolean cond, CheckedRunnable ifPart) {
        if (!cond) {
            ifPart.unchecked().run();
        }
    }

    // Only the chosen computation is evaluated.
    public static <T> T ifElse(boolean cond, CheckedComputable<T> ifVal, CheckedComputable<T> elseVal) {
        return cond ? ifVal.unchecked().compute() : elseVal.unchecked().compute();
    }

    public static void ifElse(boolean cond, CheckedRunnable ifPart, CheckedRunnable elsePart) {
        if (cond) {
            ifPart.unchecked().run();
        } else {
            elsePart.unchecked().run();
        }
    }

    // The caller has already evaluated both values before the choice is made.
    public static <T> T ifElse(boolean cond, T ifVal, T elseVal) {
        return cond ? ifVal : elseVal;
    }

    public static <T> void ifNotNull(T t, Consumer<T> consumer) {
        if (t != null) {
            consumer.accept(t);
        }
    }

    public static <T> void ifNotNull(T t, Runnable runnable) {
        if (t != null) {
            runnable.run();
        }
    }

    public static <T> void ifNull(T t, Runnable consumer) {
        if (t == null) {
            consumer.run();
        }
    }

    public static void ifEmpty(String t, Runnable runnable) {
        // Null counts as empty; a string made only of spaces does not.
        if (t == null || t.isEmpty()) {
            runnable.run();
        }
    }

    public static void ifNotEmpty(String t, Consumer<String> consumer) {
        if (t != null && !t.isEmpty()) {
            consumer.accept(t);
        }
    }

    // Runs the action when the collection is null or empty.
    public static <T> void isEmpty(Collection<T> t, Runnable runnable) {
        if (t == null || t.isEmpty()) {
            runnable.run();
        }
    }

    public static <T> void ifNotEmpty(Collection<T> t, Consumer<Collection<T>> consumer) {
        if (t != null && !t.isEmpty()) {
            consumer.accept(t);
        }
    }

    public static boolean not(boolean aBoolean) {
        return !aBoolean;
    }

    public static boolean and(boolean a1, boolean a2) {
        return a1 && a2;
    }

    public static boolean or(boolean a1, boolean a2) {
        return a1 || a2;
    }

    public static boolean and(Boolean a1, Boolean a2) {
        // A null operand counts as false, so and(null, TRUE) is false.
        return Boolean.TRUE.equals(a1) && Boolean.TRUE.equals(a2);
    }

    public static boolean or(Boolean a1, Boolean a2) {
        return Boolean.TRUE.equals(a1) || Boolean.TRUE.equals(a2);
    }

    public static boolean nTrue(Boolean a1) {
        return Boolean.TRUE.equals(a1);
    }

    public static boolean nFalse(Boolean a1) {
        // Null is neither: nTrue(null) and nFalse(null) are both false.
        return Boolean.FALSE.equals(a1);
    }

}
