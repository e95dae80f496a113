/*
 * A chart source that fetches data points for a key and a time range, and reports whether it works
 * across nodes.
 */
package com.dalsatro.n6platform.server.core.content.stats;

import java.util.List;

public interface StatisticsRetriever extends BaseStatisticsProvider {
    List<DataPoint> retrieve(String dataKey, long from, long to, boolean retrieveAll);
    boolean isCrossNode();
}
