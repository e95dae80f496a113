/*
 * One stored unit of samples: reads the samples within a time range, and writes a sample, which
 * may fail with an IOException.
 */
package com.dalsatro.n6platform.server.core.content.stats;

import java.io.IOException;
import java.util.List;

public interface StatsDocument {
    List<Sample> readSamples(long from, long to);
    void writeSample(Sample sample) throws IOException;
}
