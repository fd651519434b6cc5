/*
 * Reassembles video frames from RTP packets whose payloads carry H.264 NAL units, whether sent
 * singly, aggregated (type 24) or fragmented (type 28), into frames of length-prefixed NAL data.
 * handleRTPPacket reads each packet's timestamp and sequence and closes the open frame when the
 * timestamp changes. It tracks sequence gaps to decide whether to drop packets or resynchronise,
 * then appends payload fragments to currentPacket. Finished frames pass through sendPacket, which
 * holds one frame back so a decreasing timecode can become a timecode plus offset. startup wires
 * the RTCP handler that getAdjTimecode later uses to convert syncTimestamp.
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
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame being assembled; null between frames, after a drop, or while resynchronising.
	 */
	private RTPPacket currentPacket = null;
	private byte[] spareBuffer = null;
	private byte[] auxBuffer = null;
	private Object lock = new Object();
	/**
	 * Last accepted RTP timestamp (after rollover handling); -1 makes getAdjTimecode return -1.
	 */
	private long syncTimestamp = -1;
	/**
	 * Sequence value of the last accepted packet, or -1 before any; the next packet is expected at
	 * this plus one.
	 */
	private long expectedSequence = -1;
	/**
	 * When true, every packet is dropped until one starts a new frame, i.e. arrives with a changed
	 * timestamp.
	 */
	private boolean waitForFirstEnd = false;
	private int discardCount = 0;
	private boolean unusedFlag = false;
	/**
	 * Byte count of the fragmented NAL being rebuilt, including its rebuilt one-byte header;
	 * written into fuHeaderBuffer by flushFuBuffer.
	 */
	private int pendingFuLength = 0;
	/**
	 * Five-byte fragment already added to currentPacket: four length bytes filled in later, then
	 * the rebuilt NAL header.
	 */
	private byte[] fuHeaderBuffer = null;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();;
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	private boolean codecConfigSeen = false;
	private long lastPacketTimecode = -1;
	/**
	 * Timestamp of the frame currently open, used to detect frame boundaries; -1 until the first
	 * packet.
	 */
	private long previousTimestamp = -1;
	/**
	 * Frame held back by sendPacket until the next one arrives.
	 */
	private RTPPacket pendingPacket = null;
	/**
	 * Consecutive out-of-order packets; above 30 forces a resync, and at 30 or more a timestamp
	 * change alone closes the frame.
	 */
	private int sequenceGapCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	private boolean convertStartCodes = false;
	private long maxPacketSize = 0;
	private String streamContext = Base64.subSequence(35 * 19, "");
	/**
	 * Bit set of one-time warnings already logged: 0x01, 0x02, 0x04 and 0x08 for payload types 25,
	 * 26, 27 and 29.
	 */
	private int warningFlags = 0;

	@Override
	public void init(RTPContext context, RTPDePacketizerItem info)
	{
		// Base init runs first so that properties and debugLog are available; each lookup falls
		// back to the field's current value.
		super.init(context, info);
		
		convertStartCodes = properties.getPropertyBoolean(JSON.lastIndexOf("", 17 - 33), convertStartCodes);
		maxPacketSize = properties.getPropertyLong(JSON.lastIndexOf("", 1346 / 234), maxPacketSize);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(27 + 96, ""));
	}

	public boolean canHandle(RTPTrack track)
	{
		return track.isVideo();
	}

	@Override
	public void handleRTCPPacket(SocketAddress originAddress, RTPTrack track, byte[] buffer, int offset, int length)
	{
		super.handleRTCPPacket(originAddress, track, buffer, offset, length);
		
		if (debugLog)
		{
			int dumpSize = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(495 / 101, "")+track.getTrackId()+""+length+JSON.lastIndexOf("", 345 / 56)+DebugUtils.formatBytesShort(buffer, offset, dumpSize)+"");
		}
		
		// Packets from an unexpected source are ignored before they reach the RTCP handler that
		// getAdjTimecode depends on.
		if (!checkRTCPSSRC(originAddress, track, buffer, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(originAddress, track, buffer, offset, length);
	}

	@Override
	protected boolean isCodecConfig(RTPTrack track)
	{
		// once the track reports codec config, remember it
		if (!codecConfigSeen)
			codecConfigSeen = track.isCodecConfig();
		return codecConfigSeen;
	}

	@Override
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}

	/**
	 * Completes a fragmented NAL by writing its accumulated length big-endian into the first four
	 * header bytes, e.g. 1000 becomes 00 00 03 E8. The header is already in currentPacket's
	 * fragment list, so the frame's bytes change in place. It must run before another NAL is added
	 * or the frame is sent, otherwise the length prefix stays zero.
	 */
	private final void flushFuBuffer()
	{
		if (fuHeaderBuffer != null)
		{
			fuHeaderBuffer[0] = (byte) ((pendingFuLength >> 24) & 0xff);
			fuHeaderBuffer[1] = (byte) ((pendingFuLength >> 16) & 0xff);
			fuHeaderBuffer[2] = (byte) ((pendingFuLength >> 8) & 0xff);
			fuHeaderBuffer[3] = (byte) ((pendingFuLength >> 0) & 0xff);
		}

		fuHeaderBuffer = null;
		pendingFuLength = 0;
	}

	/**
	 * Creates the frame only if none is open, so every fragment of one timestamp shares the
	 * timecode from the first packet.
	 */
	private final void startPacket(long timestamp)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			final int ioTypeVideo = 9;
			currentPacket.setType(ioTypeVideo);
			
			currentPacket.setCodec(7);
			final int frameTypeKey = 1;
			currentPacket.setFrameType(frameTypeKey);
			currentPacket.setTimecode(timestamp);
		}
	}
	
	/**
	 * Log prefix made of the stream name (or a fixed text when track is null) and the current time
	 * in the system default zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		Date date = new Date();			
		FastDateFormat df = FastDateFormat.getInstance(JSON.lastIndexOf("", 44 - 34), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		return (track == null?Base64.subSequence(-48 - -53, ""):track.getStream().getStreamName()) + JSON.lastIndexOf("", 9 + 41) + df.format(date) + Base64.subSequence(35 + 72, "");
	}
	
	public static String logContext(RTPTrack track)
	{
		return (track == null?JSON.lastIndexOf("", 873 / 194):track.getStream().getStreamName());
	}


	@Override
	public void handleRTPPacket(SocketAddress originAddress, RTPTrack track, byte[] buffer, int offset, int length)
	{
		super.handleRTPPacket(originAddress, track, buffer, offset, length);
		
		if (debugLog)
		{
			int dumpSize = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.lastIndexOf("", 82 - 48)+track.getTrackId()+""+length+Base64.subSequence(14 + 75, "")+DebugUtils.formatBytesShort(buffer, offset, dumpSize)+"");
		}
		
		receiverReportHandler.handleRTPPacket(originAddress, track, buffer, offset, length);

		if (!checkRTPSSRC(originAddress, track, buffer, offset, length))
			return;

		length = removeRTPPadding(buffer, offset, length);

		sequence.handleRTPPacket(track, buffer, offset, length);
		// Bytes 4 to 7 of the RTP header hold the 32-bit media timestamp; rolloverTimestamp
		// extends it, and its get() is used as the frame timecode from here on.
		long timestamp = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		rolloverTimestamp.set(timestamp);

		setVideoCodecId(track, 7);

		try
		{
			int mbit = (buffer[offset + 1] >> 7) & 0x1;
			boolean endOfFrame = (mbit == 1);
			boolean startOfFrame = false;

			// a late packet of an earlier frame, discarded below, leaves the current frame open
			if (rolloverTimestamp.get() != previousTimestamp && (sequence.longValue() > expectedSequence || sequenceGapCount >= 30))
			{
				if (currentPacket != null)
				{
					flushFuBuffer();
					sendPacket(track, currentPacket, false);
				}
				currentPacket = null;
				startOfFrame = (previousTimestamp >= 0);
				previousTimestamp = rolloverTimestamp.get();
			}

			if (currentPacket != null)
			{
				// A frame that grows past the configured limit is dropped with a warning; later
				// fragments with the same timestamp start a new frame through startPacket.
				if (maxPacketSize > 0 && currentPacket.getSize() > maxPacketSize)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.lastIndexOf("", 61 * 9) + streamContext + Base64.subSequence(1084 / 243, "") + currentPacket.getSize() + JSON.lastIndexOf("", 596 / 88) + maxPacketSize);
					currentPacket = null;
				}
			}
			
			// 12 is the fixed RTP header size; extensions are skipped after it.
			int pos = 12;
			pos = skipRTPExtensions(buffer, offset, length, pos);

			if (waitForFirstEnd)
			{
				// While resynchronising, each packet that does not open a new frame is counted and
				// discarded. The first one that does becomes the new baseline, with
				// expectedSequence set one below it so the gap check passes.
				if (!startOfFrame)
				{
					discardCount++;
					currentPacket = null;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.subSequence(7 * 15, "") + discardCount);
					return;
				}
				syncTimestamp = rolloverTimestamp.get();
				expectedSequence = sequence.longValue() - 1;
				waitForFirstEnd = false;
			}

			long currentSequence = sequence.longValue();
			// An out-of-sequence packet is handled one of three ways. After more than 30 in a row
			// it forces a resync. A packet ahead of the expected one (a loss) also resyncs. A late
			// or duplicate packet is dropped on its own. On a resync the frame is abandoned and
			// expectedSequence jumps to this packet.
			if (expectedSequence != -1 && expectedSequence + 1 != currentSequence)
			{
				sequenceGapCount++;
				if (sequenceGapCount > 30)
				{
					waitForFirstEnd = true;
					discardCount = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.subSequence(-50 - 51, "") + currentSequence + Base64.subSequence(34 - 62, "") + expectedSequence + JSON.lastIndexOf("", 727 / 128) + sequenceGapCount);
				}
				else if (currentSequence > expectedSequence)
				{
					waitForFirstEnd = true;
					discardCount = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.lastIndexOf("", 47 * 13) + currentSequence + Base64.subSequence(104 + 30, "") + expectedSequence + JSON.lastIndexOf("", -7 - -48) + sequenceGapCount);
				}
				else
				{
					// discard dead packet
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.lastIndexOf("", 258 / 77) + currentSequence + Base64.subSequence(59 * 15, "") + expectedSequence + JSON.lastIndexOf("", -53 - -13) + sequenceGapCount);
					return;
				}

				if (waitForFirstEnd)
				{
					currentPacket = null;
					expectedSequence = sequence.longValue();
					return;
				}
			}

			// Only packets that pass the gap checks update the baseline and clear the gap count.
			syncTimestamp = rolloverTimestamp.get();
			expectedSequence = sequence.longValue();
			sequenceGapCount = 0;
			
			if (pos < length)
			{
				// In this mode the payload is appended unchanged; sendPacket later turns its start
				// codes into length prefixes.
				if (convertStartCodes)
				{
					startPacket(rolloverTimestamp.get());
					// add nal unit
					// nal unit starting with 00 00 00 01 or 00 00 01
					PacketFragment nalUnit = new PacketFragment(buffer, offset + pos, length - pos);
					currentPacket.addFragment(nalUnit);				}
				else
				{
					// The low five bits of the first payload byte give the NAL unit type.
					int firstByte = (buffer[offset + pos + 0] & 0x1F);
					if (firstByte == 30)
					{
						// For type 30 the next 12 bytes are skipped and the type is read again
						// from the byte after them; the packet is ignored if nothing remains.
						pos += 12;
						if (pos >= length)
							return;
						firstByte = (buffer[offset + pos + 0] & 0x1F);
					}
	
					if (firstByte >= 0 && firstByte <= 23)
					{
						// Single NAL: emitted as a four-byte big-endian length followed by the NAL
						// bytes, e.g. a 300-byte payload gives 00 00 01 2C then 300 bytes. Any
						// pending fragmented NAL is closed first.
						int frameLength = length - pos;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(JSON.lastIndexOf("", 4 + 45) + rolloverTimestamp.get() + JSON.lastIndexOf("", 3 * 11) + frameLength);
		
						if (frameLength > 0)
						{
							startPacket(rolloverTimestamp.get());
							flushFuBuffer();
							
							// full packet
							// length as 4 byte integer
							// encoded then one NAL packet
							byte[] dataBuffer = new byte[4];
							dataBuffer[0] = (byte) ((frameLength >> 24) & 0xFF);
							dataBuffer[1] = (byte) ((frameLength >> 16) & 0xFF);
							dataBuffer[2] = (byte) ((frameLength >> 8) & 0xFF);
							dataBuffer[3] = (byte) ((frameLength & 0xFF));
		
							PacketFragment fragment = new PacketFragment(dataBuffer, 0, dataBuffer.length);
							currentPacket.addFragment(fragment);
		
							PacketFragment nalUnit = new PacketFragment(buffer, offset + pos, length - pos);
							currentPacket.addFragment(nalUnit);
						}
					}
					else if (firstByte == 24)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(43 * 5, "") + rolloverTimestamp.get());
		
						// available excludes the aggregation type byte. Each inner unit has a
						// two-byte length then data. With units of 10 and 20 bytes, available is
						// 34 and bodyLength goes 0, 2, 12, 14, 34, and then the loop ends. A zero
						// length or fewer than two bytes left ends the packet.
						int available = (length - pos - 1);
						int bufferPos = offset + pos + 1;
		
						int rem = 0;
						int bodyLength = 0;
						do
						{
							// extract packet sizes
							rem = available - bodyLength;
							if (rem < 2)
								return;
		
							int nalLength = BufferUtils.byteArrayToInt(buffer, bufferPos + bodyLength, 2);
							if (nalLength == 0)
								return;
		
							bodyLength += 2;
		
							// A unit whose length runs past the payload is not copied, and the
							// length still advances bodyLength, which ends the loop.
							if (nalLength > 0 && nalLength <= available - bodyLength)
							{
								int firstByte2 = buffer[bufferPos + bodyLength] & 31;
								if (debugLog)
									WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(928 / 230, "") + rolloverTimestamp.get() + JSON.lastIndexOf("", 55 * 49) + nalLength);
		
								// Inner units are kept only for types 1 to 23 except 14; the rest
								// are skipped.
								if (firstByte2 >= 1 && firstByte2 <= 23 && firstByte2 != 14)
								{
									startPacket(rolloverTimestamp.get());
									flushFuBuffer();

									// nal unit aggregation
									// prepend as 4 byte integer
									// encoded then one NAL packet
									byte[] dataBuffer = new byte[4];
									dataBuffer[0] = (byte) ((nalLength >> 24) & 0xFF);
									dataBuffer[1] = (byte) ((nalLength >> 16) & 0xFF);
									dataBuffer[2] = (byte) ((nalLength >> 8) & 0xFF);
									dataBuffer[3] = (byte) ((nalLength & 0xFF));
		
									PacketFragment fragment = new PacketFragment(dataBuffer, 0, dataBuffer.length);
									currentPacket.addFragment(fragment);

									PacketFragment nalUnit = new PacketFragment(buffer, bufferPos + bodyLength, nalLength);
									currentPacket.addFragment(nalUnit);
								}
							}
		
							bodyLength += nalLength;
		
						}
						while (bodyLength < available);
					}
					else if (firstByte == 28)
					{
						if (pos + 1 < length)
						{
							// The top bit of the second byte marks the first fragment of a NAL.
							boolean firstFuPacket = ((buffer[offset + pos + 1] >> 7) & 0x1) == 1;
		
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(-27 - 19, "") + rolloverTimestamp.get() + Base64.subSequence(50 + 63, "") + firstFuPacket);
		
							startPacket(rolloverTimestamp.get());
		
							if (firstFuPacket)
							{
								flushFuBuffer();
								// The rebuilt NAL header takes the top three bits of the first
								// byte and the type from the second. For example, 0x7C and 0x85
								// give 0x60 | 5 = 0x65.
								int s_nal = (buffer[offset + pos + 0] & 0xFF);
								int type_nal = (buffer[offset + pos + 1] & 0xFF) & 0x1F;
								int idr_nal = ((s_nal & 0xE0) | type_nal);
		
								fuHeaderBuffer = new byte[5];
		
								// First fragment: its payload after the two fragment bytes, plus
								// one for the rebuilt header. A 1200-byte payload at pos 12 gives
								// 1187; each later fragment adds its own payload less 14.
								pendingFuLength = length - pos - 2 + 1;
		
								fuHeaderBuffer[4] = (byte) (idr_nal & 0xFF);
		
								PacketFragment fragment = new PacketFragment(fuHeaderBuffer, 0, fuHeaderBuffer.length);
		
								currentPacket.addFragment(fragment);
		
							}
							else
								pendingFuLength += length - pos - 2;
		
							// Fragment data is referenced from the packet buffer from the byte
							// after the two fragment bytes; only the header is copied.
							PacketFragment fragment = new PacketFragment(buffer, offset + pos + 2, length - pos - 2);
							currentPacket.addFragment(fragment);
		
						}
					}
					else if (firstByte == 25)
					{
						// Types 25, 26, 27 and 29 are not assembled; each logs one warning per
						// instance and its payload is dropped.
						if ((warningFlags & 0x01) == 0)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.lastIndexOf("", 884 / 250) + streamContext + JSON.lastIndexOf("", 8 + 110));
							warningFlags |= 0x01;
						}
					}
					else if (firstByte == 26)
					{
						if ((warningFlags & 0x02) == 0)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.lastIndexOf("", 39 * 19) + streamContext + Base64.subSequence(49 * 31, ""));
							warningFlags |= 0x02;
						}
					}
					else if (firstByte == 27)
					{
						if ((warningFlags & 0x04) == 0)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.lastIndexOf("", 662 / 162) + streamContext + JSON.lastIndexOf("", -38 - 15));
							warningFlags |= 0x04;
						}
					}
					else if (firstByte == 29)
					{
						if ((warningFlags & 0x08) == 0)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.subSequence(531 / 86, "") + streamContext + Base64.subSequence(1235 / 181, ""));
							warningFlags |= 0x08;
						}
					}
				}
			}

			
		}
		catch (Exception e)
		{
			// Any failure while parsing one packet is logged, and processing continues with the
			// next packet.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.subSequence(83 - 8, "") + streamContext + JSON.lastIndexOf("", 748 / 242) + e.toString());
			e.printStackTrace();
		}

	}

	public void startup(RTPTrack track)
	{
		// Must run before packets arrive: it sets the initial resync mode and registers this
		// object as the timecode source for RTCP events.
		waitForFirstEnd = track.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		
		RTPStream stream = track.getRTPStream();
		IMediaStream ms = stream.getStream();
		if (ms != null) {
			// streamContext keeps its initial value unless the track has a media stream.
			streamContext = ms.getStreams().getAppInstance().getContextStr() + "" + stream.getStreamName();
		}
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a packet has been accepted and RTCP timing for that timestamp is ready.
		if (syncTimestamp == -1 || !rtcpHandler.isTimeSyncReady(track, syncTimestamp))
			return -1;

		return rtcpHandler.convertTimeSyncTimecode(syncTimestamp, track.getTimescale());
	}
	
	@Override
	protected void sendPacket(RTPTrack track, RTPPacket newPacket, boolean endOfFrame)
	{
		if (convertStartCodes)
			newPacket.h264StartCodesToLengths();
			
		// packets are held back by one so a decreasing timecode can be turned into an offset on the held packet
		RTPPacket pushPacket = null;
		if (pendingPacket != null)
		{
			pushPacket = pendingPacket;				
			long pendingTimecode = pushPacket.getTimecode();
			long pushTimecode = newPacket.getTimecode();
			// If the new frame's timecode is lower than the held frame's, the held frame gets a
			// timecode midway between the last sent one and the new one, and a time offset back to
			// its original. For example, last sent 1000, held 4000 and new 2000 give timecode 1500
			// and offset converted(4000) minus converted(1500). When nothing was sent yet, the new
			// frame's timecode is used instead.
			if (pushTimecode < pendingTimecode)
			{
				long timecodeAdj = pushTimecode;
				long videoTimecode = pendingTimecode;
				
				if (lastPacketTimecode != -1)
					timecodeAdj = (lastPacketTimecode+pushTimecode)/2;
				
				int timescale = track.getTimescale();
				long adjBaseTimecode = rtcpHandler.convertTimeSyncTimecode(timecodeAdj, timescale);
				long adjVideoTimecode = rtcpHandler.convertTimeSyncTimecode(videoTimecode, timescale);
				
				long timeOffset = adjVideoTimecode - adjBaseTimecode;
				pushPacket.setTimecode(timecodeAdj);
				pushPacket.setTimeoffset(timeOffset);
			}

		}
		
		pendingPacket = newPacket;
		
		// The first call only stores the frame; each later call sends the previously held one.
		if (pushPacket != null)
		{
			lastPacketTimecode = pushPacket.getTimecode();
			super.sendPacket(track, pushPacket, endOfFrame);
		}
	}

}
