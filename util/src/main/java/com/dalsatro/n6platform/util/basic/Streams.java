/*
 * Null-tolerant helpers that build sequential streams from arrays, iterables, iterators, streams
 * and loose values, and turn streams or iterators back into lists, sets, iterables, first or last
 * elements and counts. A null source of any kind yields an empty stream, empty collection, null
 * element or zero instead of an exception. The collect and first or last helpers route through one
 * another: for example, first(Stream) maps to first(Iterator, mapper) and toSet(Iterable...) goes
 * through of(Iterable...). Streams built from iterators are unsized and non-parallel, and only the
 * ofClosable variants close their iterator when the stream is closed.
 */
package com.dalsatro.n6platform.util.basic;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Spliterators;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import static com.dalsatro.n6platform.util.basic.Conditions.iff;
import static java.util.Collections.emptyIterator;
import static java.util.Collections.emptyList;
import static java.util.Collections.emptySet;
import static java.util.function.Function.identity;

public final class Streams {

    private Streams() {
    }

    @SafeVarargs
    public static <T> Stream<T> of(Stream<T>... streams) {
        // Flattens the given streams in order; a null varargs array yields an empty stream rather
        // than failing in Stream.of.
        return streams == null ? Stream.empty() : Stream.of(streams).flatMap(stream -> stream);
    }

    @SafeVarargs
    public static <T> Stream<T> of(T[]... arrays) {
        return arrays == null ? Stream.empty() : Arrays.stream(arrays).flatMap(Arrays::stream);
    }

    public static <T> Stream<T> of(T t) {
        return t == null ? Stream.empty() : Stream.of(t);
    }

    /**
     * Prepends a single element to an array; each null argument is dropped, so of(null, arr)
     * streams just arr and of(x, null) streams just x.
     */
    public static <T> Stream<T> of(T t, T[] array) {
        if (t == null && array == null) {
            return Stream.empty();
        }
        if (array == null) {
            return Stream.of(t);
        }
        if (t == null) {
            return Arrays.stream(array);
        }
        return Stream.concat(Stream.of(t), Arrays.stream(array));
    }

    public static <T> Stream<T> of(T t1, T t2, T[] array) {
        if (t1 == null && t2 == null && array == null) {
            return Stream.empty();
        }
        // Only the two loose values are null-filtered; null elements inside the array pass
        // through, e.g. of(null, b, {c, null}) yields b, c, null.
        return array == null ?
                Stream.of(t1, t2).filter(Objects::nonNull) :
                Stream.concat(Stream.of(t1, t2).filter(Objects::nonNull), Arrays.stream(array));
    }

    @SafeVarargs
    public static <T> Stream<T> of(T t1, T t2, T t3, T... array) {
        if (t1 == null && t2 == null && t3 == null && array == null) {
            return Stream.empty();
        }
        return array == null ?
                Stream.of(t1, t2, t3).filter(Objects::nonNull) :
                Stream.concat(Stream.of(t1, t2, t3).filter(Objects::nonNull), Arrays.stream(array));
    }

    @SafeVarargs
    public static <R, T> Stream<T> of(Function<R, T> f, T t1, T t2, T t3, R... array) {
        if (t1 == null && t2 == null && t3 == null && array == null) {
            return Stream.empty();
        }
        return array == null ?
                Stream.of(t1, t2, t3).filter(Objects::nonNull) :
                Stream.concat(Stream.of(t1, t2, t3).filter(Objects::nonNull), Arrays.stream(array).map(f));
    }

    /**
     * Each null argument is dropped; when only the stream is present it is returned as is, not
     * wrapped.
     */
    public static <T> Stream<T> of(T t, Stream<T> stream) {
        if (t == null && stream == null) {
            return Stream.empty();
        }
        if (stream == null) {
            return Stream.of(t);
        }
        if (t == null) {
            return stream;
        }
        return Stream.concat(Stream.of(t), stream);
    }

    public static <T> Stream<T> of(T t1, T t2, Stream<T> stream) {
        if (t1 == null && t2 == null && stream == null) {
            return Stream.empty();
        }
        return stream == null ?
                Stream.of(t1, t2).filter(Objects::nonNull) :
                Stream.concat(Stream.of(t1, t2).filter(Objects::nonNull), stream);
    }

    public static <T> Stream<T> of(T[] array) {
        return array == null ? Stream.empty() : Arrays.stream(array);
    }

