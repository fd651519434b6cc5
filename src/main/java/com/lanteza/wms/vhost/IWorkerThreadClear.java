package com.lanteza.wms.vhost;

/**
 * A worker thread that holds per task context (client, application instance, logging context)
 * which must be cleared when a task ends.
 */
public interface IWorkerThreadClear
{
	/**
	 * ThreadPoolExecutorReinit calls this after every task that ran on this thread.
	 */
	public void clear();
}
