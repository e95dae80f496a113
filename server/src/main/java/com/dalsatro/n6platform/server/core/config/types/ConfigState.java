package com.dalsatro.n6platform.server.core.config.types;

/**
 * Represents various states the config property can be in.
 */
public enum ConfigState
{
	/**
	 * Default state, no explicit value set
	 */
	DEFAULT,

	/**
	 * Value was set using configuration file
	 */
	CONFIGURED,

	/**
	 * Value was explicitly changed at runtime (using web admin, jmx, etc.)
	 */
	OVERRIDDEN,

	/**
	 * Value was explicitly changed at runtime using temporary setting mechanism
	 */
	VOLATILE,

	/**
	 * Value was explicitly changed at runtime using persistent setting mechanism
	 */
	PERSISTED
}
