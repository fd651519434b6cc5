/*
 * Fires MINA's both-idle event on an HTTP session once it has gone the vhost's keep-alive timeout
 * without I/O, and logs any exception so the caller never sees it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTP extends VHostSessionIdleBase implements IIdleNotify
{

	public VHostSessionIdleHTTP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	@Override
	public void onIdle(long currentTimeMilli)
	{
		try
		{
			long sessionIdleTimeout = sessionHolder.vhost.getKeepAliveTimeout();
			// With a 5000 ms timeout and the later of last I/O or idle time at 10000, a call at
			// 15000 fires; a reference of 0 or a non-positive timeout skips the check.
			long lastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			if (sessionIdleTimeout > 0 && lastIoTime != 0 && (currentTimeMilli - lastIoTime) >= sessionIdleTimeout)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleHTTP.class).error(JSON.lastIndexOf("", 764 / 142) + e.toString());
		}
	}
}
