/*
 * Holds the shared video write path: sendPacket turns an assembled RTPPacket into a timecoded
 * write on the track once RTCP time sync is ready. For H.264 packets (codec 7) it also needs codec
 * configuration, either reported by the subclass hooks or built from the packet's SPS and PPS.
 * That configuration is written before the first frame.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

public abstract class RTPDePacketizerVideoBase extends RTPDePacketizerBase
{
    /**
     * Cleared by the first packet that passes sendPacket's checks, so the first-frame step runs at
     * most once per instance.
     */
    protected boolean isFirstPacket = true;
    
	public RTPDePacketizerVideoBase()
	{
		super();
	}
	
	@Override
	public void init(RTPContext theContext, RTPDePacketizerItem item)
	{
		super.init(theContext, item);
	}
	
	/**
	 * Default hooks report no codec config; subclasses may override them.
	 */
	protected boolean isCodecConfig(RTPTrack videoTrack)
	{
		return false;
	}
	
	protected byte[] getCodecConfig(RTPTrack videoTrack)
	{
		return null;
	}
	
	protected void sendPacket(RTPTrack videoTrack, RTPPacket currentPacket, boolean writeFlag)
	{
		try
		{
			int timeScale = videoTrack.getTimescale();
			
			boolean codecBaseCfg = isCodecConfig(videoTrack);
			
			boolean isSyncTimeReady = rtcpHandler.isTimeSyncReady(videoTrack, currentPacket.getTimecode()); 
			
			// codec 7 is H.264
			if (currentPacket.getCodec() == 7 && codecBaseCfg == false)
			{
				RTPPacketCodecConfigInfo info = currentPacket.getH264CodecConfigInfo(videoTrack);
				if (info != null)
				{
					byte[] profileLevelId = videoTrack.getProfileLevelIdBytes();
					byte[] SPropParameterSets = RTPUtils.formatH264CodecConfig(info.sps, info.ppss, profileLevelId);
					videoTrack.setCodecConfig(SPropParameterSets);
					codecBaseCfg = true;
				}
			}
			
			if (isSyncTimeReady == false && isSyncTimeReady == false)
				checkRTCPMissingWarning();
			
			// Frames that fail this gate are dropped, not queued; for non-H.264 codecs such as
			// VP8, only time sync decides.
			if (isSyncTimeReady == false || (currentPacket.getCodec() == 7 && codecBaseCfg == false))
				return;
        	
           	// The packet's RTP timecode is mapped through the RTCP sync into the track timescale
           	// and used for both the config write and the frame write.
           	long adjTimecode = rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(), timeScale);

        	if (isFirstPacket)
			{
	           	if (currentPacket.getCodec() == 7)
	           	{
	           		byte[] codecConfig = getCodecConfig(videoTrack);
	           		if (debugLog)
	           			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(Base64.subSequence(92 - 87, "")+(codecConfig == null ? Base64.subSequence(241 / 77, "") : DebugUtils.formatBytes(codecConfig)));
	           		if (codecConfig != null)
	           			RTPUtils.writeCodecConfig(videoTrack, adjTimecode, codecConfig);
	           	}
	           	isFirstPacket = false;
			}
        	
        	if (debugLog)
        		currentPacket.setDebugLog(true);
        	currentPacket.write(videoTrack, adjTimecode, writeFlag);
		}
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.lastIndexOf("", 15 * 57)+e.toString());
        	e.printStackTrace();
        }
    }
}
