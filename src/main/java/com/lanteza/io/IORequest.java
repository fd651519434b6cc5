package com.lanteza.io;

/**
 * Runs its target's executeIORequest on an IOScheduler thread. Waiting callers synchronize on
 * the request and are notified when it goes back to the idle state.
 */
public class IORequest implements IIORequest, Runnable
{
	private IIOTarget target = null;
	private int state = STATE_IDLE;

	public IORequest(IIOTarget target)
	{
		this.target = target;
	}

	/**
	 * The state goes to RUNNING and always back to IDLE, even if the target throws; notifyAll
	 * wakes the threads waiting on this object.
	 */
	public void run()
	{
		synchronized(this)
		{
			state = STATE_RUNNING;
		}

		try
		{
			// With a null target the state still cycles and waiters are still woken.
			if (target != null)
				target.executeIORequest();
		}
		finally
		{
			synchronized(this)
			{
				state = STATE_IDLE;
				notifyAll();
			}
		}
	}

	public synchronized int getState()
	{
		return state;
	}

	public synchronized void setState(int state)
	{
		this.state = state;
	}

	public IIOTarget getTarget()
	{
		return target;
	}
}
