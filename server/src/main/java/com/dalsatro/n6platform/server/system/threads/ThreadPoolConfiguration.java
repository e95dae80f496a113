package com.dalsatro.n6platform.server.system.threads;

import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.config.types.IntegerConfig;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

/**
 * Configuration of a threadpool by configuration mechanism.
 * 
 * @see ExecutorServiceProvider for more information on the parameters
 *      documentation.
 * @see java.util.concurrent.ExecutorService for more information on the parameters documentation.
 * 
 *      <code>ThreadPoolConfiguration threadPoolConfiguration = new ThreadPoolConfiguration(new IntegerConfig("dfs.rules.send.corethreadpool"));
 *      ExecutorServiceProvider executorServiceProvider = ..
 *      ExecutorService executorService = executorServiceProvider.newCachedThreadPool(getClass(), "DAC_DFS_SEND", threadPoolConfiguration);</code>
 *
 */
public class ThreadPoolConfiguration {
	public static final int DEFAULT_THREADS = 10;

	// 60 seconds
	public static final int DEFAULT_THREAD_KEEP_ALIVE_TIME = 60 * 1000;

	/**
	 * Core size 0 together with the SynchronousQueue default means idle pools shrink to no
	 * threads.
	 */
	private IntegerConfig corePoolSize = new IntegerConfig(0);

	private IntegerConfig maximumPoolSize = new IntegerConfig(DEFAULT_THREADS);

	/**
	 * With this default queue, each task goes straight to a free thread or a new one up to
	 * maximumPoolSize. Beyond that, the task goes to the rejection handler.
	 */
	private BlockingQueue<Runnable> queue = new SynchronousQueue<>();
	/**
	 * Null unless set. No handler is chosen here.
	 */
	private RejectedExecutionHandler rejectedExecutionHandler;

	private DurationConfig threadKeepAliveTime = new DurationConfig(DEFAULT_THREAD_KEEP_ALIVE_TIME,
			TimeUnit.MILLISECONDS);
	private boolean preStartAllCoreThreads = false;
	/**
	 * On by default, so even configured core threads end after the keep-alive time when idle.
	 */
	private boolean allowCoreThreadTimeOut = true;
	/**
	 * Off by default, so pool threads keep the JVM running.
	 */
	private boolean daemon = false;

	public ThreadPoolConfiguration() {
	}

	/**
	 * Only the maximum is taken from the argument. Core size, queue and keep-alive keep their
	 * defaults.
	 */
	public ThreadPoolConfiguration(final IntegerConfig maxPoolSize) {
		this.maximumPoolSize = maxPoolSize;
	}

	/**
	 * @return the threadKeepAliveTime
	 */
	public DurationConfig getThreadKeepAliveTime() {
		return threadKeepAliveTime;
	}

	/**
	 * @param threadKeepAliveTime
	 *            The duration to set threads keep alive.
	 */
	public void setThreadKeepAliveTime(final DurationConfig threadKeepAliveTime) {
		this.threadKeepAliveTime = threadKeepAliveTime;
	}

	/**
	 * @return The maintained minimum threads
	 */
	public IntegerConfig getCorePoolSize() {
		return corePoolSize;
	}

	/**
	 * @param corePoolSize
	 *            The number of threads ot maintain
	 */
	public void setCorePoolSize(final IntegerConfig corePoolSize) {
		this.corePoolSize = corePoolSize;
	}

	/**
	 * @param allowCoreThreadTimeOut
	 *            Flag rather core threads may time out.
	 */
	public void setAllowCoreThreadTimeOut(final boolean allowCoreThreadTimeOut) {
		// Same effect as the fluent allowCoreThreadTimeOut(boolean), but returns nothing.
		this.allowCoreThreadTimeOut = allowCoreThreadTimeOut;
	}

	/**
	 * @param allowCoreThreadTimeOut
	 *            Flag rather core threads may time out.
	 */
	public ThreadPoolConfiguration allowCoreThreadTimeOut(final boolean allowCoreThreadTimeOut) {
		this.allowCoreThreadTimeOut = allowCoreThreadTimeOut;
		return this;
	}

