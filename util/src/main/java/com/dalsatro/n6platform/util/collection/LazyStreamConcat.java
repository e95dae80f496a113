/*
 * Concatenates streams that are created on demand. Each supplier is called only after the previous
 * stream is exhausted, and the finished stream is closed before the next one is opened. concat
 * wraps the spliterator in a sequential stream whose close handler closes whichever stream is open
 * at that moment.
 */
package com.dalsatro.n6platform.util.collection;

import com.dalsatro.n6platform.util.basic.Closeables;

import java.util.Iterator;
import java.util.List;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class LazyStreamConcat<T> extends Spliterators.AbstractSpliterator<T> {
    private final Iterator<Supplier<Stream<T>>> iterator;
    private Spliterator<T> current;
    private Stream<T> currentStream;

    public LazyStreamConcat(List<Supplier<Stream<T>>> providers, long estimate) {
        super(estimate, Spliterator.IMMUTABLE |
                Spliterator.NONNULL |
                Spliterator.ORDERED);

        this.iterator = providers.iterator();
        // Opens the first stream eagerly, so the list must not be empty; concat returns an empty
        // stream for that case.
        this.currentStream = iterator.next().get();
        this.current = currentStream.spliterator();
    }

    @Override
    public boolean tryAdvance(Consumer<? super T> action) {
        boolean advance = current.tryAdvance(action);
        // Loops past empty streams until one yields an element or the suppliers run out.
        while (!advance && iterator.hasNext()) {
            Closeables.closeQuietly(currentStream);
            currentStream = iterator.next().get();
            current = currentStream.spliterator();
            advance = current.tryAdvance(action);
        }
        return advance;
    }

    public static <T> Stream<T> concat(List<Supplier<Stream<T>>> providers, long estimate) {
        if (providers.isEmpty()) {
            return Stream.empty();
        }
        LazyStreamConcat<T> spliterator = new LazyStreamConcat<>(providers, estimate);
        return StreamSupport.stream(spliterator, false)
                .onClose(() -> Closeables.closeQuietly(spliterator.currentStream));
    }
}
