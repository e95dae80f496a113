/*
 * Contract for configuration sources: login yields an access map that getConfig receives, and
 * close frees their resources.
 */
package com.dalsatro.n6platform.server.core.startup.internal;

import java.io.Closeable;
import java.util.Map;

public interface ConfigProvider  extends Closeable {
    Map<String, Object> getConfig(Map<String, Object> accessMap, String pkg, String module, String version, String filter) throws Exception;

    Map<String, Object> login() throws Exception;
}
