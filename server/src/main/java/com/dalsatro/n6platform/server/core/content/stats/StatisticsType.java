package com.dalsatro.n6platform.server.core.content.stats;

/**
 * How a column's values combine: summed, or taking the maximum.
 */
public enum StatisticsType {
    SUM,
    MAX
}
