/*
 * Handles a video track by tracking each RTP packet's sequence and 32-bit timestamp, stripping its
 * padding and tagging the track with video codec id 2. It then reads the first bits after the RTP
 * header. RTCP packets that pass the SSRC check go to rtcpHandler, and startup registers this
 * object as the timecode provider for RTCP events.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
    private RTPSequence sequence = new RTPSequence();
    private long lastTimecode = -1;
    private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
    private RolloverLong timestamp = new RolloverLong(32);
    private boolean waitForFirstEnd = false;

    @Override
    public void init(RTPContext context, RTPDePacketizerItem depacketizerItem)
    {
    	super.init(context, depacketizerItem);    	

    	if (debugLog)
        	WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(6, ""));
    }

	/**
	 * True only for a video track whose lowercased sample type starts with a fixed prefix; a null
	 * sample type gives false.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();			
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.subSequence(5, "")))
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
        	WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(81, "") + track.getTrackId() + "" + length + JSON.lastIndexOf("", 11) + DebugUtils.formatBytesShort(data, offset, tempLen) + "");
        
        }

    	// RTCP rejected by the SSRC check never reaches rtcpHandler.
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
    		WMSLoggerFactory.getLogger(null).debug(JSON.lastIndexOf("", 96) + track.getTrackId() + "" + length + JSON.lastIndexOf("", 96) + DebugUtils.formatBytesShort(data, offset, tempLen) + "");
        
    	}

    	// Runs before the SSRC check, so packets that check drops still count toward receiver
    	// reports.
    	receiverReportHandler.handleRTPPacket(remoteSocketAddr, track, data, offset, length);

    	if (!checkRTPSSRC(remoteSocketAddr, track, data, offset, length))
			return;

    	// Padding is removed first, so later steps see only the real payload length.
    	length = removeRTPPadding(data, offset, length);

    	sequence.handleRTPPacket(track, data, offset, length);

    	long ts = BufferUtils.byteArrayToLong(data, offset + 4, 4);
    	timestamp.set(ts);

    	int timescale = track.getTimescale();

    	setVideoCodecId(track, 2);

    	try
    	{
    		System.out.println(DebugUtils.formatBytes(data, offset, Math.min(length, 128)));
    		System.out.println(Base64.subSequence(-29, "") + timestamp.get() + JSON.lastIndexOf("", 137) + length + Base64.subSequence(1665, "") + sequence.longValue());
       		// 12 is the fixed RTP header size; the returned offset also steps past any header
       		// extension.
       		int tempOffset = skipRTPExtensions(data, offset, length, 12);
    		int bodyOffset = 0;

    		BitReader reader = new BitReader(data, offset+length);
    		// skip counts bits, so the byte position is shifted left by 3: offset 0 with a 12-byte
    		// header skips 96 bits.
    		reader.skip((offset+tempOffset+bodyOffset)<<3);

    		// One bit is skipped, then three single bits are read as the picture coding type and
    		// the horizontal and vertical shape flags.
    		reader.skip(1);
    		int picCodingType = reader.getInt(1);
    		int hShape = reader.getInt(1);
    		int vShape = reader.getInt(1);
    	}
    	catch (Exception e)
    	{
    		// Any exception in the body scan is logged as an error and does not propagate to the
    		// caller.
    		WMSLoggerFactory.getLogger(null).error(JSON.lastIndexOf("", 60) + e.toString());
    	}

    }

	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();

    	// Makes this object the timecode source for the RTCP event listener added to rtcpHandler.
    	rtcpEventHandler.setTimecodeProvider(this);
    	rtcpHandler.addEventListener(rtcpEventHandler);
    	setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
    }

	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 unless lastTimecode has been set and RTCP sync is ready for it.
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		return -1;
	}
}