    public static <T> Stream<T> of(Iterable<T> iterable) {
        return iterable == null ? Stream.empty() : StreamSupport.stream(iterable.spliterator(), false);
    }

    /**
     * Characteristics of 0 and an unknown size mean the stream makes no ordering or sizing claims
     * about the iterator.
     */
    public static <T> Stream<T> of(Iterator<T> iterator) {
        return iterator == null
                ? Stream.empty()
                : StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator, 0), false);
    }

    /**
     * Uses the iterable's iterator so that, if that iterator is Closeable, closing the returned
     * stream closes it too.
     */
    public static <T> Stream<T> ofClosable(Iterable<T> iterable) {
        return iterable == null ? Stream.empty() : ofClosable(iterable.iterator());

    }

    /**
     * The close handler runs only when close() is called on the returned stream, e.g. by
     * try-with-resources; a stream that is merely consumed does not close the iterator.
     */
    public static <T> Stream<T> ofClosable(Iterator<T> iterator) {
        return iterator == null
                ? Stream.empty()
                : StreamSupport
                .stream(Spliterators.spliteratorUnknownSize(iterator, 0), false)
                .onClose(closeHandler(iterator));


    }

    /**
     * The Closeable check happens at close time, so any iterator can be passed and non-closeable
     * ones are left alone.
     */
    private static <T> Runnable closeHandler(Iterator<T> iterator) {
        // the cast is deferred so that non-closeable iterators are skipped
        return () -> iff(iterator instanceof Closeable, () -> ((Closeable) iterator).close());
    }

    @SafeVarargs
    public static <T> Stream<T> of(Iterable<T>... iterable) {
        // Each iterable's spliterator is requested lazily as flatMap reaches it, and the results
        // are concatenated in argument order.
        return iterable == null
                ? Stream.empty()
                : Stream.of(iterable)
                .map(Iterable::spliterator)
                .flatMap(s -> StreamSupport.stream(s, false));
    }

    @SafeVarargs
    public static <T> Stream<T> of(Iterator<T>... iterators) {
        return iterators == null
                ? Stream.empty()
                : Stream.of(iterators)
                .flatMap(itr ->
                        StreamSupport.stream(Spliterators.spliteratorUnknownSize(itr, 0), false));
    }

    public static <T> T first(Stream<T> stream) {
        return first(stream, identity());
    }

    public static <T> T first(Iterable<T> iterable) {
        return first(iterable, identity());
    }

    public static <T> T first(Iterator<T> iterator) {
        return first(iterator, identity());
    }

    /**
     * Pulls only the first element through the stream's iterator; the stream itself is neither
     * closed nor fully consumed.
     */
    public static <T, U> U first(Stream<T> stream, Function<T, U> mapper) {
        return stream == null ? null : first(stream.iterator(), mapper);
    }

    public static <T, U> U first(Iterable<T> iterable, Function<T, U> mapper) {
        if (iterable == null) {
            return null;
        }
        // A List is read by index so no iterator is created; an empty list gives null without
        // calling the mapper.
        if (iterable instanceof List<T>) {
            List<T> list = (List<T>) iterable;
            return list.isEmpty() ? null : mapper.apply(list.get(0));
        }
        return first(iterable.iterator(), mapper);
    }

    public static <T, U> U first(Iterator<T> iterator, Function<T, U> mapper) {
        if (iterator == null) {
            return null;
        }
        // Advances the iterator by one element; a null result can mean either an empty source or a
        // first element that maps to null.
        return iterator.hasNext() ? mapper.apply(iterator.next()) : null;
    }

    public static <T> T last(Stream<T> stream) {
        return last(stream, identity());
    }

    public static <T> T last(Iterable<T> iterable) {
        return last(iterable, identity());
    }

    public static <T> T last(Iterator<T> iterator) {
        return last(iterator, identity());
    }

    public static <T, U> U last(Stream<T> stream, Function<T, U> mapper) {
        return stream == null ? null : last(stream.iterator(), mapper);
    }

    public static <T, U> U last(Iterable<T> iterable, Function<T, U> mapper) {
        if (iterable == null) {
            return null;
        }
        // For a List, last is found by index in one step, e.g. size 3 reads get(2).
        if (iterable instanceof List<T>) {
            List<T> list = (List<T>) iterable;
            return list.isEmpty() ? null : mapper.apply(list.get(list.size() - 1));
        }
        return last(iterable.iterator(), mapper);
    }

    /**
     * Other sources are walked to the end, so the iterator is fully consumed and the cost grows
     * with its length.
     */
    public static <T, U> U last(Iterator<T> iterator, Function<T, U> mapper) {
        if (iterator == null || !iterator.hasNext()) {
            return null;
        }
        T current;
        do {
            current = iterator.next();
        } while (iterator.hasNext());
        return mapper.apply(current);
    }

    public static long count(Stream<?> stream) {
        return stream == null ? 0 : stream.count();
    }

    public static <T> Iterable<T> iterable(Stream<T> stream) {
        // The returned Iterable calls stream.iterator() on each use, so it can be iterated only
        // once; a second loop hits an already consumed stream, which Stream rejects.
        return stream == null ? emptyList() : stream::iterator;
    }

    public static <T> Iterator<T> iterator(Stream<T> stream) {
        return stream == null ? emptyIterator() : stream.iterator();
    }

    public static <T> Stream<T> stream(Iterator<T> itr) {
        return itr == null
                ? Stream.empty()
                : StreamSupport.stream(Spliterators.spliteratorUnknownSize(itr, 0), false);
    }

    public static <T> Stream<T> stream(Iterable<T> iterable) {
        return iterable == null
                ? Stream.empty()
                : StreamSupport.stream(iterable.spliterator(), false);
    }

    /**
     * The only helper here that asks for a parallel stream; all the others pass false.
     */
    public static <T> Stream<T> parallelStream(Iterable<T> iterable) {
        return iterable == null
                ? Stream.empty()
                : StreamSupport.stream(iterable.spliterator(), true);
    }

    public static <T> List<T> list(Stream<T> stream) {
        // A null stream gives the shared empty list, while a real stream gives whatever
        // Collectors.toList builds, so callers should not assume the result can be modified.
        return stream == null ? emptyList() : stream.collect(Collectors.toList());
    }

    public static <T extends Comparable<T>> List<T> sortedList(Stream<T> stream) {
        return stream == null ? emptyList() : stream.sorted().collect(Collectors.toList());
    }

    public static <T extends Comparable<T>> List<T> sortedList(Stream<T> stream, Comparator<T> comparator) {
        return stream == null ? emptyList() : stream.sorted(comparator).collect(Collectors.toList());
    }

    public static <T> Set<T> set(Stream<T> stream) {
        return stream == null ? emptySet() : stream.collect(Collectors.toSet());
    }

    @SafeVarargs
    public static <T> Set<T> toSet(Iterable<T>... iterables) {
        // A null varargs array is handled by of(Iterable...) and gives an empty set; duplicates
        // across the iterables collapse.
        return of(iterables).collect(Collectors.toSet());
    }

    @SafeVarargs
    public static <T> List<T> toList(Iterable<T>... iterables) {
        return of(iterables).collect(Collectors.toList());
    }

    public static <T> List<T> list(Iterator<T> iterator) {
        return list(iterator, identity());
    }

    public static <T> Set<T> set(Iterator<T> iterator) {
        return set(iterator, identity());
    }

    public static <T, U> List<U> list(Iterator<T> iterator, Function<T, U> mapper) {
        // An empty or null iterator returns the immutable empty list, whereas a non-empty one
        // returns a fresh mutable ArrayList.
        if (iterator == null || !iterator.hasNext()) {
            return emptyList();
        }

        final List<U> list = new ArrayList<>();

        while (iterator.hasNext()) {
            list.add(mapper.apply(iterator.next()));
        }

        return list;
    }

    /**
     * Mapped values that compare equal are kept once, so the set can be smaller than the number of
     * elements read.
     */
    public static <T, U> Set<U> set(Iterator<T> iterator, Function<T, U> mapper) {
        if (iterator == null || !iterator.hasNext()) {
            return emptySet();
        }

        final Set<U> set = new HashSet<>();

        while (iterator.hasNext()) {
            set.add(mapper.apply(iterator.next()));
        }

        return set;
    }

    @SafeVarargs
    public static <T, U> Set<U> toSet(Function<T, U> mapper, Iterable<T>... iterables) {
        return of(iterables).map(mapper).collect(Collectors.toSet());
    }

    @SafeVarargs
    public static <T, U> List<U> toList(Function<T, U> mapper, Iterable<T>... iterables) {
        return of(iterables).map(mapper).collect(Collectors.toList());
    }


}
