/*
 * Holds each thread's current span. startSpan makes a new span a child of the current one and
 * makes it current. Span.stop calls setCurrentSpan to restore the parent.
 */
package com.dalsatro.n6platform.util.tracer;

import java.util.function.Consumer;

public final class Tracer {
    private Tracer() {
    }

    private final static ThreadLocal<Span> currentSpan = new ThreadLocal<>();


    public static Span startSpan(String spanId, Consumer<Span> consumer) {
        Span parentSpan = currentSpan.get();

        Span span;
        // Both branches pass the thread's current span as parent, which is null at top level.
        if (parentSpan == null) {
            span = new Span(spanId, null, consumer);
        } else {
            span = new Span(spanId, parentSpan, consumer);
        }
        currentSpan.set(span);
        return span;
    }

    public static Span getCurrentSpan() {
        return currentSpan.get();
    }

    public static void setCurrentSpan(Span span) {
        if (span == null) {
            // Null clears the thread's entry instead of storing null.
            currentSpan.remove();
        } else {
            currentSpan.set(span);
        }
    }
}
