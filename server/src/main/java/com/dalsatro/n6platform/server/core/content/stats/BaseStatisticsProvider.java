/*
 * Names a statistics source and lists its charts. getChart scans them for an exact name match and
 * returns null when none matches, and the storage name defaults to the source name.
 */
package com.dalsatro.n6platform.server.core.content.stats;

import java.util.List;

public interface BaseStatisticsProvider {
    String getName();
    List<Chart> getCharts();

    default Chart getChart(String chartName) {
        for (Chart chart : getCharts()) {
            if (chart.getName().equals(chartName)) {
                return chart;
            }
        }
        return null;
    }

    default String getStorageName() {
        return getName();
    }
}
