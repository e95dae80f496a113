package com.dalsatro.n6platform.server.webconsole.contentlog.internal.content;

import com.google.inject.ImplementedBy;

import java.util.List;

/**
 * Provides application restart history
 */
@ImplementedBy(OperationLog.class)
public interface RestartHistoryProvider {

   /**
    * Returns application restart history, containing application startups in the given interval
    * 
    * @param start retrieval interval start time
    * @param end retrieval interval end time 
    * @return
    */
   List<Restart> getRestarts(long start, long end);
}
