package com.dalsatro.n6platform.server.core.content;

import java.util.Map;

/**
 * Content meta data provider interface. Used by the portal server to
 * construct content meta data
 * @param <T> content type
 */
public interface ContentMetaDataProvider <T> {
	
	/**
	 * Builds the meta data map for one content item.
	 */
	Map<String, Object> asMap(T content);

}
