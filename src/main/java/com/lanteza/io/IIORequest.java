package com.lanteza.io;

/**
 * A request run by the IOScheduler. State: 0 idle, 1 queued, 2 running.
 */
public interface IIORequest
{
	/**
	 * IOScheduler sets QUEUED before handing a request to its executor.
	 */
	public static final int STATE_IDLE = 0;
	public static final int STATE_QUEUED = 1;
	public static final int STATE_RUNNING = 2;

	public int getState();

	public void setState(int state);
}
