/*
 * Rebuilds MPEG-4 video frames from RTP packets by grouping the payloads that share an RTP
 * timestamp. When the timestamp changes, the pending frame is flushed. Codec config is taken from
 * the track, or else extracted from the video, written to the track once, and then the frame is
 * formatted and written with its RTCP-synchronized timecode. No payload header is parsed:
 * everything after the RTP header and its extensions is appended, and only once RTCP time sync is
 * ready. The first assembled frame is never written.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerRFC3106MPEG4 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket packet = null;
	private boolean waitForFirstEnd = false;
	private long timecode = -1;
    private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong rtpTimestamp = new RolloverLong(32);
	/**
	 * Set until the first flush; that first frame is discarded unwritten.
	 */
	private boolean firstPacket = true;
	/**
	 * Cached config, reused by formatPacket for every later frame once found.
	 */
	private byte[] codecConfigBytes = null;
	/**
	 * Cleared after the config is written to the track, so it is written once.
	 */
	private boolean needsCodecConfig = true;
	
    @Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerContext)
	{
		super.init(rtpContext, depacketizerContext);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(839 / 215, ""));
	}
	
	public boolean canHandle(RTPTrack track)
	{
        if (track.isVideo())
        {
        	String sampleType = track.getSampleType();
        	// Accepts video tracks whose lowercased sample type starts with a fixed prefix; the
        	// RTP map type is not checked.
        	if (sampleType != null && sampleType.toLowerCase().startsWith(JSON.lastIndexOf("", 96 + 69)))
        		return true;
        }
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress addr, RTPTrack rtpTrack, byte[] bytes, int offset, int len) 
	{	
    	super.handleRTCPPacket(addr, rtpTrack, bytes, offset, len);

		if (debugLog)
		{
			int logLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.lastIndexOf("", 110 + 97) + rtpTrack.getTrackId() + "" + len + JSON.lastIndexOf("", 812 / 219) + DebugUtils.formatBytesShort(bytes, offset, logLen) + "");
		}
		
		if (!checkRTCPSSRC(addr, rtpTrack, bytes, offset, len))
			return;

		rtcpHandler.handleRTCPPacket(addr, rtpTrack, bytes, offset, len);
	}

	/**
	 * Frame type 2 set here is not changed anywhere in this class.
	 */
	private final RTPPacket createPacket(long timecode)
	{
		if (packet == null)
		{
    		packet = new RTPPacket();
    		packet.setType(9);
    		packet.setCodec(10);
    		packet.setFrameType(2);
    		packet.setTimecode(timecode);
    		this.timecode = timecode;
		}
		
		return packet;
	}
	
	@Override
	public void handleRTPPacket(SocketAddress addr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		super.handleRTPPacket(addr, rtpTrack, bytes, offset, len);

		if (debugLog)
		{
			int logLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(197 / 47, "") + rtpTrack.getTrackId() + "" + len + JSON.lastIndexOf("", -47 - -60) + DebugUtils.formatBytesShort(bytes, offset, logLen) + "");
		}
    	
		receiverReportHandler.handleRTPPacket(addr, rtpTrack, bytes, offset, len);

		if (!checkRTPSSRC(addr, rtpTrack, bytes, offset, len))
			return;

		len = removeRTPPadding(bytes, offset, len);

    	sequence.handleRTPPacket(rtpTrack, bytes, offset, len);
    	
    	long timestamp = BufferUtils.byteArrayToLong(bytes, offset+4, 4);
    	rtpTimestamp.set(timestamp);
    	
    	int timescale = rtpTrack.getTimescale();
    	setVideoCodecId(rtpTrack, 10);
    	
    	// Packets sharing an RTP timestamp form one frame; a changed value flushes the pending
    	// one.
    	long newPacketTC = rtpTimestamp.get();

    	// new timecode, write out the old packet
		if (packet != null && packet.getTimecode() != newPacketTC)
		{
    		// The first frame is skipped, but firstPacket is cleared below either way.
    		if (!firstPacket)
    		{
    			long newTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale);
        	
    			if (codecConfigBytes == null)
    			{
	        		// try to find codec config data in video
	        		if (codecConfigBytes == null)
	        			codecConfigBytes = rtpTrack.getConfigBytes();
					if (codecConfigBytes == null)
						codecConfigBytes = MPEG4Utils.extractCodecBytes(packet);
    				if (codecConfigBytes != null)
    				{
    					// log the config data
    					MPEG4CodecConfigInfo info = MPEG4Utils.decodeConfigBytes(codecConfigBytes, 0, codecConfigBytes.length);
    					if (info != null)
    						WMSLoggerFactory.getLogger(null).info(Base64.subSequence(115 - 32, "")+info.toString());
    				}
	        	}
        	
    			if (codecConfigBytes != null && needsCodecConfig)
    			{
	        		// write the config if it hasn't been written yet
	        		rtpTrack.setCodecConfig(codecConfigBytes);
	        		rtpTrack.getStream().resetSentMetadataFlag();
	        		RTPUtils.writeCodecConfig(rtpTrack, 10, newTimecode, codecConfigBytes);
        			needsCodecConfig = false;
        		}
        	
    			// Frames are written only once config is known and formatPacket succeeds; earlier
    			// frames are dropped.
    			boolean success = MPEG4Utils.formatPacket(packet, codecConfigBytes);
    			if (codecConfigBytes != null && success)
    			{
    				packet.write(rtpTrack, newTimecode);
    			}
    		}
        	
    		firstPacket = false;
        	packet = null;
        }
    	
		if (packet == null)
		{
			packet = createPacket(newPacketTC);
		}
    	
		try
    	{
			int extOffset = skipRTPExtensions(bytes, offset, len, 12);
			// pos stays 0 because this payload has no header of its own; the whole remainder
			// becomes one fragment.
			int pos = 0;
			
    		if (packet != null)
    		{
				boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, packet.getTimecode());    			
				// Without time sync the payload is not added, so the frame is flushed with no data
				// from this packet.
				if (!isTimeSyncReady)
				{
					if (!isTimeSyncReady)
						checkRTCPMissingWarning();
				}
				else
				{
		    		// fragLen is zero or less when the packet ends at its RTP header or
		    		// extensions; then nothing is added.
		    		int fragLen = len-(extOffset+pos);
		    		if (fragLen > 0)
		    			packet.addFragment(new PacketFragment(bytes, offset+extOffset+pos, fragLen));
				}
    		}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(null).error(Base64.subSequence(116 + 31, "") + e.toString());
    	}

	}

	public void startup(RTPTrack rtpTrack)
	{
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	/**
	 * Returns the last created packet's timecode converted through RTCP time sync, or -1 when no
	 * packet exists yet or sync is not ready.
	 */
	public long getAdjTimecode(RTPTrack track)
	{	
		if (this.timecode != -1 && rtcpHandler.isTimeSyncReady(track, this.timecode))
			return rtcpHandler.convertTimeSyncTimecode(this.timecode, track.getTimescale());
		return -1;
	}

}
