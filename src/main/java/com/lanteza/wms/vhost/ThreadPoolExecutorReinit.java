package com.lanteza.wms.vhost;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool executor that clears the context a worker thread picked up while running a task,
 * so the next task on that thread starts clean.
 */
public class ThreadPoolExecutorReinit extends ThreadPoolExecutor
{
	public ThreadPoolExecutorReinit(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue)
	{
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	@Override
	protected void afterExecute(Runnable runnable, Throwable throwable)
	{
		// Calls super first. afterExecute also runs when the task threw, so the context is cleared
		// either way.
		super.afterExecute(runnable, throwable);

		Thread thread = Thread.currentThread();
		// Threads from a factory that does not make IWorkerThreadClear threads keep their state.
		if (thread instanceof IWorkerThreadClear)
			((IWorkerThreadClear)thread).clear();
	}
}