	/**
	 * @return true, if core threads are allowed to time out
	 */
	public boolean allowCoreThreadTimeOut() {
		return allowCoreThreadTimeOut;
	}

	/**
	 * @return The maximum number of threads to maintain
	 */
	public IntegerConfig getMaximumPoolSize() {
		return maximumPoolSize;
	}

	/**
	 * @param maximumPoolSize
	 *            The maximum number of threads to maintain
	 */
	public void setMaximumPoolSize(final IntegerConfig maximumPoolSize) {
		this.maximumPoolSize = maximumPoolSize;
	}

	/**
	 * @return the queue
	 */
	public BlockingQueue<Runnable> getQueue() {
		return queue;
	}

	/**
	 * @param queue
	 *            the queue to set
	 */
	public void setQueue(final BlockingQueue<Runnable> queue) {
		// Replaces the default queue. A bounded queue changes when the pool adds threads and when
		// it rejects tasks.
		this.queue = queue;
	}

	/**
	 * @return the rejectedExecutionHandler
	 */
	public RejectedExecutionHandler getRejectedExecutionHandler() {
		return rejectedExecutionHandler;
	}

	/**
	 * <em>Do not configure using xml</em>. Only use this method
	 * <em>programmatically</em> on object create. Sets a handler, which handles
	 * rejected threads.
	 * 
	 * @param rejectedExecutionHandler
	 *            The rejected execution handler to set
	 */
	public void setRejectedExecutionHandler(final RejectedExecutionHandler rejectedExecutionHandler) {
		// Stored only as an object reference; a handler cannot be expressed as a config value.
		this.rejectedExecutionHandler = rejectedExecutionHandler;
	}

	/**
	 * Fluent setter for threadkeepalivetime
	 * 
	 * @param threadKeepAliveTime
	 * @return the configuration
	 */
	public ThreadPoolConfiguration threadKeepAliveTime(final DurationConfig threadKeepAliveTime) {
		this.threadKeepAliveTime = threadKeepAliveTime;
		return this;
	}

	/**
	 * Fluent setter for maximumPoolSize
	 * 
	 * @param maximumPoolSize
	 * @return the configuration
	 */
	public ThreadPoolConfiguration maximumPoolSize(final IntegerConfig maximumPoolSize) {
		this.maximumPoolSize = maximumPoolSize;
		return this;
	}

	/**
	 * Fluent setter for corePoolSize
	 * 
	 * @param corePoolSize
	 * @return the configuration
	 */
	public ThreadPoolConfiguration corePoolSize(final IntegerConfig corePoolSize) {
		this.corePoolSize = corePoolSize;
		return this;
	}

	/**
	 * Fluent setter for queue
	 * 
	 * @param queue
	 *            the queue to set
	 */
	public ThreadPoolConfiguration queue(final BlockingQueue<Runnable> queue) {
		this.queue = queue;
		return this;
	}

	/**
	 * Fluent setter for rejectedExecutionhandler
	 * 
	 * @param rejectedExecutionHandler
	 *            The rejected execution handler to set
	 */
	public ThreadPoolConfiguration rejectedExecutionHandler(final RejectedExecutionHandler rejectedExecutionHandler) {
		this.rejectedExecutionHandler = rejectedExecutionHandler;
		return this;
	}

	/**
	 * @return the preStartAllCoreThreads
	 */
	public boolean preStartAllCoreThreads() {
		return preStartAllCoreThreads;
	}

	/**
	 * @param preStartAllCoreThreads
	 *            the preStartAllCoreThreads to set
	 * @return the configuration
	 */
	public ThreadPoolConfiguration preStartAllCoreThreads(final boolean preStartAllCoreThreads) {
		this.preStartAllCoreThreads = preStartAllCoreThreads;
		return this;
	}

	/**
	 * @return Flag rather the pool contains daemon threads
	 */
	public boolean daemon() {
		return daemon;
	}

	/**
	 * Set the pool to containing daemon threads
	 * 
	 * @param daemon
	 *            flag
	 * @return fluent
	 *
	 */
	public ThreadPoolConfiguration daemon(final boolean daemon) {
		this.daemon = daemon;
		return this;
	}
}
