/*
 * Declares a service with which StatusProvider instances register as holding constant or changing
 * values, and which returns their snapshots grouped by category, leaving the constant ones out
 * unless asked; Guice binds StatusAggregatorImpl by default.
 */
package com.dalsatro.n6platform.server.core.status;

import com.google.inject.ImplementedBy;
import com.dalsatro.n6platform.server.core.status.internal.StatusAggregatorImpl;

import java.util.Map;

/**
 * A service which aggregates all status items published by com.dalsatro.n6platform.server.core.status.StatusProvider.
 */

@ImplementedBy(StatusAggregatorImpl.class)
public interface StatusAggregator {
	public void register(StatusProvider statusProvider, boolean constantValues);
	
	public Map<String, Map<String, Object>> getAggregatedStatusSnapshot(boolean includeConstantValues);
}
