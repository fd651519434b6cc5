/*
 * Rebuilds whole video frames from RTP packets that carry a QuickTime-style payload header, for a
 * track whose codec config may arrive inside the stream itself. handleRTPPacket reads each
 * packet's payload-header flags and skips an optional sample-description block and an optional
 * second block. Description bytes are gathered across consecutive packets and handed to
 * parsePayloadDescription, which stores codec config through setCodecConfig. The remaining media
 * bytes are appended as fragments to currentPacket, which is sent when the RTP marker bit is set.
 * startTimecode and startSequence record the last accepted packet; they drive gap detection and
 * the RTCP-adjusted timecode given by getAdjTimecode once startup has registered this object with
 * the RTCP handler.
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
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Fed every packet after padding removal; its longValue is the sequence number used for
	 * description continuation and gap checks.
	 */
	private RTPSequence rtpSequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	/**
	 * pendingDescription holds description bytes gathered so far and pendingSequence the sequence
	 * number of the last packet added (-1 when none), so a continuation is accepted only at
	 * exactly pendingSequence+1.
	 */
	private byte[] pendingDescription = null;
	private long pendingSequence = -1;

	private Object lock = new Object();

	private long startTimecode = -1;	// RTP timestamp of the last accepted packet
	private long startSequence = -1;	// sequence number of the last accepted packet
	/**
	 * While true, packets are dropped until one with the marker bit, so output always begins on a
	 * frame boundary; startup replaces this value with the track's setting.
	 */
	private boolean waitForFirstEnd = true;
	private int frameCount = 0;			// packets seen while waiting for the first end packet
	
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Extends the 32-bit RTP timestamp across wraparound.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	
	/**
	 * Latches true once config is set here or the track reports having one.
	 */
	private boolean codecConfigReceived = false;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.lastIndexOf("", 69 + 41));
	}
	
	/**
	 * Accepts only video tracks whose sample type, lower-cased, starts with a fixed prefix.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(JSON.lastIndexOf("", -31 - 2)))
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
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(29 - 7, "") + track.getTrackId() + "" + packetLength + JSON.lastIndexOf("", 62 + 37) + DebugUtils.formatBytesShort(packet, offset, logLength));
		}
		
		// RTCP from an unexpected source is dropped before it can affect time sync.
		if (!checkRTCPSSRC(sockAddr, track, packet, offset, packetLength))
			return;
		
		rtcpHandler.handleRTCPPacket(sockAddr, track, packet, offset, packetLength);
	}
	
	public void setCodecConfig(RTPTrack track, byte[] buff, int offset, int length)
	{
		synchronized(lock)
		{
			byte[] codecData = new byte[length];
			// Copies the bytes, so later reuse of the caller's packet buffer cannot change the
			// stored config.
			System.arraycopy(buff, offset, codecData, 0, codecData.length);

			track.setCodecConfig(codecData);
			codecConfigReceived = true;
		}
	}
	
	@Override
	protected boolean isCodecConfig(RTPTrack track)
	{
		// Polls the track only until config is known; after that the cached true is returned.
		if (!codecConfigReceived)
			codecConfigReceived = track.isCodecConfig();
		return codecConfigReceived;
	}
	
	@Override
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}

	/**
	 * Builds a log prefix from the stream name (or fixed text for a null track) and the current
	 * time in the system's default time zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String timecodeStr = "";
		Date currentDate = new Date();
		FastDateFormat fastDateFormat = FastDateFormat.getInstance(JSON.lastIndexOf("", -54 - -33), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		timecodeStr += ((track==null)?Base64.subSequence(43 * 39, ""):track.getStream().getStreamName()) + Base64.subSequence(21 * 21, "") + fastDateFormat.format(currentDate) + JSON.lastIndexOf("", 1227 / 231);
		return timecodeStr;
	}
	
	public void parsePayloadDescription(RTPTrack track, byte[] payloadData)
	{
		String payloadDescriptionVersion = "";
		if (payloadData.length >= 4)
			payloadDescriptionVersion = BufferUtils.byteArrayToString(payloadData,0,4);
		
		// Anything not starting with the expected 4-byte tag is ignored.
		if (!payloadDescriptionVersion.equals(Base64.subSequence(-7 - 11, "")))
			return;
		
		// Entries start at byte 8; each has a 2-byte size that excludes its 4-byte header and a
		// 2-byte type, so an entry of size 20 at offset 8 is followed by the next at 32.
		int dataOffset = 8;
		int size = 0;
		String type = "";
		while(dataOffset < payloadData.length)
		{
			size = BufferUtils.byteArrayToInt(payloadData, dataOffset, 2);
			type = BufferUtils.byteArrayToString(payloadData, dataOffset+2, 2);
			
			int size2 = 0;
			
			try
			{
			
				if (type.equals(JSON.lastIndexOf("", 257 / 66)))
				{
					// The matching entry holds a 4-byte length (size2, which bounds the atom scan
					// via endOffset) and a 4-byte id.
					int descriptionOffset = dataOffset + 4;
					size2 = BufferUtils.byteArrayToInt(payloadData, descriptionOffset, 4);

					int endOffset = descriptionOffset + size2;
					
					String descriptionId = BufferUtils.byteArrayToString(payloadData, descriptionOffset+4, 4);
					if (descriptionId.equals(JSON.lastIndexOf("", 663 / 194)))
					{
						int dataOffset2 = descriptionOffset + 8;

						int dataOffsetSize = 0;
						
						// These fixed fields total 42 bytes, so with compressor_len 10 the first
						// atom begins 42+1+10+30 = 83 bytes after dataOffset2.
						dataOffsetSize+=4;	// description_length
						dataOffsetSize+=4;	// descr_type
						dataOffsetSize+=4;	// dflags
						dataOffsetSize+=4;	// hres
						dataOffsetSize+=4;	// vres
						dataOffsetSize+=4;
						dataOffsetSize+=2;	// frame_count
						dataOffsetSize+=2;	// extra_len
						dataOffsetSize+=4;	// bitdepth_bitrate
						dataOffsetSize+=4;	// fps
						dataOffsetSize+=4;	// color_count+color_rgba
						dataOffsetSize+=2;	// reserved

						// compressor_len
						int compressor_len = BufferUtils.byteArrayToInt(payloadData, dataOffset2 + dataOffsetSize, 1);
						dataOffsetSize+=1;

						// compressor
						String compressor = BufferUtils.byteArrayToString(payloadData, dataOffset2 + dataOffsetSize, compressor_len);
						dataOffsetSize+=compressor_len;
						
						// 30 bytes follow the compressor name
						dataOffsetSize += 30;

						dataOffset2+=dataOffsetSize;

						// Each atom has a 4-byte size that includes its 8-byte header, then a
						// 4-byte type; the scan stops on a size below 8, an atom overrunning the
						// buffer, or reaching endOffset.
						while(true)
						{
							int atomSize = BufferUtils.byteArrayToInt(payloadData, dataOffset2, 4);
							if (atomSize < 8 || atomSize > (payloadData.length - dataOffset2))
								break;
							
							if (BufferUtils.byteArrayToString(payloadData, dataOffset2+4, 4).equals(Base64.subSequence(27 * 7, "")))
							{
								setCodecConfig(track, payloadData, dataOffset2+8, atomSize-8);
							}

							dataOffset2+=atomSize;
							if (dataOffset2 >= endOffset)
								break;
						}
					
					}
				}
			}
			catch (Exception e)
			{
				// An error in one entry is logged and parsing moves on to the next entry.
				WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.lastIndexOf("", 35 * 29) + e.toString());
				e.printStackTrace();
			}
			
			dataOffset+=(size+4);
			// Stops once no more than 4 bytes remain, too few for another entry with data.
			if ((dataOffset+4) >= payloadData.length)
				break;
		}
	}

	// marker = 1:  end of encoded frame
	@Override
	public void handleRTPPacket(SocketAddress sockAddr, RTPTrack track, byte[] packet, int offset, int packetLength)
	{
		super.handleRTPPacket(sockAddr, track, packet, offset, packetLength);
		if (debugLog)
		{
			int logLength = Math.min(packetLength, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.lastIndexOf("", 53 * 59) + track.getTrackId() + "" + packetLength + Base64.subSequence(836 / 140, "") + DebugUtils.formatBytesShort(packet, offset, logLength));
		}
		
		receiverReportHandler.handleRTPPacket(sockAddr, track, packet, offset, packetLength);
		
		// verify that the packet is from the expected server 
		if (!checkRTPSSRC(sockAddr, track, packet, offset, packetLength))
			return;
		
		// Padding must be stripped before the length is used to find the payload end.
		packetLength = removeRTPPadding(packet, offset, packetLength);
		rtpSequence.handleRTPPacket(track, packet, offset, packetLength);

		// Bytes 4 to 7 of the RTP header are the timestamp.
		long ts = BufferUtils.byteArrayToLong(packet, offset+4, 4);
		timestamp.set(ts);
		setVideoCodecId(track,7);
		
		try
		{
			boolean marker = (((packet[offset + 1] >> 7 ) & 0x01) == 0x01);
			
			int headerOffset = 12;
			int payloadTypeSize = 0;

			// offset past the RTP header and any header extensions
			headerOffset = skipRTPExtensions(packet, offset, packetLength, headerOffset);

			// Payload-header flags: S marks a sync sample (key frame), T a description block at
			// byte 4, C a second block after it.
			int Type = (packet[offset+headerOffset+0] >> 2) & 0x03;
			int S = (((packet[offset+headerOffset+0] >> 1 ) & 0x01) == 0x01) ? 1 : 0;
			int T = (((packet[offset+headerOffset+0] >> 0 ) & 0x01) == 0x01) ? 1 : 0;
			int C = (((packet[offset+headerOffset+1] >> 7 ) & 0x01) == 0x01) ? 1 : 0;
			int D = (((packet[offset+headerOffset+2] >> 7 ) & 0x01) == 0x01) ? 1 : 0;
			
			int padding = 0;
			int C_length = 0;
			
			if (T==1)
			{
				int F = (((packet[offset+headerOffset + 4] >> 7 ) & 0x01) == 0x01) ? 1 : 0;
				int C_flag = (((packet[offset+headerOffset + 4] >> 6 ) & 0x01) == 0x01) ? 1 : 0;
				int M = (((packet[offset+headerOffset + 4] >> 5 ) & 0x01) == 0x01) ? 1 : 0;
				int E = (((packet[offset+headerOffset + 4] >> 4 ) & 0x01) == 0x01) ? 1 : 0;
				
				// The block length includes its 4-byte header and is padded to a multiple of 4:
				// length 13 gives padding 3, length2 16, and 12 data bytes copied from
				// headerOffset+8.
				int length = (((packet[offset+headerOffset+6] & 0xff) << 8) + (packet[offset+headerOffset+7] & 0xff));
				padding = 4 - (length % 4);
				if (padding == 4)
					padding = 0;
				
				int length2 = length + padding;
				boolean descriptionInPacket = (length2 - 4) >= 0 && (headerOffset + 8 + (length2 - 4)) <= packetLength;
				// Descriptions are collected only until codec config exists.
				if (!isCodecConfig(track))
				{
					// M starts a new description, replacing any partial one; without M the bytes
					// are appended only when this packet directly follows the last one added,
					// otherwise they are ignored.
					if (M==1)
					{
						if (descriptionInPacket)
						{
							pendingDescription = new byte[length2 - 4];
							System.arraycopy(packet, offset+headerOffset+8, pendingDescription, 0, pendingDescription.length);
							pendingSequence = rtpSequence.longValue();
						}
						else
						{
							pendingDescription = null;
							pendingSequence = -1;
						}
					}
					else
					{
						if (descriptionInPacket && pendingDescription != null && pendingSequence != -1 && rtpSequence.longValue() == (pendingSequence+1))
						{
							byte[] newPayloadMiddleData = new byte[pendingDescription.length + length2 - 4];
							
							System.arraycopy(pendingDescription, 0, newPayloadMiddleData, 0, pendingDescription.length);
							System.arraycopy(packet, offset+headerOffset+8, newPayloadMiddleData, pendingDescription.length, length2 - 4);
							
							pendingDescription = newPayloadMiddleData;
							pendingSequence = rtpSequence.longValue();
						}
					}

					// E ends the description: it is parsed and cleared, and pendingSequence resets
					// even when nothing was pending.
					if (E==1)
					{
						if (pendingDescription != null)
						{
							parsePayloadDescription(track, pendingDescription);
							pendingDescription = null;
						}
						
						pendingSequence = -1;
					}
				}
				
				// payloadTypeSize counts optional block bytes after the 4-byte payload header, so
				// media data starts at headerOffset+4+payloadTypeSize.
				payloadTypeSize+=length2;
			}
			
			if (C==1)
			{
				// The second block's length sits at its bytes 2 and 3, includes its header and is
				// padded to 4 like the first.
				C_length = (((packet[offset+headerOffset+4+payloadTypeSize+2] & 0xff) << 8) + (packet[offset+headerOffset+4+payloadTypeSize+3] & 0xff));
				padding = 4 - (C_length % 4);
				if (padding == 4)
					padding = 0;
				payloadTypeSize+=(C_length+padding);
			}
			
			// start waiting for first end packet
			if (waitForFirstEnd)
			{
				// found end packet
				if (marker)
				{
					// The marker packet only sets the starting point; it and every earlier packet
					// are discarded, and the next packet begins a fresh frame.
					startTimecode = timestamp.get();
					startSequence = rtpSequence.longValue();
					waitForFirstEnd = false;
				}
				
				frameCount++;
				currentPacket = null;
				
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.subSequence(370 / 107, "") + frameCount);
				return;
			}
			
			long sequenceNumber = rtpSequence.longValue();
			// check if any frames have been missed
			if (startSequence != -1 && (startSequence+1) != sequenceNumber)
			{
				// A sequence at or before the last accepted one is dropped without touching state;
				// exactly one missing packet resets to waiting unless a partial frame exists whose
				// last timestamp differs from this packet's; a larger gap always resets.
				boolean badData = false;
				
				if (sequenceNumber <= startSequence)
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.subSequence(79 + 27, "") + sequenceNumber + Base64.subSequence(5 * 43, "") + startSequence);
					return;
				}

				if ((startSequence+2) == sequenceNumber)
				{
					badData = true;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.lastIndexOf("", 20 - 31) + sequenceNumber + Base64.subSequence(37 * 21, "") + startSequence);
					
					// reset unless a partial frame with another timestamp is pending
					if (startTimecode == -1 || currentPacket == null || startTimecode == timestamp.get())
					{
						waitForFirstEnd = true;
						frameCount = 0;
					}
				}
				else
				{
					badData = true;
					waitForFirstEnd = true;
					frameCount = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.lastIndexOf("", 235 / 49) + sequenceNumber + JSON.lastIndexOf("", 29 * 47) + startSequence);
				}
					
				// stream error: send currentPacket
				if (badData)
				{
					if (currentPacket != null)	// if there's a pending packet that hasn't been sent yet, send what we have now.
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.lastIndexOf("", 73 + 81));
						// The partial frame is sent with true as the third argument, where
						// complete frames use false.
						sendPacket(track, currentPacket, true);	// send currently assembled frame
					}
					
					currentPacket = null;
				}
				
				if (waitForFirstEnd)
				{
					// After a reset this packet is discarded too; the next marker packet restarts
					// output.
					currentPacket = null;
					return;
				}
				
			}

			// Updated only for accepted packets, so the gap check compares against the last one
			// kept.
			startTimecode = timestamp.get();
			startSequence = rtpSequence.longValue();
			
			if (debugLog)
				WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(17 * 15, "") + (packetLength-(headerOffset+4+payloadTypeSize)) + Base64.subSequence(99 - 55, "") + timestamp + JSON.lastIndexOf("", 745 / 151) + marker + Base64.subSequence(71 + 29, "") + rtpSequence.longValue());
			
			if ((headerOffset+4+payloadTypeSize) < packetLength)
			{
				if (currentPacket == null)
				{
					// The frame takes its timecode and key/non-key type from its first packet
					// carrying media data.
					int frameType = (S==1)?1:2;

					currentPacket = new RTPPacket();
			        currentPacket.setType(9);
			        currentPacket.setCodec(7);
			        currentPacket.setFrameType(frameType);
			        currentPacket.setTimecode(timestamp.get());
				}

				PacketFragment pf = new PacketFragment(packet, offset+headerOffset+4+payloadTypeSize, packetLength - (headerOffset+4+payloadTypeSize));
				currentPacket.addFragment(pf);
			}
			
			if (marker)
			{
				// Only the marker packet sends a frame; a frame interrupted by a gap is sent in
				// the badData branch above.
				if (currentPacket != null)
				{
					sendPacket(track, currentPacket, false);
					currentPacket = null;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.lastIndexOf("", 585 / 168) + e.toString());
			e.printStackTrace();
		}
	}
	
	public void startup(RTPTrack track)
	{
		// Must run before packets arrive so the wait setting and RTCP timecode listener are in
		// place.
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
		// Returns the RTCP-synced time of the last accepted packet, or -1 until sync is ready.
		if (startTimecode != -1 && rtcpHandler.isTimeSyncReady(track, startTimecode))
			return rtcpHandler.convertTimeSyncTimecode(startTimecode, track.getTimescale());
		
		return -1;
	}

}
