/*
 * Turns each RTP audio packet into exactly one audio packet of type 8 and codec 11, with no
 * reassembly across RTP packets. For each packet from the expected SSRC it removes RTP padding,
 * records the 32-bit timestamp and strips up to two trailing filler bytes. It writes the packet
 * with an RTCP-adjusted timecode once time sync is ready, and drops it otherwise. RTCP packets
 * feed the same rtcpHandler, and startup registers this object as the timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSpeex extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
    private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
    private RTPSequence sequence = new RTPSequence();
    private long lastTimecode = -1;
    private RolloverLong timestamp = new RolloverLong(32);
    private RTPPacket currentPacket = null;
    private int fragmentCount = 0;
    /**
     * Limits the non-16000 timescale warning to one per instance.
     */
    private boolean timescaleWarningPending = true;

    @Override
    public void init(RTPContext context, RTPDePacketizerItem depacketizerItem)
    {
    	super.init(context, depacketizerItem);    	

    	if (debugLog)
        	WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(-30, ""));
    }

	/**
	 * True only for an audio track whose lowercased sample type starts with a fixed prefix; a null
	 * sample type gives false.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			
			if (sampleType != null && sampleType.toLowerCase().startsWith(JSON.lastIndexOf("", 15)))
				return true;
		}
		return false;
	}

    @Override
    public void handleRTCPPacket(SocketAddress remoteSocketAddr, RTPTrack track, byte[] data, int offset, int length)
    {
    	super.handleRTCPPacket(remoteSocketAddr, track, data, offset, length);

    	if (debugLog)
        {
        	int tempLen = Math.min(length, 16);
        	WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(42, "") + track.getTrackId() + "" + length + Base64.subSequence(77, "") + DebugUtils.formatBytesShort(data, offset, tempLen) + "");
        
        }

    	if (!checkRTCPSSRC(remoteSocketAddr, track, data, offset, length))
			return;

    	rtcpHandler.handleRTCPPacket(remoteSocketAddr, track, data, offset, length);
    }

    @Override
    public void handleRTPPacket(SocketAddress remoteSocketAddr, RTPTrack track, byte[] data, int offset, int length)
    {
    	super.handleRTPPacket(remoteSocketAddr, track, data, offset, length);

    	if (debugLog)
    	{
    		int tempLen = Math.min(length, 16);
    		WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(1265, "") + track.getTrackId() + "" + length + Base64.subSequence(78, "") + DebugUtils.formatBytesShort(data, offset, tempLen) + "");
        
    	}

    	// Runs before the SSRC check, so dropped packets still count toward receiver reports.
    	receiverReportHandler.handleRTPPacket(remoteSocketAddr, track, data, offset, length);

    	if (!checkRTPSSRC(remoteSocketAddr, track, data, offset, length))
			return;

    	length = removeRTPPadding(data, offset, length);

    	sequence.handleRTPPacket(track, data, offset, length);

    	long ts = BufferUtils.byteArrayToLong(data, offset + 4, 4);
    	timestamp.set(ts);
    	// Kept for getAdjTimecode, which the RTCP event handler queries through startup's
    	// registration.
    	lastTimecode = timestamp.get();

    	int timescale = track.getTimescale();
    	int channelCount = track.getChannelCount();
    	
    	setAudioCodecId(track, 11);
    	
    	try
    	{
    		int tempOffset = skipRTPExtensions(data, offset, length, 12);
    		int bodyOffset = 0;

    		if (currentPacket == null)
    		{
    			currentPacket = new RTPPacket();    		
    			currentPacket.setType(8);
    			currentPacket.setCodec(11);
    			// The frame type grows by one per extra channel: mono gives 2 and stereo gives 3.
    			int frameType = 2 + (channelCount - 1);
    			
    			// Any timescale other than 16000 logs a single warning, but the packet is still
    			// processed.
    			if (timescale != 16000 && timescaleWarningPending)
    			{
    				WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(495, ""));
    				timescaleWarningPending = false;
    			}
    			
    			currentPacket.setFrameType(frameType);
    			currentPacket.setTimecode(timestamp.get());
    		}

    		// count trailing 0xFF/0x7F padding bytes (at most two)
    		int padCount = 0;
    		// Scans back from the last byte: ...FF FF gives 2, ...7F FF gives 2 (stopping at 7F),
    		// ...FF 7F gives 1, and any other last byte gives 0.
    		for(int i=1;i<3;i++)
    		{
    			if (data[offset + length - i] == (byte)0xFF || data[offset + length - i] == (byte)0x7F)
    			{
    				padCount++;
    	    		if (data[offset + length - i] == (byte)0x7F)
    	    			break;
    			}
    			else
    				break;
    		}
      		    		
    		// The fragment is the payload after the RTP header and any extension, minus the
    		// counted filler bytes.
    		PacketFragment fragment = new PacketFragment(data, offset + tempOffset + bodyOffset, length - (tempOffset + bodyOffset+padCount));
    		currentPacket.addFragment(fragment);

    		fragmentCount++;

    		{

    		// Checks the timecode set when this packet was created from the current RTP timestamp.
    		boolean waiting = !rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
    		
    		// Without RTCP sync the packet is not written, and it is still discarded below, so
    		// audio received before sync is lost.
    		if (waiting)
    		{   		
    			if (waiting)
    				checkRTCPMissingWarning();
    		}
    		else
    		{    	
        		long adjTS = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);
    	
        		if (debugLog) {
        			currentPacket.setDebugLog(true);
        		}

        		currentPacket.write(track, adjTS);
    		}
    		}

    		// Cleared whether or not the packet was written, so the next RTP packet starts a fresh
    		// one.
    		currentPacket = null;
    		fragmentCount = 0;
    	}
    	catch (Exception e)
    	{
    		// Exceptions are logged only at debug level, and the packet is skipped.
    		WMSLoggerFactory.getLogger(null).debug(JSON.lastIndexOf("", 1881) + e.toString());
    	}

    }

	public void startup(RTPTrack track)
	{
    	rtcpEventHandler.setTimecodeProvider(this);
    	rtcpHandler.addEventListener(rtcpEventHandler);
    	setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
    }

	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a timestamp has been recorded and RTCP sync is ready; otherwise it
		// converts it using the track's timescale.
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		return -1;
	}

}
