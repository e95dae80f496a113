package com.dalsatro.n6platform.server.core.config.types;

/**
 * Reports where a config value came from and where it is kept.
 */
public interface ConfigStateProvider
{
	/**
	 * Returns current configuration state.
	 */
	ConfigState getConfigState();
	
	/**
	 * Returns config state specific storage information, like filename, table name, etc.
	 */
	String getStorage();
}
