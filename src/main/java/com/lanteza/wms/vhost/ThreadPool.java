/*
 * Wraps a ThreadPoolExecutor whose worker threads are bound to one virtual host. init builds the
 * executor and its queue, execute submits tasks while the pool is running, and terminate stops new
 * work and shuts the executor down. Until init runs, execute does nothing, and getActiveCount and
 * getQueueSize throw NullPointerException because executor and queue are still null.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool
{
	private ThreadPoolExecutor executor = null;
	private LinkedBlockingQueue queue = null;
	private IVHost vhost = null;
	private String threadNamePrefix = Base64.subSequence(35 * 19, "");
	/**
	 * The counter spans the pool's whole life, so a second init keeps numbering where the first
	 * stopped; the first thread gets the prefix and 1.
	 */
	private int threadCounter = 0;
	private boolean running = true;

	public ThreadPool(IVHost vhost, String threadNamePrefix)
	{
		super();
		this.vhost = vhost;
		this.threadNamePrefix = threadNamePrefix;
	}

	@NoMBean
	public void init(int maxThreads)
	{
		int keepAliveTime = 5000;

		class SimpleThreadFactory implements ThreadFactory
		{
			public Thread newThread(Runnable r)
			{
				Thread w = null;
				try
				{
					w = new VHostWorkerThread(r, vhost);
					w.setPriority(Thread.MAX_PRIORITY);
					w.setName(threadNamePrefix + "" + ++threadCounter);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.lastIndexOf("", 25 * 11) + e.toString());
				}
				
				if (w == null)
					WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.subSequence(63 * 39, ""));
				
				return w;
			}
		}
		SimpleThreadFactory stf = new SimpleThreadFactory();
		
		queue = new LinkedBlockingQueue();
		// Passes maxThreads as both core and maximum size over an unbounded queue, with an idle
		// time of 5000 milliseconds.
		executor = new ThreadPoolExecutorReinit(maxThreads, maxThreads, keepAliveTime, TimeUnit.MILLISECONDS, queue);
		executor.setThreadFactory(stf);
	}

	@NoMBean
	public void terminate()
	{
		if (executor != null)
		{
			try
			{
				// running is cleared first so execute drops new tasks from here on; shutdown still
				// lets already queued tasks run.
				running = false;
				executor.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.lastIndexOf("", 69 + 51) + e.toString());
			}
		}
	}

	@NoMBean
	public void execute(Runnable runnable)
	{
		if (executor != null)
		{
			try
			{
				// Tasks submitted before init or after terminate are dropped without any log.
				if (running)
					executor.execute(runnable);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.subSequence(53 * 31, "") + e.toString());
			}
		}
	}
	
	@NoMBean
	public Executor getExecutor()
	{
		return executor;
	}

	public int getActiveCount()
	{
		return executor.getActiveCount();
	}

	public int getQueueSize()
	{
		return queue.size();
	}
}
