package com.dalsatro.n6platform.restclient;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public final class ClientUtils {

    private ClientUtils() {}

    /**
     * Strips only one trailing slash, so "a//" becomes "a/", and null stays null.
     */
    public static String fixUrl(String url) {
        if (url == null) {
            return null;
        }

        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static byte[] readStream(InputStream inputStream) throws IOException {
        // The try-with-resources closes the stream even when the read throws.
        try (InputStream stream = inputStream) {
            return inputStream.readAllBytes();
        }
    }

    /**
     * Only negative values are rejected, so zero passes. The value is returned so the check can be
     * used inline.
     */
    public static int assertIsPositive(int value, String field) {
        if (value < 0) {
            throw new IllegalArgumentException(field + " must be positive value");
        }
        return value;
    }

    /**
     * Pool with no core threads, so idle threads end after one minute. The queue holds one task.
     * When all threads are busy and the queue is full, CallerRunsPolicy runs the task on the
     * submitting thread, which slows down callers.
     */
    public static ExecutorService executorService(int maxParallelRequests, final String namePrefix) {
        assertIsPositive(maxParallelRequests, "maxParallelRequests");
        return new ThreadPoolExecutor(0, maxParallelRequests,
                1L, TimeUnit.MINUTES,
                new ArrayBlockingQueue<>(1),
                new ThreadFactory() {

                    private final AtomicInteger count = new AtomicInteger(0);

                    @Override
                    public Thread newThread(Runnable r) {
                        // Threads are named prefix1, prefix2 and so on, numbered in creation
                        // order.
                        return new Thread(r, namePrefix + count.incrementAndGet());
                    }
                },
                new ThreadPoolExecutor.CallerRunsPolicy());
    }

    /**
     * Null or empty input is returned as the same object. Otherwise a new list is built.
     */
    public static List<String> escapeEntityIds(List<String> entityIds) {
        if (entityIds == null || entityIds.isEmpty()) {
            return entityIds;
        }

        return entityIds.stream()
                .map(ClientUtils::escapeEntityId)
                .collect(Collectors.toList());
    }

    /**
     * Wraps an entity-id containing a comma in double quotes so it is kept as one value
     * in a comma separated request parameter list.
     *
     * @param in entity-id or null/blank
     * @return if entity contains comma and not wrapped in double quotes, will wrap in double quotes, otherwise will return entityId
     */
    public static String escapeEntityId(String in) {
        if (in == null || in.isBlank()) {
            return in;
        }

        if (in.indexOf(',') == -1) {
            // found no comma
            return in;
        }

        // A value that already starts and ends with a quote is left as is, so escaping twice
        // changes nothing.
        if (in.charAt(0) == '"' && in.charAt(in.length() - 1) == '"') {
            // already wrapped in double quotes
            return in;
        }

        // has a comma and NOT wrapped in double quotes
        return '"' + in + '"';
    }
}
