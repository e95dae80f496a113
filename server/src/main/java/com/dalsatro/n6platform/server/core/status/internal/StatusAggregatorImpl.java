package com.dalsatro.n6platform.server.core.status.internal;

import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.status.StatusAggregator;
import com.dalsatro.n6platform.server.core.status.StatusProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A service which aggregates all status items published by com.dalsatro.n6platform.server.core.status.StatusProvider.
 */
@Singleton
public class StatusAggregatorImpl implements StatusAggregator {
	/**
	 * Kept apart from the changing providers so that callers can skip these on frequent polls.
	 */
	private final List<StatusProvider> constantValueProviders = new ArrayList<>();
	private final List<StatusProvider> changingValueProviders = new ArrayList<>();
	
	/**
	 * Each registration is appended, so a provider registered twice is read twice per snapshot.
	 */
	@Override
	public void register(StatusProvider statusProvider, boolean constantValues) {
		if (constantValues) {
			constantValueProviders.add(statusProvider);
		} else {
			changingValueProviders.add(statusProvider);
		}
	}
	
	@Override
	public Map<String, Map<String, Object>> getAggregatedStatusSnapshot(boolean includeConstantValues) {
		// A new outer map is built on every call, and every provider is asked for its snapshot
		// again.
		Map<String, Map<String, Object>> result = new HashMap<>();
		
		// Constant providers go first, so a changing provider overwrites a constant item that has
		// the same key in the same category.
		if (includeConstantValues) {
			for (StatusProvider provider : constantValueProviders) {
				addToCategory(result, provider);
			}
		}
		
		for (StatusProvider provider : changingValueProviders) {
			addToCategory(result, provider);
		}
		
		return result;
	}
	
	/**
	 * A copy of the first provider's returned map becomes the category map, and later providers in
	 * that category have their entries written into that copy.
	 */
	private void addToCategory(Map<String, Map<String, Object>> result, StatusProvider provider) {
		Map<String, Object> snapshot = provider.getStatusSnapshot();
		
		Map<String, Object> map = result.get(provider.getCategory());
		if (map == null) {
			map = new HashMap<>(snapshot);
		} else {
			map.putAll(snapshot);
		}
		
		result.put(provider.getCategory(), map);
	}
	
}
