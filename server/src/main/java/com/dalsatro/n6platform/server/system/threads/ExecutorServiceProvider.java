package com.dalsatro.n6platform.server.system.threads;

import com.google.inject.ImplementedBy;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.IntegerConfig;
import com.dalsatro.n6platform.server.system.threads.internal.pool.ExecutorServiceProviderImpl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Make all thread pools visible.
 */
@ImplementedBy(value = ExecutorServiceProviderImpl.class)
public interface ExecutorServiceProvider {

	/**
	 * Create a new cached thread pool. Of course the pool size may be limited
	 * 
	 * @param callingClass
	 *            the class creating the thread pool
	 * @param threadName
	 *            The name of the submitted threads
	 * @param upperLimit
	 *            an upper limit for the thread pool
	 * @return a cached ExecutorService
	 */
	public ExecutorService newCachedThreadPool(final Class<?> callingClass, final String threadName,
			final IntegerConfig upperLimit);

	/**
	 * Create a new cached thread pool. Of course the pool size may be limited
	 * 
	 * @param callingClass
	 *            the class creating the thread pool
	 * @param threadName
	 *            The name of the submitted threads
	 * @param threadPoolConfiguration
	 *            the configuration of the threadpool
	 * @return a cached ExecutorService
	 */
	public ExecutorService newCachedThreadPool(final Class<?> callingClass, final String threadName,
			final ThreadPoolConfiguration threadPoolConfiguration);


	/**
	 * Create a new single thread pool.
	 * 
	 * @param callingClass
	 *            the class creating the thread pool
	 * @param threadName
	 *            The name of the submitted threads
	 * @return a single thread ExecutorService
	 */
	public ExecutorService newSingleThreadExecutor(final Class<?> callingClass, final String threadName);

	/**
	 * Create a new single thread pool.
	 * 
	 * @param callingClass
	 *            the class creating the thread pool
	 * @param threadName
	 *            The name of the submitted threads
	 * @param isDaemon
	 *            flag rather a daemon or normal thread gets created
	 * @return a single thread ExecutorService
	 */
	public ExecutorService newSingleThreadExecutor(final Class<?> callingClass, final String threadName,
			boolean isDaemon);

	/**
	 * Create a new single daemon scheduled thread pool.
	 * 
	 * @param callingClass
	 *            the class creating the thread pool
	 * @param threadName
	 *            The name of the submitted threads
	 * @return a single thread ExecutorService
	 */
	public ScheduledExecutorService newSingleThreadScheduledExecutor(final Class<?> callingClass,
			final String threadName);

	/**
	 * Create a new scheduled N6ThreadPoolExecutor.
	 * 
	 * @param callingClass
	 *            the class creating the thread pool
	 * 
	 * @param threadName
	 *            The name of the submitted threads
	 * @param corePoolSize
	 *            limit the amount of threads within the pool
	 * 
	 * @return a scheduled tread pool
	 */
	public ScheduledExecutorService newScheduledExecutor(final Class<?> callingClass, final String threadName,
			final IntegerConfig corePoolSize);

	/**
	 * Create a new scheduled N6ThreadPoolExecutor.
	 * 
	 * @param callingClass
	 *            the class creating the thread pool
	 * 
	 * @param threadName
	 *            The name of the submitted threads
	 * @param corePoolSize
	 *            limit the amount of threads within the pool
	 * @param useFifo
	 *            use fifo ordering flag
	 * 
	 * @return a scheduled tread pool
	 */
	public ScheduledExecutorService newScheduledExecutor(final Class<?> callingClass, final String threadName,
			final IntegerConfig corePoolSize, final BooleanConfig useFifo);

	/**
	 * Create a new single virtual threads executor.
	 * 
	 * @param callingClass
	 *            the class requesting this executor
	 * @param threadName
	 *            The name of the submitted threads
	 * @return a VirtualThreadExecutor
	 */
	public ExecutorService newVirtualThreadsExecutor(final Class<?> callingClass, final String threadName);
	/**
	 * Unregister a thread pool. JUST USE THIS METHOD IF YOU'RE ALSO CALLING the shutdown method of the ThreadPool as well.
	 * @param threadPool the thread pool to unregister
	 */
	public void unregister(final ExecutorService threadPool);
	/**
	 * @return the list of thread pools
	 */
	Iterable<ExecutorService> getExecutors();
}
