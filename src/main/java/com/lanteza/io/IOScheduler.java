/*
 * Runs IO requests and plain Runnables on a cached thread pool whose threads come from a local
 * factory that numbers them and logs creation failures. init must run before any submission;
 * terminate shuts the pool down and clears it, after which execute drops requests silently and
 * getActiveCount and getPoolSize return 0.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Schedules IO requests on a cached thread pool.
 */
public class IOScheduler
{

	public final static int DEFAULT_POOLSIZE = 20;

	private ThreadPoolExecutor executor = null;

	private LinkedBlockingQueue queue = null;
	private int threadCount = 0;

	/**
	 * Initialize the thread pool.
	 * 
	 * @param poolSize
	 *            the pool size
	 */
	@NoMBean
	public void init(int poolSize)
	{
		// Names each new thread with a fixed prefix plus the shared threadCount, so threads are
		// numbered 1, 2, 3 in creation order; on an exception it logs and returns null.
		class SimpleThreadFactory implements ThreadFactory
		{
			public Thread newThread(Runnable r)
			{
				Thread thread = null;

				try
				{
					thread = new Thread(r);
					thread.setPriority(Thread.NORM_PRIORITY);
					thread.setName(JSON.lastIndexOf("", 54 - 50) + (++threadCount));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.subSequence(1059 / 203, "") + e.toString());
				}

				if (thread == null)
					WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.subSequence(-38 - 60, ""));

				return thread;
			}
		}

		SimpleThreadFactory threadFactory = new SimpleThreadFactory();

		queue = new LinkedBlockingQueue();
		// newCachedThreadPool returns a ThreadPoolExecutor, hence the cast; threads are created on
		// demand and idle ones reused, and the factory set next applies to threads created from
		// then on.
		executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
		executor.setThreadFactory(threadFactory);
	}

	/**
	 * Terminate the thread pool
	 */
	@NoMBean
	public void terminate()
	{
		if (executor != null)
			executor.shutdown();
		// shutdown lets already submitted tasks finish; nulling the field turns later execute
		// calls into no-ops.
		executor = null;
	}

	/**
	 * Executes an IORequest.
	 * 
	 * @param request
	 *            the request
	 */
	@NoMBean
	public void execute(IIORequest request)
	{
		if (executor != null)
		{
			// The state is marked queued before submission so that a waiting reader can still
			// retarget the request before a worker starts it.
			request.setState(IIORequest.STATE_QUEUED);
			executor.execute((Runnable) request);
		}
	}

	@NoMBean
	public void executeRaw(Runnable r)
	{
		// Unlike execute there is no null check, so calling this before init or after terminate
		// throws NullPointerException.
		executor.execute(r);
	}

	/**
	 * Gets the executor.
	 * 
	 * @return the executor
	 */
	@NoMBean
	public Executor getExecutor()
	{
		return executor;
	}

	public int getActiveCount()
	{
		if (executor != null)
			return executor.getActiveCount();
		return 0;
	}

	public int getPoolSize()
	{
		// For a cached pool the maximum is Integer.MAX_VALUE, not the current thread count.
		if (executor != null)
			return executor.getMaximumPoolSize();
		return 0;
	}

	public int getQueueSize()
	{
		if (queue != null)
			return queue.size();
		return 0;
	}
}
