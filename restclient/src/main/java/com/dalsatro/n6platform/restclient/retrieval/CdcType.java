package com.dalsatro.n6platform.restclient.retrieval;

/**
 * Enum representing the types of Change Data Capture (CDC).
 *
 * <ul>
 *   <li>{@link #SNAPSHOT} - snapshot based CDC.</li>
 *   <li>{@link #TIME_SERIES} - time series based CDC.</li>
 * </ul>
 */
public enum CdcType {
    /**
     * The kind of cursor requested through N6RetrievalRestClient.cdc.
     */
    SNAPSHOT,
    TIME_SERIES
}
