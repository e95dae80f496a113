package com.dalsatro.n6platform.server.system.threads;

/**
 * Retrieve thread information. Characteristics:
 * <ul>
 * <li>total number of running threads
 * <li>number of threads waiting to enter synchronized block
 * </ul>
 */
public interface ThreadCountProvider {
	/**
	 * Retrieve total number of threads
	 * 
	 * @return total thread count
	 */
	public long getTotalThreads();

	/**
	 * Retrieve total number of threads which are waiting to enter synchronized
	 * block
	 * 
	 * @return thread count of threads waiting to enter sync block
	 */
	public long getBlockedThreads();
}
