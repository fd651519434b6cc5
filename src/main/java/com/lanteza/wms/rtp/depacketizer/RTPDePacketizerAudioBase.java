/*
 * Base for audio depacketizers. sendPacket holds back each assembled frame until the RTCP handler
 * reports a time sync, then converts the frame's RTP timecode to stream milliseconds using the
 * track timescale and writes it into the stream.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

public abstract class RTPDePacketizerAudioBase extends RTPDePacketizerBase
{
	public RTPDePacketizerAudioBase()
	{
		super();
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
	}

	/**
	 * Writes an assembled audio frame once the track's time sync is known.
	 */
	protected void sendPacket(RTPTrack audioTrack, RTPPacket currentPacket, boolean writeFlag)
	{
		try
		{
			// Frames that arrive before sync is ready are dropped, not queued, and
			// checkRTCPMissingWarning is called for each one.
			if (!rtcpHandler.isTimeSyncReady(audioTrack, currentPacket.getTimecode()))
			{
				checkRTCPMissingWarning();
				return;
			}

			// For example, with RTP-timecode sync and timescale 8000, RTP timecode 16000 becomes
			// 2000 ms.
			long adjTimecode = rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(), audioTrack.getTimescale());

			if (debugLog)
				currentPacket.setDebugLog(true);
			currentPacket.write(audioTrack, adjTimecode, writeFlag);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerAudioBase.class).error("RTPDePacketizerAudioBase.sendPacket: "+e.toString());
		}
	}
}
