/*
 * Drives idle handling for a session that carries a net connection as an attribute: runs the
 * connection's idle work when due and, on every call, its ping timeout and idle ping checks.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleNetConnection extends VHostSessionIdleBase implements IIdleNotify
{

	public VHostSessionIdleNetConnection(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	/**
	 * This method uses to detect idle state of ClientSession
	 */
	@Override
	public void onIdle(long currentTimeMilli)
	{
		try
		{
			INetConnection netConnection = (INetConnection)sessionHolder.session.getAttribute(Base64.subSequence(692/104,""));
			if (netConnection.getIdleHandler() != null)
			{
				long lastIdleTime = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
				// Time counts from the last idle time only, and with no positive-frequency test a
				// frequency of 0 runs doIdle on every call.
				if ((currentTimeMilli - lastIdleTime) >= netConnection.getIdleFrequency())
					netConnection.doIdle();
			}
			// These checks run even when no idle handler is set.
			netConnection.checkPingTimeout();
			netConnection.checkLastIdlePing();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleNetConnection.class).error(Base64.subSequence(59 - 23, "") + e.toString());

		}
	}

}
