/*
 * Opens resources, optionally relative to a class location, and resolves config, data, log and
 * temporary files.
 */
package com.dalsatro.n6platform.server.core.config;

import java.io.File;
import java.io.InputStream;

public interface ResourceProvider {

	InputStream getResource(String... resource);

	InputStream getResource(Class<?> classLocationResource, String... resource);

	File getConfigFile(String... resource);

	File getDataFile(String... resource);

	File getLogFile(String... resource);

	File getTemporaryFile(String... resource);
}
