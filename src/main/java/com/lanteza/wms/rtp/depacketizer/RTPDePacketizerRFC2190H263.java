/*
 * Rebuilds H.263 video frames from RTP packets by grouping them on RTP timestamp rather than on
 * the marker bit. Each packet's timestamp is compared with the frame being built; a change sends
 * that frame and starts a new one through getOrCreatePacket. The payload header is parsed for a
 * mode-header flag, an extra byte flag and a 6-bit count of extra header bytes, and the remaining
 * bytes are appended only once RTCP time sync is ready for the frame. The first payload of each
 * frame is decoded to set its key/non-key type, with key frames forced periodically if none is
 * found. init must run first, since it allocates the modeHeader fragment added for P packets.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerRFC2190H263 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence rtpSequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	private byte[] scratchBuffer = null;
	private BitWriter bitWriter = null;
	private long pendingTimecode = -1;
	private int fragmentCount = 0;
	private int sliceCount = 0;
	private H263Frame lastFrame = null;
	private byte[] headerCache = null;
	private byte[] payloadCache = null;

	private Object lock = new Object();
	
	private long startTimecode = -1;
	private long lastTimecode = -1;
	private boolean waitForFirstEnd = false;
	private int frameCounter = 0;
	private boolean pendingFlag = false;
	private int sequenceCounter = 0;
	private byte[] reserveBuffer = null;
	
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean codecConfigReceived = false;

	private long lastSequence = -1;
	private RTPPacket pendingPacket = null;
	
	/**
	 * frameIndex counts frames sent; lastKeyFrameIndex stays -1 until a key frame is decoded,
	 * which decides whether key frames are forced after keyFrameWaitLimit frames, every
	 * keyFramePeriod frames.
	 */
	private boolean firstFrame = true;
	private byte modeHeader[] = null;
	private long frameIndex = 0;
	private long lastKeyFrameIndex = -1;
	private boolean forceKeyFrame = false;
	private int keyFrameWaitLimit = 300;
	private int keyFramePeriod = 48;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.lastIndexOf("", 13 * 49));
		
		modeHeader = new byte[2];
	}
	
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			// Accepts only video tracks whose sample type, lower-cased, starts with a fixed
			// prefix.
			if (sampleType != null && sampleType.toLowerCase().startsWith(JSON.lastIndexOf("", 127 + 26)))
				return true;
		}

		return false;
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress sockAddr, RTPTrack track, byte[] packet, int offset, int packetLength)
	{
		super.handleRTCPPacket(sockAddr, track, packet, offset, packetLength);
		if (debugLog)
		{
			int logLength = Math.min(packetLength, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(-64 - 15, "") + track.getTrackId() + "" + packetLength + JSON.lastIndexOf("", 360 / 116) + DebugUtils.formatBytesShort(packet, offset, logLength));
		}
		
		if (!checkRTCPSSRC(sockAddr, track, packet, offset, packetLength))
			return;

		rtcpHandler.handleRTCPPacket(sockAddr, track, packet, offset, packetLength);
	}
	
	/**
	 * New frames default to non-key type 2; the decoded picture header may change it later.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (currentPacket == null)
		{
			int outFrameType = 2;

			currentPacket = new RTPPacket();
	        currentPacket.setType(9);
	        currentPacket.setCodec(9);
	        currentPacket.setFrameType(outFrameType);
	        currentPacket.setTimecode(timecode);
		}
		
		return currentPacket;
	}
	
	@Override
	public void handleRTPPacket(SocketAddress sockAddr, RTPTrack track, byte[] packet, int offset, int packetLength)
	{
		super.handleRTPPacket(sockAddr, track, packet, offset, packetLength);
		if (debugLog)
		{
			int logLength = Math.min(packetLength, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(61 + 125, "") + track.getTrackId() + "" + packetLength + JSON.lastIndexOf("", 45 * 5) + DebugUtils.formatBytesShort(packet, offset, logLength));
		}
		
		receiverReportHandler.handleRTPPacket(sockAddr, track, packet, offset, packetLength);
		
		// verify that the packet is from the expected server 
		if (!checkRTPSSRC(sockAddr, track, packet, offset, packetLength))
			return;

		packetLength = removeRTPPadding(packet, offset, packetLength);
		rtpSequence.handleRTPPacket(track, packet, offset, packetLength);
		long ts = BufferUtils.byteArrayToLong(packet, offset+4, 4);
		
		timestamp.set(ts);
		track.getTimescale();
		
		setVideoCodecId(track, 9);

		long timecode = timestamp.get();
		// Every packet updates startTimecode, so getAdjTimecode reports the newest packet's time.
		startTimecode = timecode;
		if (currentPacket != null)
		{
			long currentTimecode = currentPacket.getTimecode();

			// Packets with timestamps 1000, 1000, 4000 send the 1000 frame when the third arrives,
			// so the last frame waits until a newer timestamp appears.
			if (currentTimecode != timecode)
			{
				sendPacket(track, currentPacket, false);
				frameIndex++;
				currentPacket = null;
			}
		}

		if (currentPacket == null)
			currentPacket = getOrCreatePacket(timecode);
		
		try
		{
			int headerOffset = 12;	// standard RTP header

			// offset past the RTP header and any header extensions
			headerOffset = skipRTPExtensions(packet, offset, packetLength, headerOffset);
			
			int pos = 0;
			// Byte 0 holds P, V and the top bit of the extra length; with that bit 1 and byte 1's
			// top bits 00010, SRC is 32+2 = 34, so data starts after 2+V+34 bytes.
			int P = (((packet[offset+headerOffset+pos] >> 2 ) & 0x01) == 0x01) ? 1 : 0;
			int V = (((packet[offset+headerOffset+pos] >> 1 ) & 0x01) == 0x01) ? 1 : 0;
			int VRC = packet[offset+headerOffset+pos] & 0x01;
			pos++;

			// byte 1
			int SRC = (VRC << 5) + ((packet[offset+headerOffset+pos] >> 3) & 0x1f);	// number of extra header bytes to skip
			int TR = packet[offset+headerOffset+pos] & 0x07;
			pos++;
			
			if (V==1)
				pos++;
			
			if (currentPacket != null)
			{
				// Until RTCP sync is ready the payload is dropped, though an empty frame object
				// still exists for this timestamp.
				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
				if (!timeSyncReady)
				{
					// checkRTCPMissingWarning will log a message stating no RTCP packets have been received if that is the case
					if (!timeSyncReady)
						checkRTCPMissingWarning();
				}
				else
				{
					if (SRC > 0)
						pos+=SRC;
					
					// Checked before the mode header is added, so only the frame's first payload
					// is decoded for its picture header.
					boolean emptyFrame = currentPacket.getSize() <= 0;

					// prepend the two-byte mode header
					if (P == 1)
						currentPacket.addFragment(new PacketFragment(modeHeader));
					
					int headerOffset2 = pos;
					int payloadDataSize = packetLength - (headerOffset+headerOffset2);
					
					if (payloadDataSize > 0)
					{
						
						if (emptyFrame && payloadDataSize >= 5)
						{
							int frameType = 2;
							// Needs at least 5 bytes; an undecodable header leaves type 2.
							H263Frame h263Frame = H263Utils.decodeH263Header(packet, offset+headerOffset+headerOffset2, payloadDataSize);
							
							if (h263Frame != null)
								frameType = h263Frame.frameType;
							
							if (frameType == 1)
								lastKeyFrameIndex = frameIndex;

							// Fires only when frameIndex equals the limit exactly; forceKeyFrame
							// then stays set, marking frames 300, 348, 396 and so on as key
							// frames.
							if (lastKeyFrameIndex < 0 && frameIndex == keyFrameWaitLimit)
							{
								// we haven't found a key frame after X number of video frames
								WMSLoggerFactory.getLogger(null).warn(JSON.lastIndexOf("", 55 * 37) + keyFrameWaitLimit);
								forceKeyFrame = true;
							}

							if (forceKeyFrame)
							{
								if ((frameIndex - keyFrameWaitLimit) % keyFramePeriod == 0)
									frameType = 1;
							}
							currentPacket.setFrameType(frameType);
						}

						// The fragment refers to the packet buffer after the RTP header,
						// extensions and payload header.
						currentPacket.addFragment(new PacketFragment(packet, headerOffset + offset+headerOffset2, payloadDataSize));
					}
				}// timecode ready
			}
		}
		catch (Exception e)
		{
			// A failing packet is logged and dropped; the frame built so far is kept.
			WMSLoggerFactory.getLogger(null).error(JSON.lastIndexOf("", 51 * 29) + e.toString());
		}
	}
	
	/**
	 * Must run before packets arrive so the RTCP timecode listener is registered.
	 */
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		if (startTimecode != -1 && rtcpHandler.isTimeSyncReady(track, startTimecode))
			return rtcpHandler.convertTimeSyncTimecode(startTimecode, track.getTimescale());
		
		return -1;
	}

}
