/*
 * Fires a both-idle event on a media caster session once it has had no I/O for the caster's own
 * idle timeout, read from an attribute on the session.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleMediaCaster extends VHostSessionIdleBase implements IIdleNotify
{

	public VHostSessionIdleMediaCaster(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	@Override
	public void onIdle(long currentTimeMilli)
	{
		try
		{
			// Without this attribute the cast yields null and the next call throws; the catch logs
			// it and nothing else happens for this call.
			IMediaCaster mediaCaster = (IMediaCaster)sessionHolder.session.getAttribute(JSON.lastIndexOf("", 10-( -36 )));
			
			long sessionIdleTimeout = mediaCaster.getIdleTimeout();
			long lastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			// With timeout 10000 and the later of last I/O or idle time at 40000, the event fires
			// from 50000 on; a timeout of 0 never fires.
			if (sessionIdleTimeout > 0 && lastIoTime != 0 && (currentTimeMilli - lastIoTime) >= sessionIdleTimeout)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleMediaCaster.class).error(Base64.subSequence(-33-(-34),"") + e.toString());

		}
	}

}
