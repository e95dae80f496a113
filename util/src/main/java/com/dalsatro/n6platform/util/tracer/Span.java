/*
 * Records a timed unit of work with a stage label, key-value trace info and timestamped messages.
 * The constructor takes the start time. stop() takes the end time once, hands the span to the
 * consumer, and makes the parent the thread's current span in Tracer again if this span is still
 * current. Trace info and messages added after stop are ignored.
 */
package com.dalsatro.n6platform.util.tracer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Span {

    private final String id;
    private final Span parentSpan;
    private final Consumer<Span> consumer;

    private final long begin;

    private long end;

    /**
     * The constructor replaces this value with "Started" right away.
     */
    private String stage = "Initial";

    private Map<String, Object> traceInfo = null;

    private List<Message> messages = null;


    public Span(String id, Span parentSpan, Consumer<Span> consumer) {
        this.id = id;
        this.parentSpan = parentSpan;
        this.consumer = consumer;

        this.begin = System.currentTimeMillis();
        this.end = 0;

        stage("Started");
    }


    public Span stage(String stage) {
        this.stage = stage;
        return this;
    }

    /**
     * Once the span is stopped this always reports "Completed", whatever the field holds.
     */
    public String stage() {
        return isRunning() ? stage : "Completed";
    }

    public Span addTraceInfo(String key, Object obj) {
        // The map is created lazily under the span's lock, so a span with no info holds no map.
        if (!isRunning()) return this;
        synchronized (this) {
            if (this.traceInfo == null) {
                this.traceInfo = new HashMap<>();
            }
            traceInfo.put(key, obj);
        }

        return this;
    }

    public Span addMessage(String message) {
        if (!isRunning()) return this;
        synchronized (this) {
            if (messages == null) {
                messages = new ArrayList<>();
            }
            messages.add(new Message(System.currentTimeMillis(), message));
        }
        return this;
    }

    public void stop() {
        // An end of 0 marks a running span, so a repeated stop call does nothing and does not call
        // the consumer again.
        if (this.end == 0) {
            stage("Completed");
            this.end = System.currentTimeMillis();
            if (this.consumer != null) {
                consumer.accept(this);
            }

            // The parent is restored only when this span is the thread's current one. Stopping
            // spans out of order leaves the current span as it is.
            Span currentSpan = Tracer.getCurrentSpan();
            if (currentSpan == this) {
                Tracer.setCurrentSpan(this.parentSpan);
            }
        }
    }

    public String id() {
        return id;
    }

    public boolean isRunning() {
        return begin != 0 && end == 0;
    }

    public long startTimeMillis() {
        return begin;
    }

    public long stopTimeMillis() {
        return end;
    }

    public long accumulatedMillis() {
        // For example, begin 1000 and end 1250 give 250. A running span measures up to the current
        // clock.
        if (this.end > 0) {
            return this.end - this.begin;
        } else {
            return System.currentTimeMillis() - this.begin;
        }
    }

    public synchronized List<Message> messages() {
        // This returns the span's own list, not a copy, so later messages show through it.
        return messages == null ? Collections.emptyList() : messages;
    }

    public synchronized Map<String, Object> traceInfo() {
        return traceInfo == null ? Collections.emptyMap() : traceInfo;
    }


    @SuppressWarnings("unchecked")
    public synchronized <T> T traceInfo(String key) {
        // The cast is unchecked, so a wrong T fails with ClassCastException where the caller
        // assigns the result.
        return (T) traceInfo().get(key);
    }

    @Override
    public String toString() {
        // The parent prints through its own toString, so the text includes the whole ancestor
        // chain.
        return "Span{" +
                "id='" + id + '\'' +
                ", parentSpan=" + parentSpan +
                ", accumulatedMillis=" + accumulatedMillis() +
                ", traceInfo=" + traceInfo() +
                ", messages=" + messages() +
                '}';
    }
}
