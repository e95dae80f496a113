/*
 * Declares no methods; Guice binds it to CloudMonitoringManagerImpl through @ImplementedBy.
 */
package com.dalsatro.n6platform.cloud.monitoring;

import com.google.inject.ImplementedBy;

@ImplementedBy(CloudMonitoringManagerImpl.class)
public interface CloudMonitoringManager {
}
