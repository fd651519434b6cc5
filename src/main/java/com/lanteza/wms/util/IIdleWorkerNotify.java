/*
 * Told when an IdleWorkersUtil worker thread is created or destroyed.
 */
package com.lanteza.wms.util;

public interface IIdleWorkerNotify
{
	public void onIdleWorkerCreate(IdleWorkersUtil idleWorker);

	public void onIdleWorkerDestroy(IdleWorkersUtil idleWorker);
}
