package com.lanteza.wms.rtp.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.vhost.IVHost;

/**
 * Idle worker client for an RTP session that has no RTSP connection (an RTP
 * pull): lets the session's stream do its idle work at the RTP idle frequency.
 */
public class RTPIdleHandler implements IIdleNotify
{
	private RTPSession rtpSession = null;
	private long lastIdleTime = -1;

	public RTPIdleHandler(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public RTPSession getRTPSession()
	{
		return rtpSession;
	}

	/**
	 * Runs only on some calls, depending on the idle frequency; errors are logged and never
	 * propagate.
	 */
	public void onIdle(long currentTimeMilli)
	{
		try
		{
			// A session frequency of zero or less falls back to the vhost. If both are unset, the
			// idle work runs on every call.
			long idleFrequency = rtpSession.getIdleFrequency();
			if (idleFrequency <= 0)
			{
				IVHost vhost = rtpSession.getVHost();
				if (vhost != null)
					idleFrequency = vhost.getRTPIdleFrequency();
			}

			// -1 lets the very first call run.
			if (lastIdleTime >= 0 && idleFrequency > 0 && currentTimeMilli - lastIdleTime < idleFrequency)
				return;
			lastIdleTime = currentTimeMilli;

			// Without a connection or response, RTPStream.idle skips the RTSP session timeout
			// check.
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
				rtpStream.idle(null, null);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPIdleHandler.class).error("RTPIdleHandler.onIdle: "+e.toString());
		}
	}
}
