package com.dalsatro.n6platform.server.core.status;

import java.util.Map;

/**
 * A service that publishes read-only info (e.g. "The cache hit rate is 92%").
 */

public interface StatusProvider {
	/**
	 * Entries from providers that share a category are merged, and a later provider's key replaces
	 * an earlier one.
	 */
	Map<String, Object> getStatusSnapshot();
	
	/**
	 * This is the grouping key for the outer map of the aggregated snapshot.
	 */
	String getCategory();
	
}
