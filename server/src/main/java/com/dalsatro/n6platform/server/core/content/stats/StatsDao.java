/*
 * Storage for one provider's samples: maps columns to ids, opens the document for a period and a
 * time, and retrieves samples over a range.
 */
package com.dalsatro.n6platform.server.core.content.stats;

import java.util.List;

public interface StatsDao {
    int getIdForColumn(Column<?> column);
    StatsDocument getDataDocument(TimePeriod timePeriod, long time);
    List<Sample> retrieveSamples(TimePeriod timePeriod, long from, long to, boolean retrieveAll);
    void initColumnHelper(StatsDaoColumnHelper columnHelper);
    boolean isCrossNode();
}
