/*
 * Translates between column ids and positions, and between values and their string forms, gives
 * start values, and merges a list of samples into one.
 */
package com.dalsatro.n6platform.server.core.content.stats;

import java.util.List;

public interface StatsDaoColumnHelper {
    int getColumnCount();
    int getColIndexForId(int columnId);
    int getIdForIndex(int index);
    <T> T getStartValue(int index);
    <T> T fromString(int columnId, String str);
    <T> String toStringValue(int columnId, T value);
    Sample summarize(List<Sample> samples);
}
