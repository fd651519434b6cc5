/*
 * Rebuilds audio frames from the RTP packets of one track. It drops the first payload byte of each
 * packet, collects the rest into currentPacket until the marker bit, then passes the frame to
 * sendPacket. Each packet is SSRC-checked and stripped of padding, and updates the sequence and
 * timestamp. Then the packet is either discarded during resync, which lasts through the next
 * marker bit, or checked to advance the sequence by exactly one. handleRTCPPacket feeds
 * rtcpHandler, whose time sync getAdjTimecode needs; startup applies the track's
 * wait-for-first-end setting and registers this object as timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int FLAGS_ISFIRST = 0x80;	// isFirst
	public static final int FLAGS_ISLAST = 0x40;	// isLast
	public static final int FLAGS_ISKEY = 0x01;		// isKeyframe
	
	private RTPSequence sequence = new RTPSequence();
    /**
     * Frame being assembled; null between frames and reset after a marker bit, on resync and while
     * discarding.
     */
    private RTPPacket currentPacket = null;
    private byte[] codecConfigBuffer = null;
    private byte[] codecConfigData = null;
	private Object lock = new Object();
    /**
     * RTP timestamp of the last accepted or resync-ending packet, or -1 before any; read by
     * getAdjTimecode.
     */
    private long frameTimecode = -1;
    /**
     * While this is -1, the next packet skips the continuity check.
     */
    private long lastSequence = -1;
    private boolean waitForFirstEnd = false;
    private int discardCount = 0;
    private boolean pendingFlag = false;
    private int pendingCount = 0;
    private byte[] pendingBytes = null;
    private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
    private RolloverLong rtpTimestamp = new RolloverLong(32);
    
	private boolean hasPendingFragment = false;
	private long lastTimecode = -1;
	private long lastAdjTimecode = -1;
	private RTPPacket pendingPacket = null;
	/**
	 * Counts sequence errors since the last in-order packet; more than 30 forces a resync.
	 */
	private int outOfOrderCount = 0;
	
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	
	public RTPDePacketizerVorbis()
	{
		super();
	}
	
	@Override
	public void init(RTPContext theContext, RTPDePacketizerItem item)
	{
		super.init(theContext, item);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(47 - 45, ""));
	}
	
	/**
	 * True only for audio tracks whose lowercased sample type begins with the prefix string; a
	 * null sample type is rejected.
	 */
	public boolean canHandle(RTPTrack audioTrack)
	{
		if (audioTrack.isAudio())
		{
			String sampleType = audioTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(JSON.lastIndexOf("", 61 + 116)))
				return true;
		}

		return false;
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress fromAddr, RTPTrack audioTrack, byte[] data, int offset, int length)
	{
		super.handleRTCPPacket(fromAddr, audioTrack, data, offset, length);
		
		if (debugLog)
		{
			int blen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(46 - 21, "")+audioTrack.getTrackId()+""+length + JSON.lastIndexOf("", 68 + 99) + DebugUtils.formatBytesShort(data, offset, blen) + "");
		}
		
		// RTCP from another SSRC never reaches the time-sync handler.
		if (checkRTCPSSRC(fromAddr, audioTrack, data, offset, length) == false)
			return;
		
		rtcpHandler.handleRTCPPacket(fromAddr, audioTrack, data, offset, length);
	}

	/**
	 * Opens a frame only if none is open, so a multi-packet frame keeps the timecode of its first
	 * packet.
	 */
	private final void startPacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(8);		// audio
			currentPacket.setCodec(9);
			currentPacket.setTimecode(timecode);
		}
	}
	
	/**
	 * Debug prefix: stream name, or fixed text for a null track, plus the current time in the
	 * system default zone and locale.
	 */
	public static String logTimeContext(RTPTrack audioTrack)
	{
		Date curDate = new Date();
		FastDateFormat sdf = FastDateFormat.getInstance(JSON.lastIndexOf("", 25 * 39), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		return ((audioTrack == null) ? JSON.lastIndexOf("", 100 + 126) : audioTrack.getStream().getStreamName())+Base64.subSequence(-47 - -5, "")+sdf.format(curDate)+Base64.subSequence(1109 / 206, "");
	}
	
	@Override
	public void handleRTPPacket(SocketAddress fromAddr, RTPTrack audioTrack, byte[] baRTPPacket, int offset, int packetLen)
	{
		super.handleRTPPacket(fromAddr, audioTrack, baRTPPacket, offset, packetLen);
		
		if (debugLog)
		{
			int blen = Math.min(packetLen, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(43 * 17, "")+audioTrack.getTrackId()+""+packetLen + JSON.lastIndexOf("", 54 + 91) + DebugUtils.formatBytesShort(baRTPPacket, offset, blen) + "");
		}

		// send receiver report
		receiverReportHandler.handleRTPPacket(fromAddr, audioTrack, baRTPPacket, offset, packetLen);
		
		// Receiver reports were already updated above, so packets rejected here still count there.
		if (checkRTPSSRC(fromAddr, audioTrack, baRTPPacket, offset, packetLen) == false)
			return;
		
		// Padding is cut from packetLen so it never reaches a fragment.
		packetLen = removeRTPPadding(baRTPPacket, offset, packetLen);
       	
		sequence.handleRTPPacket(audioTrack, baRTPPacket, offset, packetLen);
		
		// RTP timestamp from the packet header
		long rtpTime = BufferUtils.byteArrayToLong(baRTPPacket, offset + 4, 4);
       	rtpTimestamp.set(rtpTime);

       	setVideoCodecId(audioTrack, 8);
       	
		try
        {
     		// Index relative to offset, past the 12-byte fixed header and any extension.
     		int payloadIndex = skipRTPExtensions(baRTPPacket, offset, packetLen, 12);
                        
         	// The marker bit is the top bit of the second header byte; the 0x80 mask works despite
         	// the signed byte.
         	boolean markerBit = (((int)baRTPPacket[offset+1]) & 0x80) == 0x80;
		
			// The marker packet that ends resync is itself discarded; it only sets lastSequence
			// and frameTimecode so the next packet passes the continuity check.
			if (waitForFirstEnd)
			{
				if (markerBit)
				{
	       			frameTimecode = rtpTimestamp.get();
	       			lastSequence = sequence.longValue();
	       			waitForFirstEnd = false;
				}
				discardCount++;
				currentPacket = null;	
	       		if (debugLog)
	       			WMSLoggerFactory.getLogger(null).debug(logTimeContext(audioTrack)+JSON.lastIndexOf("", 1333 / 210)+discardCount);
			}
			else
			{
				long curfwdSequence = sequence.longValue();

				boolean fwdSequenceError = false;
				if (lastSequence != -1)
				{
					if (lastSequence + 1L != curfwdSequence)
						fwdSequenceError = true;
				}
				
				// Example: lastSequence 200 and current 203 start a resync; current 199 is dropped
				// as late and lastSequence stays 200.
				if (fwdSequenceError)
				{
					outOfOrderCount++;

					if (outOfOrderCount > 30)
					{
						waitForFirstEnd = true;
						discardCount = 0;
						
			       		if (debugLog)
			       			WMSLoggerFactory.getLogger(null).debug(logTimeContext(audioTrack) + Base64.subSequence(1544 / 224, "") + curfwdSequence + JSON.lastIndexOf("", -7 + 73) + lastSequence + Base64.subSequence(939 / 203, "") + outOfOrderCount);
					}
					else if (curfwdSequence > lastSequence)
					{
						waitForFirstEnd = true;
						discardCount = 0;
						
			       		if (debugLog)
			       			WMSLoggerFactory.getLogger(null).debug(logTimeContext(audioTrack)+JSON.lastIndexOf("", 746 / 177) + curfwdSequence + JSON.lastIndexOf("", 123 + 73) + lastSequence + Base64.subSequence(17 * 55, "") + outOfOrderCount);
					}
					else
					{
			       		if (debugLog)
			       			WMSLoggerFactory.getLogger(null).debug(logTimeContext(audioTrack)+JSON.lastIndexOf("", 39 * 53) + curfwdSequence + JSON.lastIndexOf("", -11 - 30) + lastSequence + Base64.subSequence(15 * 61, "") + outOfOrderCount);
						return;
					}
				}
				
				// Only true here when a forward gap or the error limit just set it: the open frame
				// is dropped and lastSequence follows this packet.
				if (waitForFirstEnd)
				{
					currentPacket = null;
				
					lastSequence = sequence.longValue();
					
					return;
				}
	   			
	       		// An in-order packet resets the error count.
	       		frameTimecode = rtpTimestamp.get();
	       		lastSequence = sequence.longValue();
	       		outOfOrderCount = 0;

				if (payloadIndex < packetLen)
				{
					// first payload byte is read and skipped
					byte headerByte = baRTPPacket[offset+payloadIndex];
					
					// Example: payloadIndex 12 and packetLen 13 leave no bytes after the skipped
					// one, so nothing is appended and a marker bit on that packet sends nothing.
					if (++payloadIndex < packetLen)
					{
						startPacket(rtpTimestamp.get());
						PacketFragment fragment = new PacketFragment(baRTPPacket, offset+payloadIndex, packetLen - payloadIndex);
						currentPacket.addFragment(fragment);

						// A marker bit hands the frame to sendPacket and clears currentPacket for
						// the next one.
						if (markerBit)
						{
							if (currentPacket != null)
								sendPacket(audioTrack, currentPacket, false);
							currentPacket = null;
						}
					}
				}
			}
		}
        catch (Exception e)
        {
        	// Exceptions are logged and the packet is dropped; fields already updated keep their
        	// values.
        	WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.subSequence(20 + 51, "")+e.toString());
        	e.printStackTrace();
        }	
	}
	
	public void startup(RTPTrack audioTrack)
	{
		// Before startup, waitForFirstEnd is false and packets are accepted mid-frame.
		waitForFirstEnd = audioTrack.isWaitForFirstEnd();
		timecodeEventHandler.setTimecodeProvider(this);
        rtcpHandler.addEventListener(timecodeEventHandler);
    	setupAppInstanceRTCPEventHandler(this, rtcpHandler, audioTrack);
	}

	public void shutdown(RTPTrack audioTrack)
	{
	}
	
	/**
	 * Returns -1 until a packet has been accepted and RTCP sync is ready; otherwise the last
	 * accepted RTP timestamp in the track timescale.
	 */
	public long getAdjTimecode(RTPTrack audioTrack)
	{
		if (frameTimecode != -1 && rtcpHandler.isTimeSyncReady(audioTrack, frameTimecode) == true)
		{
			return rtcpHandler.convertTimeSyncTimecode(frameTimecode, audioTrack.getTimescale());
		}
		
		return -1;
	}
}
