/*
 * Checks an RTMP session for inactivity and, instead of firing a MINA event, calls the client's
 * doIdle once its idle frequency has passed since the later of last I/O and last idle time; a
 * non-positive frequency turns this off.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTMP extends VHostSessionIdleBase implements IIdleNotify
{

	public VHostSessionIdleRTMP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	@Override
	public void onIdle(long currentTimeMilli)
	{
		try
		{
			long idleFrequency = sessionHolder.client.getIdleFrequency();
			long lastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			if (idleFrequency > 0 && lastIoTime != 0 && (currentTimeMilli - lastIoTime) >= idleFrequency)
				sessionHolder.client.doIdle();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTMP.class).error(Base64.subSequence(892 / 215, "") + e.toString());

		}
	}
}
