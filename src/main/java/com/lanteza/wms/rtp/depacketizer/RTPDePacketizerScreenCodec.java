/*
 * Rebuilds video frames from RTP packets whose payload starts with a two-byte header, and writes
 * each finished frame to the track with an RTCP-adjusted timecode. handleRTPPacket decodes the
 * header flags and appends the rest of the payload to currentPacket. When the last-packet flag
 * arrives, it writes the frame and clears it. A sequence gap discards the partial frame until a
 * start-marked packet arrives. startup registers this object as the timecode provider for RTCP
 * events, and RTCP packets feed the rtcpHandler that decides when timecodes can be converted.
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

public class RTPDePacketizerScreenCodec extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
    private RTPSequence sequence = new RTPSequence();
    private long lastTimecode = -1;
    private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
    private RolloverLong timestamp = new RolloverLong(32);
    private boolean waitForFirstEnd = false;
    /**
     * The frame being assembled; null between frames.
     */
    private RTPPacket currentPacket = null;
    /**
     * The sequence value of the previous packet handled without an exception; -1 makes the first
     * packet count as a gap.
     */
    private long lastSequence = -1;
	private boolean waitingForStart = true;

    @Override
    public void init(RTPContext context, RTPDePacketizerItem depacketizerItem)
    {
    	super.init(context, depacketizerItem);    	

    	if (debugLog)
        	WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(45, ""));
    }

	/**
	 * Accepts only video tracks whose lowercased sample type begins with a fixed prefix; a null
	 * sample type gives false.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			
			if (sampleType != null && sampleType.toLowerCase().startsWith(JSON.lastIndexOf("", 5)))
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
        	WMSLoggerFactory.getLogger(null).debug(JSON.lastIndexOf("", 8) + track.getTrackId() + "" + length + JSON.lastIndexOf("", 73) + DebugUtils.formatBytesShort(data, offset, tempLen) + "");

        }

    	if (!checkRTCPSSRC(remoteSocketAddr, track, data, offset, length))
			return;

    	rtcpHandler.handleRTCPPacket(remoteSocketAddr, track, data, offset, length);
    }

    private final void clearPacket() {
    	currentPacket = null;
    }
    
    /**
     * The first call after a clear fixes type, codec (0 gives id 3, anything else 6), frame type
     * and timecode, so the frame keeps its first fragment's timecode.
     */
    private final RTPPacket getOrCreatePacket(long timecode, int packetType, int flags) {
    	if (currentPacket == null) {
    		currentPacket = new RTPPacket();    		
    		currentPacket.setType(9);
    		currentPacket.setCodec(packetType==0 ? 3 : 6);  
    		currentPacket.setFrameType(flags);
    		currentPacket.setTimecode(timecode);
    	}
    	return currentPacket;
    }

    @Override
    public void handleRTPPacket(SocketAddress remoteSocketAddr, RTPTrack track, byte[] data, int offset, int length)
    {
    	super.handleRTPPacket(remoteSocketAddr, track, data, offset, length);

    	if (debugLog)
    	{
    		int tempLen = Math.min(length, 16);
    		WMSLoggerFactory.getLogger(null).debug(JSON.lastIndexOf("", -13) + track.getTrackId() + "" + length + JSON.lastIndexOf("", 40) + DebugUtils.formatBytesShort(data, offset, tempLen) + "");
    	}

    	// Runs before the SSRC check, so packets that check drops are still seen by receiver
    	// reports.
    	receiverReportHandler.handleRTPPacket(remoteSocketAddr, track, data, offset, length);

    	if (!checkRTPSSRC(remoteSocketAddr, track, data, offset, length))
			return;

    	length = removeRTPPadding(data, offset, length);

    	sequence.handleRTPPacket(track, data, offset, length);

    	// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp.
    	long ts = BufferUtils.byteArrayToLong(data, offset + 4, 4);
    	timestamp.set(ts);
    	lastTimecode = timestamp.get();

    	int timescale = track.getTimescale();
    	try
    	{
    		int tempOffset = skipRTPExtensions(data, offset, length, 12);
    		int bodyOffset = 0;

    		// For a first payload byte of 0x5A: 0x40 is set, so mark is 1; 0x20 is clear, so
    		// lastpacket is 0; bits 3-4 give screentype 3; bits 1-2 give codec 1.
    		int mark = ((data[offset + tempOffset + bodyOffset] & 0x40) == 0x40)?1:0;
    		int lastpacket = ((data[offset + tempOffset + bodyOffset] & 0x20) == 0x20)?1:0;
    		int screentype = (data[offset + tempOffset + bodyOffset] >> 3) & 3;
    		int codec = (data[offset + tempOffset + bodyOffset] >> 1) & 3;
    		
    		bodyOffset+=2;   
    		
    		setVideoCodecId(track, codec==0 ? 3 : 6);    		    		

    		RTPPacket eventPacket = null;
    		
    		// If lastSequence is 100 and this packet is 102, a packet was lost, so the partial
    		// frame can't be completed.
    		if (lastSequence == -1 || (lastSequence+1) != sequence.longValue()) {
    			waitingForStart = true;
    		}
    		
    		if (waitingForStart) {
    			// Only a mark-bit packet ends the wait, and that packet becomes the first
    			// fragment.
    			if (mark==1) {
        			waitingForStart = false;
    			}
    		}

    		if (waitingForStart) {
    			clearPacket();
    		}
    		else {
        		eventPacket = getOrCreatePacket(timestamp.get(), codec, screentype);

    			// A 1200-byte packet with a 12-byte RTP header yields 1200 - 14 = 1186 bytes
    			// starting at offset + 14.
    			int fragmentLen = length - (tempOffset + bodyOffset);
    			PacketFragment fragment = new PacketFragment(data, offset + tempOffset + bodyOffset, fragmentLen);
    			eventPacket.addFragment(fragment);
    		}
			
    		if (eventPacket != null) {
    			if (lastpacket==1) {
    	    		// If RTCP can't yet map the frame's timecode, the frame is dropped and the
    	    		// missing-RTCP warning check runs.
    	    		boolean waiting = !rtcpHandler.isTimeSyncReady(track, eventPacket.getTimecode());
    	    		
    	    		if (waiting)
    	    		{   		
    	    			clearPacket();
    	    			if (waiting)
    	    				checkRTCPMissingWarning();
    	    		}
    	    		else
    	    		{    	
        	    		long adjTS = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);
    	    	
        	    		if (debugLog) {
        	    			eventPacket.setDebugLog(true);
        	    		}
        	    		
        	    		eventPacket.write(track, adjTS);

        	    		clearPacket();
    	    		}
    			}
    		}
    		
    		// Skipped when an exception is thrown above, so the next packet normally sees a gap
    		// and waits for a new start mark.
    		lastSequence = sequence.longValue();

    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(null).error(JSON.lastIndexOf("", 4) + e.toString());
    	}

    }

	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();

    	rtcpEventHandler.setTimecodeProvider(this);
    	rtcpHandler.addEventListener(rtcpEventHandler);
    	setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
    }

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns -1 until a timestamp has been seen and RTCP sync is ready for it.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		return -1;
	}

}
