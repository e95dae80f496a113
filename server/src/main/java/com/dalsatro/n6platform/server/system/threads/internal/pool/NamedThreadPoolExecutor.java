/*
 * Monitoring view shared by platform executors: name, code reference, task and active counts.
 */
package com.dalsatro.n6platform.server.system.threads.internal.pool;

import java.util.concurrent.ExecutorService;

public interface NamedThreadPoolExecutor extends ExecutorService {
	String getName();
	Class<?> getCodeReference();
	long getTaskCount();
	int getActiveCount();
}
