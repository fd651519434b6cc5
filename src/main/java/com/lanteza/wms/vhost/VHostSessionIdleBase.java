package com.lanteza.wms.vhost;

/**
 * Base of the per protocol idle handlers of a virtual host session.
 */
public abstract class VHostSessionIdleBase
{
	protected VHostSessionHolder sessionHolder = null;

	/**
	 * Keeps the shared holder; the session map fills in its client, protocol and idleNotify later.
	 */
	public VHostSessionIdleBase(VHostSessionHolder sessionHolder)
	{
		this.sessionHolder = sessionHolder;
	}

	/**
	 * Called by the idle workers; fires the session idle event when the session has been idle long enough.
	 */
	public abstract void onIdle(long currentTimeMilli);
}
