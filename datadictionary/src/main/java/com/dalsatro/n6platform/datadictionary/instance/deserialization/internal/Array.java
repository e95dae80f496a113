/*
 * Growable, append-only buffers for primitive longs, primitive booleans and objects, for
 * collecting values when their count is not known in advance. Each buffer holds a backing array
 * and a size. add grows the backing array by about half when it is full. get checks the index
 * against size, and array() returns a trimmed copy holding exactly the elements that were added.
 * All three classes share the static newCapacity and checkIndex helpers.
 */
package com.dalsatro.n6platform.datadictionary.instance.deserialization.internal;

import java.util.Arrays;
import java.util.stream.Stream;

public final class Array {

    private Array() { }

    public static ArrayOfLong ofLong(int capacity) {
        return new ArrayOfLong(capacity);
    }

    public static ArrayOfBoolean ofBoolean(int capacity) {
        return new ArrayOfBoolean(capacity);
    }

    public static <T> ArrayOfObject<T> ofObject(int capacity) {
        return new ArrayOfObject<>(capacity);
    }

    /**
     * Checks the index against size rather than capacity, so allocated but unfilled slots are
     * refused. A negative index passes this check and fails at the array access with an
     * ArrayIndexOutOfBoundsException.
     */
    private static void checkIndex(int index, int size) {
        if (index >= size) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        }
    }

    public static class ArrayOfLong {
        private long[] data;
        private int size;

        private ArrayOfLong(int capacity) {
            data = new long[capacity];
        }

        public void add(long element) {
            // Grows only when every slot is taken; a buffer created with capacity 0 gets exactly
            // one slot on its first add.
            if (size == data.length) {
                data = ensureCapacity(size + 1);
            }
            data[size++] = element;
        }

        private long[] ensureCapacity(int minCapacity) {
            return Arrays.copyOf(data, newCapacity(minCapacity, data.length));
        }

        public int size() {
            return size;
        }

        public long get(int index) {
            checkIndex(index, size);
            return data[index];
        }

        /**
         * Returns a copy, so later adds do not change the returned array.
         */
        public long[] array() {
            return Arrays.copyOf(data, size);
        }

        @Override
        public String toString() {
            return Arrays.toString(array());
        }
    }

    public static class ArrayOfBoolean {
        private boolean[] data;
        private int size;

        private ArrayOfBoolean(int capacity) {
            data = new boolean[capacity];
        }

        public void add(boolean element) {
            if (size == data.length) {
                data = ensureCapacity(size + 1);
            }
            data[size++] = element;
        }

        private boolean[] ensureCapacity(int minCapacity) {
            return Arrays.copyOf(data, newCapacity(minCapacity, data.length));
        }

        public int size() {
            return size;
        }

        public boolean get(int index) {
            checkIndex(index, size);
            return data[index];
        }

        public boolean[] array() {
            return Arrays.copyOf(data, size);
        }

        @Override
        public String toString() {
            return Arrays.toString(array());
        }
    }

    public static class ArrayOfObject<T> {
        private Object[] data;
        private int size;

        private ArrayOfObject(int capacity) {
            data = new Object[capacity];
        }

        /**
         * Accepts any Object; the type T is applied only when reading, through the unchecked cast
         * in get or the typed copy in array.
         */
        public void add(Object element) {
            if (size == data.length) {
                data = ensureCapacity(size + 1);
            }
            data[size++] = element;
        }

        private Object[] ensureCapacity(int minCapacity) {
            return Arrays.copyOf(data, newCapacity(minCapacity, data.length));
        }

        public int size() {
            return size;
        }

        public T get(int index) {
            checkIndex(index, size);
            @SuppressWarnings("unchecked")
            T t = (T) data[index];
            return t;
        }

        public T[] array(Class<T[]> clazz) {
            // Arrays.copyOf with a target array class throws an ArrayStoreException if an element
            // is not an instance of that component type.
            return Arrays.copyOf(data, size, clazz);
        }

        @Override
        public String toString() {
            return Arrays.toString(Arrays.copyOf(data, size));
        }

        public Stream<T> stream(Class<T[]> clazz) {
            return Arrays.stream(array(clazz));
        }
    }

    /**
     * Grows by half the old capacity, or to minCapacity if that is not larger. For example, 4
     * becomes 6; 1 becomes 2, because 1 >> 1 is 0; and 0 becomes 1.
     */
    private static int newCapacity(int minCapacity, int oldCapacity) {
        int newCapacity = oldCapacity + (oldCapacity >> 1);
        if (newCapacity - minCapacity <= 0) {
            newCapacity = minCapacity;
        }
        return newCapacity;
    }

}
