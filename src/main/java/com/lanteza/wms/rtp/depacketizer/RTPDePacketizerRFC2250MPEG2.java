/*
 * Rebuilds MPEG video frames from RTP packets carrying the RFC 2250 video-specific header,
 * treating all packets with one RTP timestamp as one frame. When the timestamp changes, the
 * pending frame is flushed: codec config is cached once found in the video, written to the track
 * once, and then the frame is formatted and written with its RTCP-synchronized timecode. The first
 * assembled frame is never written. Each packet's header is then parsed to find where the payload
 * starts, and its picture type sets the frame type. Payloads are appended only once RTCP time sync
 * is ready, and written frames can also be appended to a dump file.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerRFC2250MPEG2 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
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
	 * Codec config found in the video; cached once found and passed to formatPacket for every
	 * later frame.
	 */
	private byte[] codecConfigBytes = null;
	/**
	 * Cleared after the config has been written to the track, so it is written once.
	 */
	private boolean needsCodecConfig = true;
	
	private String dumpPath = Base64.subSequence(33 * 51, "");
	/**
	 * When set, init deletes any existing dump file and each written frame is appended to the file
	 * at dumpPath.
	 */
	private boolean dumpEnabled = false;
    
    @Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerContext)
	{
		super.init(rtpContext, depacketizerContext);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(54 - 9, ""));
		
		if (dumpEnabled)
		{
			try
			{
				// if the file exists delete old file
				File dumpFile = new File(dumpPath);
				// Each session starts with an empty dump file, since the writes below append at
				// the end.
				if (dumpFile.exists())
					dumpFile.delete();
			}
			catch(Exception e)
			{
			}
		}		
	}
	
	public boolean canHandle(RTPTrack track)
	{
        if (track.isVideo())
        {
        	String sampleType = track.getSampleType();
        	// Accepts video tracks whose lowercased sample type starts with a fixed prefix; the
        	// RTP map type is not checked.
        	if (sampleType != null && sampleType.toLowerCase().startsWith(JSON.lastIndexOf("", 8 + 70)))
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
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(5 * 13, "") + rtpTrack.getTrackId() + "" + len + JSON.lastIndexOf("", 258 / 44) + DebugUtils.formatBytesShort(bytes, offset, logLen) + "");
		}
		
		if (!checkRTCPSSRC(addr, rtpTrack, bytes, offset, len))
			return;

    	// packet used for timecode sync
		rtcpHandler.handleRTCPPacket(addr, rtpTrack, bytes, offset, len);
	}

    /**
     * Starts with frame type 2; handleRTPPacket overwrites it from each packet's picture type.
     */
    private final RTPPacket createPacket(long timecode)
	{
		if (packet == null)
		{
    		packet = new RTPPacket();
    		packet.setType(9);
    		packet.setCodec(11);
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
			WMSLoggerFactory.getLogger(null).debug(JSON.lastIndexOf("", 339 / 52) + rtpTrack.getTrackId() + "" + len + Base64.subSequence(55 * 25, "") + DebugUtils.formatBytesShort(bytes, offset, logLen) + "");
		}
    	
		receiverReportHandler.handleRTPPacket(addr, rtpTrack, bytes, offset, len);

		if (!checkRTPSSRC(addr, rtpTrack, bytes, offset, len))
			return;

		len = removeRTPPadding(bytes, offset, len);

		sequence.handleRTPPacket(rtpTrack, bytes, offset, len);
    	
    	long timestamp = BufferUtils.byteArrayToLong(bytes, offset+4, 4);
    	rtpTimestamp.set(timestamp);
    	
    	int timescale = rtpTrack.getTimescale();
    	setVideoCodecId(rtpTrack, 11);

		// Packets sharing an RTP timestamp belong to one frame, so a changed value marks a frame
		// boundary.
		long newPacketTC = rtpTimestamp.get();

    	// new timecode, write out the old packet
		if (packet != null && packet.getTimecode() != newPacketTC)
		{
    		// The first frame is skipped here, but firstPacket is cleared below either way, so
    		// each later frame is processed.
    		if (!firstPacket)
    		{
    			long newTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale);
        	
    			if (codecConfigBytes == null)
    			{
	        		// try to find codec config data in video
	    			codecConfigBytes = MPEG2Utils.extractCodecBytes(packet);
    				if (codecConfigBytes != null)
    				{
    					// log the config data
    					MPEG2CodecConfigInfo info = MPEG2Utils.decodeConfigBytes(codecConfigBytes, 0, codecConfigBytes.length);
    					if (info != null)
    						WMSLoggerFactory.getLogger(null).info(Base64.subSequence(710 / 105, "")+info.toString());
    				}
	        	}
        	
    			if (codecConfigBytes != null && needsCodecConfig)
    			{
	        		// write the config if it hasn't been written yet
	        		rtpTrack.setCodecConfig(codecConfigBytes);
	        		rtpTrack.getStream().resetSentMetadataFlag();
	        		RTPUtils.writeCodecConfig(rtpTrack, 11, newTimecode, codecConfigBytes);
        			needsCodecConfig = false;
        		}
        	
    			// Frames are written only after config is known and formatPacket succeeds; earlier
    			// frames are dropped.
    			boolean success = MPEG2Utils.formatPacket(packet, codecConfigBytes);
    			if (codecConfigBytes != null && success)
    			{
    				packet.write(rtpTrack, newTimecode);

    				if (dumpEnabled)
    				{
	    				try
						{
	    					File dumpFile = new File(dumpPath);
	    					// The file is opened, appended to at its current end and closed once
	    					// per frame; any error is silently ignored.
	    					RandomAccessFile raf = new RandomAccessFile(dumpFile, JSON.lastIndexOf("", 9 + 9));
	    					raf.seek(raf.length());
	    					
	    					for(IPacketFragment fragment : packet.getFragments())
	    					{
	    						raf.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
	    					}
	    					
	    					raf.close();
						}
						catch(Exception e)
						{
						}
    				}
    			}
    		}
        	
    		firstPacket = false;
        	packet = null;
		}
		
    	// create new packet
		if (packet == null)
			packet = createPacket(newPacketTC);

		try
    	{
    		// parse the MPEG video-specific header (RFC 2250)
			int extOffset = skipRTPExtensions(bytes, offset, len, 12);

			int pos = 0;
			
			// Bit 2 of the first header byte marks a 4-byte extension header after the 4-byte base
			// header.
			boolean extHeaderPresent = ((bytes[offset+extOffset+pos] >> 2) & 0x01) == 1;
			pos+=1;
			
			pos+=1;		// skip second header byte
					
			// Each of these checks returns once the header reaches the payload end, leaving the
			// frame pending with nothing added.
			if ((extOffset+pos) >= len)
				return;
			
			// Byte 2 holds single-bit flags and, in its low three bits, the picture type used
			// below to set the frame type.
			boolean lastFragment = ((bytes[offset+extOffset+pos] >> 7) & 0x01) == 1;
			boolean firstFragment = ((bytes[offset+extOffset+pos] >> 6) & 0x01) == 1;
			boolean headerExtact = ((bytes[offset+extOffset+pos] >> 5) & 0x01) == 1;
			boolean mbmotion = ((bytes[offset+extOffset+pos] >> 4) & 0x01) == 1;
			boolean rtmotion = ((bytes[offset+extOffset+pos] >> 3) & 0x01) == 1;
			int pictureType = bytes[offset+extOffset+pos] & 0x07;
			pos+=1;
			
			if ((extOffset+pos) >= len)
				return;
			
			// Byte 3 holds the forward and backward vector flags and codes.
			boolean forwardVector = ((bytes[offset+extOffset+pos] >> 7) & 0x01) == 1;
			int forwardfcode = (bytes[offset+extOffset+pos] >> 4) & 0x07;
			boolean backwardVector = ((bytes[offset+extOffset+pos] >> 3) & 0x01) == 1;
			int backwardfcode = bytes[offset+extOffset+pos] & 0x07;
			pos+=1;
			
			if ((extOffset+pos) >= len)
				return;
			
			if (extHeaderPresent)
			{
				// Bit 6 of the extension's first byte signals a quantizer block; bit 6 of its
				// fourth byte signals 4 more bytes to skip.
				boolean quantExt = ((bytes[offset+extOffset+pos+0] >> 6) & 0x01) == 1;
				boolean ptExt = ((bytes[offset+extOffset+pos+3] >> 6) & 0x01) == 1;

				pos+=4;
				
				if ((extOffset+pos) >= len)
					return;

				if (ptExt)
				{
					pos+=4;
					
					if ((extOffset+pos) >= len)
						return;
				}
				
				if (quantExt)
				{
					int quantSize = (bytes[offset+extOffset+pos] & 0xFF);
					// The size byte counts 4-byte units; a value of 16 skips 64 bytes.
					quantSize = quantSize << 2;
					
					pos+=quantSize;
					
					if ((extOffset+pos) >= len)
						return;
				}
			}
			
    		if (packet != null)
    		{
				// Picture type 1 gives frame type 1, types 3 and 4 give 3, and any other type
				// keeps 2; as it is set per packet, the frame's last packet decides.
				int frameType = 2;
				if (pictureType == 1)
					frameType = 1;
				else if (pictureType == 3 || pictureType == 4)
					frameType = 3;
    			
    			packet.setFrameType(frameType);
    			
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
		    		// fragLen is zero or less when the header fills the packet; then nothing is
		    		// added.
		    		int fragLen = len-(extOffset+pos);
		    		if (fragLen > 0)
		    			packet.addFragment(new PacketFragment(bytes, offset+extOffset+pos, fragLen));
				}
    		}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(null).error(Base64.subSequence(-35 - 52, "") + e.toString());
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
