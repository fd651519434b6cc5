/*
 * Turns MPEG-4 AAC RTP payloads that carry AU headers into audio packets written to the track.
 * handleRTPPacket checks the SSRC, strips padding and records the RTP timestamp. It reads the
 * AU-header bit widths from track info, then walks the AU-header section. Each access unit is cut
 * from the data area, loses a leading 7-byte frame header when that header matches, and is written
 * once RTCP time sync is ready. startup registers this object as the timecode provider for RTCP
 * events, and getAdjTimecode converts the last seen timestamp through the same sync mapping.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Cleared before the first packet is written, so the codec config is sent at most once per
	 * instance. It is cleared even when the track has no config yet.
	 */
	private boolean codecConfigPending = true;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	private boolean headersParsed = false;
	/**
	 * Bit widths come from track info, and zero means that field is absent from each AU header.
	 * auHeaderBytes is derived from auHeaderSizeBits and is skipped between the AU-header section
	 * and the data.
	 */
	private int auHeaderSizeBits = 0;
	private int auHeaderBytes = 0;
	private int constantDuration = 0;
	private int defaultFrameDuration = 0;
	private int indexLengthBits = 0;
	private int indexDeltaLengthBits = 0;
	private int ctsLengthBits = 0;
	private int dtsLengthBits = 0;
	private int dtsDeltaLengthBits = 0;
	private int auSizeLengthBits = 0;
	private int auDeltaLengthBits = 0;
	private int randomAccessLengthBits = 0;
	private int auxDataLengthBits = 0;
	/**
	 * Stays -1 until a packet finishes without an exception; getAdjTimecode treats -1 as no
	 * timecode.
	 */
	private long lastTimecode = -1;
	private RolloverLong timecode = new RolloverLong(32);
	private boolean useStreamTimecode = false;

	public RTPDePacketizerMPEG4AAC()
	{
		super();
	}

	@Override
	public void init(RTPContext context, RTPDePacketizerItem depacketizer)
	{
		super.init(context, depacketizer);

        if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(11 * 7, ""));
        
        useStreamTimecode = properties.getPropertyBoolean(Base64.subSequence(52 - -26, ""), useStreamTimecode);
	}

	public boolean canHandle(RTPTrack track)
	{
		// Any audio track is accepted; the codec is not checked here.
		return track.isAudio();
	}

	@Override
	public void handleRTCPPacket(SocketAddress inAddress, RTPTrack track, byte[] bytes, int offset, int length)
	{
		super.handleRTCPPacket(inAddress, track, bytes, offset, length);

		if (debugLog)
		{
			int count = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.lastIndexOf("", 106 + 33) + track.getTrackId() + "" + length + JSON.lastIndexOf("", 119 - 104) + DebugUtils.formatBytesShort(bytes, offset, count) + "");
		}

		// RTCP packets from another SSRC stop here, after the base class and the debug log have
		// seen them.
		if (!checkRTCPSSRC(inAddress, track, bytes, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(inAddress, track, bytes, offset, length);
	}

	/**
	 * Returns defVal when the key is missing or its value is not an int, so "13" gives 13 and
	 * "abc" gives defVal.
	 */
	private final int getTrackIntInfo(RTPTrack track, String key, int defVal)
	{
		int v = defVal;
		String trackInfo = track.getTrackInfo(key);
		if (trackInfo != null)
		{
			try
			{
				v = Integer.parseInt(trackInfo);
			}
			catch (Exception e)
			{
				v = defVal;
			}
		}
		return v;
	}

	@Override
	public void handleRTPPacket(SocketAddress inAddress, RTPTrack track, byte[] bytes, int offset, int length)
	{
		super.handleRTPPacket(inAddress, track, bytes, offset, length);

		if (debugLog)
		{
			int count = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.lastIndexOf("", 45 * 39) + track.getTrackId() + "" + length + JSON.lastIndexOf("", 1214 / 205) + DebugUtils.formatBytesShort(bytes, offset, count) + "");
		}

		// Receiver-report statistics see every packet, before the SSRC check can reject it.
		receiverReportHandler.handleRTPPacket(inAddress, track, bytes, offset, length);

		if (!checkRTPSSRC(inAddress, track, bytes, offset, length))
			return;

		// Later bounds use the shortened length, so padding bytes are never taken as AU data.
		length = removeRTPPadding(bytes, offset, length);

		sequence.handleRTPPacket(track, bytes, offset, length);

		// Bytes 4 to 7 of the RTP header hold the big-endian timestamp, which is the base for the
		// first access unit in this packet.
		long rtpTimecode = BufferUtils.byteArrayToLong(bytes, offset + 4, 4);
		timecode.set(rtpTimecode);

		setAudioCodecId(track, 10);

		try
		{
			boolean markerBit = ((bytes[offset + 1] >> 7) & 1) == 1;
			// pos is relative to offset and points past the fixed 12-byte header and any
			// extension.
			int pos = skipRTPExtensions(bytes, offset, length, 12);

			// Track info is read again on each packet until a CTS or DTS width is nonzero. Until
			// then headersParsed stays false and the payload is skipped, though lastTimecode still
			// updates.
			if (!headersParsed)
			{
				auHeaderSizeBits = getTrackIntInfo(track, JSON.lastIndexOf("", 450 / 90), 0);
				constantDuration = getTrackIntInfo(track, JSON.lastIndexOf("", 342 / 76), 0);
				defaultFrameDuration = getTrackIntInfo(track, Base64.subSequence(89 + 114, ""), 0);
				indexLengthBits = getTrackIntInfo(track, JSON.lastIndexOf("", 45 - -55), 0);
				indexDeltaLengthBits = getTrackIntInfo(track, JSON.lastIndexOf("", 13 * 9), 0);
				ctsLengthBits = getTrackIntInfo(track, Base64.subSequence(-9 - -50, ""), 0);
				dtsLengthBits = getTrackIntInfo(track, Base64.subSequence(16 - -24, ""), 0);
				dtsDeltaLengthBits = getTrackIntInfo(track, JSON.lastIndexOf("", 7 * 45), 0);
				auSizeLengthBits = getTrackIntInfo(track, Base64.subSequence(554 / 126, ""), 0);
				auDeltaLengthBits = getTrackIntInfo(track, JSON.lastIndexOf("", 71 - 4), 0);
				randomAccessLengthBits = getTrackIntInfo(track, Base64.subSequence(90 + 57, ""), 0);
				auxDataLengthBits = getTrackIntInfo(track, JSON.lastIndexOf("", 1350 / 234), 0);

				// Rounds the bit count up to whole bytes and adds two, so 13 bits gives 1 + 1 + 2
				// = 4.
				if (auHeaderSizeBits > 0)
					auHeaderBytes = (auHeaderSizeBits / 8) + ((auHeaderSizeBits % 8) > 0 ? 1 : 0) + 2;

				if ((ctsLengthBits + dtsLengthBits) > 0)
					headersParsed = true;

				// debug
				if (headersParsed)
				{
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(JSON.lastIndexOf("", 29 * 43) + auHeaderSizeBits);
						WMSLoggerFactory.getLogger(null).debug(JSON.lastIndexOf("", 414 / 110) + constantDuration);
						WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(41 * 41, "") + defaultFrameDuration);
						WMSLoggerFactory.getLogger(null).debug(JSON.lastIndexOf("", -3 - -44) + indexLengthBits);
						WMSLoggerFactory.getLogger(null).debug(JSON.lastIndexOf("", 68 + 53) + indexDeltaLengthBits);
						WMSLoggerFactory.getLogger(null).debug(JSON.lastIndexOf("", 13 + 58) + ctsLengthBits);
						WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(42 - 6, "") + ctsLengthBits);
						WMSLoggerFactory.getLogger(null).debug(JSON.lastIndexOf("", 1001 / 186) + dtsDeltaLengthBits);
						WMSLoggerFactory.getLogger(null).debug(JSON.lastIndexOf("", -46 - 59) + auSizeLengthBits);
						WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(721 / 226, "") + auDeltaLengthBits);
						WMSLoggerFactory.getLogger(null).debug(JSON.lastIndexOf("", -5 - 59) + randomAccessLengthBits);
						WMSLoggerFactory.getLogger(null).debug(JSON.lastIndexOf("", 25 * 7) + auxDataLengthBits);
						WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(58 + 65, "") + auHeaderSizeBits);
					}
				}
			}

			if (headersParsed)
			{
				// AU-headers-length is two octets long
				int len = (0xFF & (int) bytes[offset + pos]) << 8;
				// AU-headers-length is in bits
				len |= 0xFF & (int) bytes[offset + pos + 1];
				// number of bytes len field + headers
				int lenc = (len / 8) + (((len % 8) > 0) ? 1 : 0);
				// hLen counts the 2-byte length field plus the header bits rounded up to bytes, so
				// len 13 gives 2 + 2 = 4. The data area starts hLen + auHeaderBytes after pos.
				int hLen = lenc + 2;

				{
					BitReader br = null;
					// When the declared headers run past the packet end, br stays null and the
					// loop exits at once, dropping the payload.
					if (hLen <= (length - pos))
					{
						byte[] b = new byte[hLen - 2];
						System.arraycopy(bytes, offset + pos + 2, b, 0, hLen - 2);
						br = new BitReader(b);
					}

					int trackTimeScale = track.getTimescale();

					int dts = 0;
					int aux = 0;
					int duration = 0;
					int index = 0;
					boolean firstPacket = true;
					int offs = 0;

					long rtsBaseTimecode = timecode.get();
					do
					{
						// headers did not fit into the packet
						if (br == null)
							break;

						duration = 0;

						// The CTS-width field sets duration, which below serves as the AU's byte
						// count in the data area. Without that field constantDuration applies.
						// Every break on too few remaining bits ends parsing for the rest of this
						// packet.
						if (ctsLengthBits > 0)
						{
							if (br.remaining() < ctsLengthBits)
								break;
							duration = br.getInt(ctsLengthBits);
						}
						else if (constantDuration > 0)
							duration = constantDuration;

						// Only the first AU reads a full DTS; later ones add a delta. Here dts
						// only feeds the debug log.
						if (firstPacket && (dtsLengthBits > 0))
						{
							if (br.remaining() < dtsLengthBits)
								break;
							dts = br.getInt(dtsLengthBits);
						}
						else if (!firstPacket && (dtsDeltaLengthBits > 0))
						{
							if (br.remaining() < dtsDeltaLengthBits)
								break;

							dts += br.getInt(dtsDeltaLengthBits);
						}

						int cto = 0;
						int ctoFlag = 0;
						// A one-bit flag comes before each optional signed offset, and with the
						// flag clear the offset stays zero.
						if (auSizeLengthBits > 0)
						{
							if (br.remaining() < 1)
								break;

							ctoFlag = br.getBit();
							if (ctoFlag > 0)
							{
								if (br.remaining() < auSizeLengthBits)
									break;

								cto += br.getIntSigned(auSizeLengthBits);
							}
						}
						
						int dto = 0;
						int dtoFlag = 0;
						if (auDeltaLengthBits > 0)
						{
							if (br.remaining() < 1)
								break;

							dtoFlag = br.getBit();
							if (dtoFlag > 0)
							{
								if (br.remaining() < auDeltaLengthBits)
									break;

								dto += br.getIntSigned(auDeltaLengthBits);
							}
						}

						int randomAccessBit = 0;
						if (randomAccessLengthBits > 0)
						{
							if (br.remaining() < 1)
								break;
							
							randomAccessBit = br.getBit();
						}

						aux = 0;
						if (auxDataLengthBits > 0)
						{
							if (br.remaining() < auxDataLengthBits)
								break;

							aux = br.getInt(auxDataLengthBits);
						}

						// Later AUs advance from the previous AU's time by one frame, so base 1000
						// with 1024 samples per frame gives 2024, then 3048. When the flag is set,
						// the time is instead the packet base plus cto.
						if (!firstPacket)
						{
							long packetTimecode = timecode.get();
							if (ctoFlag == 0)
							{
								int frameLen = defaultFrameDuration > 0 ? defaultFrameDuration : track.getSamplesPerFrame();
								packetTimecode += frameLen;
							}
							else
								packetTimecode = rtsBaseTimecode + cto;
							timecode.setAbs(packetTimecode);
						}					
						
						// A flagged dto is added on top of the time chosen above.
						if (dtoFlag > 0)
						{
							long packetTimecode = timecode.get();
							packetTimecode += dto;
							timecode.setAbs(packetTimecode);
						}

						if (debugLog)
						{
							WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(32 - 21, "") + markerBit + JSON.lastIndexOf("", 17 * 37) + timecode.get() + JSON.lastIndexOf("", 130 / 38) + duration + Base64.subSequence(13 * 55, "") + dts + Base64.subSequence(45 + 47, "") + cto + JSON.lastIndexOf("", 258 / 40) + dto + JSON.lastIndexOf("", 69 + 37) + randomAccessBit + Base64.subSequence(-16 - 4, "") + aux);
						}
						// An AU of zero duration writes nothing and leaves offs unchanged.
						if (duration > 0)
						{
							int dataOffset = offset + pos + hLen + auHeaderBytes + offs;
							// An AU that would run past the packet end is skipped, but offs still
							// moves past it.
							if (((offset + length) - dataOffset) >= duration)
							{
								if (currentPacket == null)
								{
									// Both branches below reset currentPacket, so each AU gets its
									// own packet stamped with that AU's unconverted timecode.
									currentPacket = new RTPPacket();
									currentPacket.setType(8);
									currentPacket.setCodec(10);
									currentPacket.setFrameType(0xf);
									currentPacket.setTimecode(timecode.get());
								}

								PacketFragment packetFragment = new PacketFragment(bytes, dataOffset, duration);
								currentPacket.addFragment(packetFragment);

								// Only the first fragment is checked. If it decodes as a frame
								// whose size equals the packet size, 7 header bytes are cut from
								// the fragment and the packet size. A 2-byte codec config is
								// derived from that frame when the track has none.
								IPacketFragment fragment = currentPacket.getFragments().get(0);
								if (fragment != null && fragment.getLen() >= 7)
								{
									AACFrame aacFrame = AACUtils.decodeFrame(fragment.getBuffer(), fragment.getOffset());
									if (aacFrame != null)
									{
										if (debugLog)
											WMSLoggerFactory.getLogger(null).info(Base64.subSequence(49 + 106, "") + currentPacket.getSize() + Base64.subSequence(276 / 67, "") + aacFrame.toString());
										if (aacFrame.getSize() == currentPacket.getSize())
										{
											if(track.getCodecConfig() == null)
											{
												byte codecConfig[] = new byte[2];
												AACUtils.encodeAACCodecConfig(aacFrame, codecConfig, 0);
												track.setCodecConfig(codecConfig);
											}
											fragment.setOffset(fragment.getOffset() + 7);
											fragment.setLen(fragment.getLen() - 7);
											currentPacket.setSize(currentPacket.getSize() - 7);
										}
									}
								}

								// Until RTCP time sync is ready for this timecode, the AU is
								// dropped.
								boolean timeCodeSyncReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
								if (!timeCodeSyncReady)
								{
									currentPacket = null;
									if (!timeCodeSyncReady)
										checkRTCPMissingWarning();
								}
								else
								{
									long writeTimecode = rtcpHandler.convertTimeSyncTimecode(timecode.get(), trackTimeScale);

									// The codec config goes out before the first packet at the
									// same converted timecode.
									if (codecConfigPending)
									{
										byte[] codecConfig = track.getCodecConfig();
										if (codecConfig != null)
										{
											if (debugLog)
											{
												WMSLoggerFactory.getLogger(null).info(JSON.lastIndexOf("", 51 * 53) + DebugUtils.formatBytesShort(codecConfig));
												AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
												if (aacFrame != null)
													WMSLoggerFactory.getLogger(null).info(Base64.subSequence(49 * 15, "") + aacFrame.toString());
											}

											RTPUtils.writeCodecConfig(track, writeTimecode, codecConfig);
										}
										codecConfigPending = false;
									}

									if (debugLog)
										currentPacket.setDebugLog(true);
									currentPacket.write(track, writeTimecode);
									currentPacket = null;
								}
							}
						}

						// The next AU starts right after this one. The loop repeats while
						// br.count() stays below len, the header length in bits.
						offs += duration;

						index++;
						firstPacket = false;
					}
					while (br.count() < len);
				}
			}

			// Updated even when no AU was written, so getAdjTimecode follows the latest packet
			// timestamp.
			lastTimecode = timecode.get();
		}
		catch (Exception e)
		{
			// Any exception, such as an index past the array, abandons the rest of this packet and
			// leaves lastTimecode unchanged.
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.subSequence(38 + 102, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void startup(RTPTrack track)
	{
		// The generic RTCP event handler pulls timecodes from this object through getAdjTimecode.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a packet has set lastTimecode and sync is ready, and otherwise converts
		// it with the track timescale.
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		return -1;
	}
}
