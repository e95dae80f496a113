/*
 * A timestamped data row. copy makes a new array that holds the same element references. A null
 * array marks an empty sample, while a zero-length array does not count as empty.
 */
package com.dalsatro.n6platform.server.core.content.stats;

import java.util.Arrays;

public class Sample implements DataPoint {
    private final long time;
    private final Object[] data;

    public Sample(long time, Object[] data) {
        this.time = time;
        this.data = data;
    }

    public long getTime() {
        return time;
    }

    public Object[] getData() {
        return this.data;
    }

    public Sample copy() {
        return new Sample(this.time, this.data == null ? null : Arrays.copyOf(data ,data.length));
    }

    public boolean isEmpty() {
        return this.data == null;
    }
}
