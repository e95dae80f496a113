package com.dalsatro.n6platform.server.system.threads;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * This queue is used for scaling of a ThreadPoolExecutor. A ThreadPoolExecutor
 * won't scale if a single thread is already able to keep up with the work
 * flood. Use this queue to enforce scaling.
 */
public class ExecutorScalingQueue extends ArrayBlockingQueue<Runnable> {

	private ThreadPoolExecutor executor;

	/**
	 * Create an ExecutorScalingQueue
	 * 
	 * @param capacity
	 *            queue capacity
	 */
	public ExecutorScalingQueue(final int capacity) {
		// Fair ordering: threads blocked on put or take are served in FIFO order.
		super(capacity, true);
	}

	/**
	 * Set the ThreadPoolExecutor for proper scaling
	 * 
	 * @param executor
	 *            the executor
	 */
	public void setExecutor(final ThreadPoolExecutor executor) {
		this.executor = executor;
	}

	/**
	 * Returning false makes ThreadPoolExecutor start a new worker, up to its maximum, before it
	 * queues work. Example: pool size 4, 3 active, 0 queued gives 3 < 4, so the task is queued;
	 * with 4 active a thread is added.
	 */
	@Override
	public boolean offer(final Runnable o) {

		// setExecutor must run before the first offer; without assertions enabled, a missing
		// executor fails with a NullPointerException instead.
		assert executor != null : "executor is null";

		// retrieve work count
		final int activeThreads = executor.getActiveCount() + super.size();

		// if there are more threads in the pool than active tasks + queue values
		if (activeThreads < executor.getPoolSize())
			return super.offer(o);
		else
			return false;
	}
}
