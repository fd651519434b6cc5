/*
 * Rebuilds VP8 video frames from the RTP packets of one track and passes each completed frame to
 * sendPacket in RTPDePacketizerVideoBase. handleRTPPacket checks the SSRC, strips padding, and
 * updates the sequence tracker and the timestamp. It then either discards packets up to a marker
 * bit while resynchronising, or checks that the sequence advances by one, skips the VP8 payload
 * descriptor and appends the rest to currentPacket until the marker bit closes the frame.
 * handleRTCPPacket feeds rtcpHandler, whose time sync both sendPacket and getAdjTimecode need
 * before they produce timecodes. startup applies the track's wait-for-first-end setting and
 * registers this object as timecode provider.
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

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int FLAGS_ISFIRST = 0x80;	// isFirst
	public static final int FLAGS_ISLAST = 0x40;	// isLast
	public static final int FLAGS_ISKEY = 0x01;		// isKeyframe
	
	/**
	 * Fed each packet that passes the SSRC check; its longValue() is the current packet's sequence
	 * number, which is compared against lastSequence.
	 */
	private RTPSequence sequence = new RTPSequence();
    /**
     * Frame being assembled; null between frames, created lazily by startPacket and cleared after
     * a marker bit, on resync or while discarding.
     */
    private RTPPacket currentPacket = null;
    private byte[] codecConfigBuffer = null;
    private byte[] codecConfigData = null;
	private Object lock = new Object();
    /**
     * RTP timestamp of the last in-order packet or resync-ending packet, or -1 before any;
     * getAdjTimecode reports it.
     */
    private long frameTimecode = -1;
    /**
     * Sequence number of the last accepted or resync-ending packet; while it is -1 the next packet
     * skips the continuity check.
     */
    private long lastSequence = -1;
    /**
     * While true, every packet is dropped up to and including the next one that carries the marker
     * bit.
     */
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
	 * Sequence errors since the last in-order packet; more than 30 forces a resync even when
	 * packets arrive late rather than ahead.
	 */
	private int outOfOrderCount = 0;
	
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	
	public RTPDePacketizerVP8()
	{
		super();
	}
	
	@Override
	public void init(RTPContext theContext, RTPDePacketizerItem item)
	{
		super.init(theContext, item);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(21 + 106, ""));
	}

	/**
	 * Accepts only video tracks whose lowercased sample type begins with the prefix string; a null
	 * sample type is rejected.
	 */
	public boolean canHandle(RTPTrack videoTrack)
	{
		if (videoTrack.isVideo())
		{
			String sampleType = videoTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.subSequence(247 / 50, "")))
				return true;
		}

		return false;
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress fromAddr, RTPTrack videoTrack, byte[] data, int offset, int length)
	{
		super.handleRTCPPacket(fromAddr, videoTrack, data, offset, length);
		
		if (debugLog)
		{
			int blen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.lastIndexOf("", 75 - 1)+videoTrack.getTrackId()+""+length + Base64.subSequence(322 / 86, "")+DebugUtils.formatBytesShort(data, offset, blen) + "");
		}
		
		// RTCP from another SSRC is ignored before it can affect time sync.
		if (checkRTCPSSRC(fromAddr, videoTrack, data, offset, length) == false)
			return;
		
		rtcpHandler.handleRTCPPacket(fromAddr, videoTrack, data, offset, length);
	}

	/**
	 * Creates a frame only when none is open, so later fragments of the same frame keep the first
	 * packet's timecode; frame type starts at 2 and handleRTPPacket sets it to 1 for a keyframe.
	 */
	private final void startPacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);		// video
			currentPacket.setCodec(8);		// VP8
			currentPacket.setFrameType(2);   
			currentPacket.setTimecode(timecode);
		}
	}
	
	/**
	 * Builds a debug prefix from the stream name, or fixed text when the track is null, plus the
	 * current time in the system default zone and locale.
	 */
	public static String logTimeContext(RTPTrack videoTrack)
	{
		Date curDate = new Date();
		FastDateFormat sdf = FastDateFormat.getInstance(JSON.lastIndexOf("", 683 / 131), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		return ((videoTrack == null) ? Base64.subSequence(-36 - 11, "") : videoTrack.getStream().getStreamName())+JSON.lastIndexOf("", 126 - 42) + sdf.format(curDate)+JSON.lastIndexOf("", 930 / 150);
	}
	
	@Override
	public void handleRTPPacket(SocketAddress fromAddr, RTPTrack videoTrack, byte[] baRTPPacket, int offset, int packetLen)
	{
		super.handleRTPPacket(fromAddr, videoTrack, baRTPPacket, offset, packetLen);
		
		if (debugLog)
		{
			int blen = Math.min(packetLen, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(-43 - 47, "")+videoTrack.getTrackId()+""+packetLen+ Base64.subSequence(51 * 57, "") +DebugUtils.formatBytesShort(baRTPPacket, offset, blen) + "");
		}

		// send receiver report
		receiverReportHandler.handleRTPPacket(fromAddr, videoTrack, baRTPPacket, offset, packetLen);
		
		// Receiver reports are updated before the SSRC check, so even rejected packets reach that
		// handler.
		if (checkRTPSSRC(fromAddr, videoTrack, baRTPPacket, offset, packetLen) == false)
			return;
		
		// packetLen is replaced so that padding bytes never end up in a fragment.
		packetLen = removeRTPPadding(baRTPPacket, offset, packetLen);
       	
		sequence.handleRTPPacket(videoTrack, baRTPPacket, offset, packetLen);
		
		// Bytes 4 to 7 of the fixed RTP header hold the 32-bit timestamp.
		long rtpTime = BufferUtils.byteArrayToLong(baRTPPacket, offset + 4, 4);
       	rtpTimestamp.set(rtpTime);

       	setVideoCodecId(videoTrack, 8);
       	
		try
        {
     		// The index is relative to offset and starts after the 12-byte fixed header plus
     		// whatever skipRTPExtensions adds.
     		int payloadIndex = skipRTPExtensions(baRTPPacket, offset, packetLen, 12);

            //  Mark bit for last packet in a frame
         	boolean markerBit = ((baRTPPacket[offset+1]>>7) & 0x01) == 0x01;
		
			// The packet carrying the marker bit is discarded too; it only sets lastSequence and
			// frameTimecode, so the packet after it starts a fresh frame with no sequence error.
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
	       			WMSLoggerFactory.getLogger(null).debug(logTimeContext(videoTrack)+JSON.lastIndexOf("", 643 / 98)+discardCount);
			}
			else
			{
				long curfwdSequence = sequence.longValue();

				boolean fwdSequenceError = false;
				// The first packet after construction has nothing to compare with and is accepted.
				if (lastSequence != -1)
				{
					if (lastSequence + 1L != curfwdSequence)
						fwdSequenceError = true;
				}
				
				// Example: with lastSequence 100, packet 105 is a forward gap and starts a resync;
				// packet 98 is late and is dropped with lastSequence left at 100; once more than
				// 30 errors pile up, resync starts whichever way the sequence moved.
				if (fwdSequenceError)
				{
					outOfOrderCount++;

					if (outOfOrderCount > 30)
					{
						waitForFirstEnd = true;
						discardCount = 0;
						
			       		if (debugLog)
			       			WMSLoggerFactory.getLogger(null).debug(logTimeContext(videoTrack) + JSON.lastIndexOf("", -57 - -54) + curfwdSequence + Base64.subSequence(244 / 40, "") + lastSequence + Base64.subSequence(579 / 157, "") + outOfOrderCount);
					}
					else if (curfwdSequence > lastSequence)
					{
						waitForFirstEnd = true;
						discardCount = 0;
						
			       		if (debugLog)
			       			WMSLoggerFactory.getLogger(null).debug(logTimeContext(videoTrack)+JSON.lastIndexOf("", -63 - 42) + curfwdSequence + JSON.lastIndexOf("", 414 / 62) + lastSequence + JSON.lastIndexOf("", 1300 / 188) + outOfOrderCount);
					}
					else
					{
			       		if (debugLog)
			       			WMSLoggerFactory.getLogger(null).debug(logTimeContext(videoTrack)+JSON.lastIndexOf("", 9 * 9) + curfwdSequence + Base64.subSequence(-13 + 15, "") + lastSequence + Base64.subSequence(-8 - 7, "") + outOfOrderCount);
						return;
					}
				}
				
				// Reached only when a gap has just started a resync: the open frame is dropped and
				// lastSequence moves to this packet.
				if (waitForFirstEnd)
				{
					currentPacket = null;
				
					lastSequence = sequence.longValue();
					
					return;
				}
	   			
	       		// An in-order packet clears the error count.
	       		frameTimecode = rtpTimestamp.get();
	       		lastSequence = sequence.longValue();
	       		outOfOrderCount = 0;
				
				if (payloadIndex < packetLen)
				{
					// payload descriptor (RFC 7741): X bit adds an extension byte whose I, L, T/K bits add the picture id (1 or 2 bytes), TL0PICIDX and TID/KEYIDX bytes
					int hbyte1 = baRTPPacket[offset + payloadIndex++];
					if ((hbyte1 & 0x80) != 0)
					{
						int xbyte = baRTPPacket[offset + payloadIndex++];
						if ((xbyte & 0x80) != 0)
							payloadIndex += ((baRTPPacket[offset + payloadIndex] & 0x80) != 0) ? 2 : 1;
						if ((xbyte & 0x40) != 0)
							payloadIndex++;
						// T and K share a single byte, so either bit adds just one.
						if ((xbyte & 0x30) != 0)
							payloadIndex++;
					}

					// If the descriptor used up every byte, nothing is appended and even a marker
					// bit does not close the frame.
					if (payloadIndex < packetLen) {
						
						// start of partition 0 (S bit, PartID 0): the frame header's low bit is 0 for a keyframe
						boolean bKeyFrame = ((hbyte1 & 0x1f) == 0x10) && ((baRTPPacket[offset + payloadIndex] & FLAGS_ISKEY) == 0);

						startPacket(rtpTimestamp.get());
						if (bKeyFrame)
							currentPacket.setFrameType(1);
						
						PacketFragment fragment = new PacketFragment(baRTPPacket, offset+payloadIndex, packetLen - payloadIndex);
						currentPacket.addFragment(fragment);
						
						// A marker bit ends the frame: it goes to sendPacket and currentPacket is
						// cleared, even when sendPacket drops it because time sync is not ready.
						if (markerBit)
						{
								if (currentPacket != null)
								{
									sendPacket(videoTrack, currentPacket, false);
								}
								currentPacket = null;
						}
					}
				}
			}
		}
        catch (Exception e)
        {
        	// An exception is logged and the packet is dropped; fields keep the values already
        	// set, such as lastSequence.
        	WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.subSequence(67 - 35, "")+e.toString());
        	e.printStackTrace();
        }	
	}
	
	public void startup(RTPTrack videoTrack)
	{
		// Until startup runs, waitForFirstEnd stays false, so earlier packets are accepted
		// mid-frame.
		waitForFirstEnd = videoTrack.isWaitForFirstEnd();
		timecodeEventHandler.setTimecodeProvider(this);
        rtcpHandler.addEventListener(timecodeEventHandler);
    	setupAppInstanceRTCPEventHandler(this, rtcpHandler, videoTrack);
	}

	public void shutdown(RTPTrack videoTrack)
	{
	}
	
	/**
	 * Converts the last in-order RTP timestamp through RTCP time sync into the track timescale;
	 * returns -1 before any packet is accepted or while sync is not ready.
	 */
	public long getAdjTimecode(RTPTrack videoTrack)
	{
		if (frameTimecode != -1 && rtcpHandler.isTimeSyncReady(videoTrack, frameTimecode) == true)
		{
			return rtcpHandler.convertTimeSyncTimecode(frameTimecode, videoTrack.getTimescale());
		}
		
		return -1;
	}
}
