/*
 * Turns RTP audio packets carrying MPEG-4 LATM payloads into individual AAC access units and
 * writes them to the track with RTCP-synchronised timecodes. On the first RTP packet,
 * handleRTPPacket reads a hex-encoded StreamMuxConfig from the track info and decodes it with
 * parseStreamMuxConfig, parseAudioSpecificConfig and parseGASpecificConfig. The result is stored
 * on the track as a two-byte AAC codec config, or built from defaults when no config can be
 * loaded. Frames are written only after the RTCP handler reports time sync, and the codec config
 * is written once, before the first frame. lastTimecode is shared with getAdjTimecode, which
 * serves the RTCP event handler registered in startup.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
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

public class RTPDePacketizerMPEG4LATM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Fields of an AudioSpecificConfig, filled bit by bit by parseAudioSpecificConfig; anything
	 * not reached before a parse error keeps its zero default.
	 */
	class AudioSpecificConfig
	{
		int audioObjectType = 0;
		int extensionAudioObjectType = 0;

		int samplingFrequencyIndex = 0;
		int samplingFrequency = 0;
		int extensionSamplingFrequencyIndex = 0;
		int extensionSamplingFrequency = 0;

		int channelConfiguration = 0;
		
		int sbrPresentFlag = 0;
		int psPresentFlag = 0;
		
		/**
		 * Stays null unless the final object type is one of the types routed to
		 * parseGASpecificConfig.
		 */
		GASpecificConfig gaSpecificConfig = null;

		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.subSequence(1027 / 154, ""));
			sb.append(Base64.subSequence(83 + 97, "") + audioObjectType);
			sb.append(Base64.subSequence(17 * 51, "") + extensionAudioObjectType);
			sb.append(Base64.subSequence(511 / 118, "") + samplingFrequencyIndex);
			sb.append(JSON.lastIndexOf("", -22 - -46) + samplingFrequency);
			sb.append(JSON.lastIndexOf("", 81 - 37) + extensionSamplingFrequencyIndex);
			sb.append(Base64.subSequence(63 * 31, "") + extensionSamplingFrequency);
			sb.append(JSON.lastIndexOf("", 101 + 19) + channelConfiguration);
			sb.append(JSON.lastIndexOf("", 306 / 96) + sbrPresentFlag);
			sb.append(Base64.subSequence(21 * 47, "") + psPresentFlag);
			// The nested config is printed inline, or a placeholder is used when it was never
			// parsed.
			sb.append(JSON.lastIndexOf("", 5 * 53) + (gaSpecificConfig == null ? Base64.subSequence(22 + 55, "") : gaSpecificConfig.toString()));
			sb.append("");
			return sb.toString();
		}
	}

	/**
	 * GA-specific settings read by parseGASpecificConfig; layerNumber is only read for object
	 * types 6 and 20.
	 */
	class GASpecificConfig
	{
		int frameLengthFlag = 0;
		int dependsOnCoreCoder = 0;
		int coreCoderDelay = 0;
		int extensionFlag = 0;
		
		int layerNumber = 0; 
		
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.subSequence(13 * 17, ""));
			sb.append(Base64.subSequence(739 / 128, "") + frameLengthFlag);
			sb.append(JSON.lastIndexOf("", 41 * 45) + dependsOnCoreCoder);
			sb.append(Base64.subSequence(47 * 31, "") + coreCoderDelay);
			sb.append(JSON.lastIndexOf("", 86 - 59) + extensionFlag);
			sb.append(Base64.subSequence(21 * 25, "") + layerNumber);
			sb.append("");
			return sb.toString();
		}
	}

	/**
	 * Mux settings of the first layer of the first program only, since the parser stops after
	 * that; handleRTPPacket relies on frameLengthType and frameLength.
	 */
	class StreamMuxConfig
	{
		int audioMuxVersion = 0;
		int audioMuxVersionA = 0;
		int taraBufferFullness = 0;
		boolean allStreamsSameTimeFraming = false;
		int numSubFrames = 0;
		int numProgram = 0;
		int frameLengthType = 0;
		int frameLength = 0;
		int latmBufferFullness = 0;
		
		AudioSpecificConfig audioSpecificConfig = null;

		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(JSON.lastIndexOf("", 232 / 53));
			sb.append(JSON.lastIndexOf("", 885 / 145) + audioMuxVersion);
			sb.append(JSON.lastIndexOf("", 11 * 21) + audioMuxVersionA);
			sb.append(Base64.subSequence(880 / 134, "") + taraBufferFullness);
			sb.append(Base64.subSequence(59 * 59, "") + allStreamsSameTimeFraming);
			sb.append(JSON.lastIndexOf("", 19 * 33) + numSubFrames);
			sb.append(Base64.subSequence(93 - 88, "") + numProgram);
			sb.append(Base64.subSequence(-48 - 15, "") + frameLengthType);
			sb.append(JSON.lastIndexOf("", -36 - -48) + frameLength);
			sb.append(Base64.subSequence(-14 - -64, "") + latmBufferFullness);
			sb.append(Base64.subSequence(-11 - 39, "") + (audioSpecificConfig == null ? JSON.lastIndexOf("", -36 - 24) : audioSpecificConfig.toString()));
			sb.append("");
			return sb.toString();
		}
		
		public int getNumberSubFrames()
		{
			return numSubFrames;
		}

		/**
		 * Packs the AAC codec config with object type fixed at 2: five bits of type, four of
		 * frequency index, then four of channels. With the defaults (index 5, channels 2), data[0]
		 * = 16 + 2 = 0x12, and data[1] becomes 640 narrowed to 0x80, plus 16, giving 0x90.
		 */
		public byte[] getCodecConfig()
		{
			byte[] data = new byte[2];
			// With no parsed AudioSpecificConfig, index 5 and two channels are used.
			int samplingFrequencyIndex = audioSpecificConfig == null ? 5 : audioSpecificConfig.samplingFrequencyIndex;
			int channelConfiguration = audioSpecificConfig == null ? 2 : audioSpecificConfig.channelConfiguration;
			data[0] = 16;
			data[0] += (samplingFrequencyIndex >> 1);
			data[1] = (byte)0;
			data[1] += (samplingFrequencyIndex << 7);
			data[1] += (channelConfiguration << 3);
			return data;
		}
	}
	
	public static final int DEFAULT_TIMESCALE = 32000;
	public static final int DEFAULT_CHANNELS = 2;
	public static final int MAX_LENTEST_COUNT = 10;

	/**
	 * Cleared after the first frame is about to be written, so the codec config is emitted at most
	 * once per instance.
	 */
	private boolean codecConfigPending = true;

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	private RTPSequence rtpSequence = new RTPSequence();
	
	/**
	 * -1 until an RTP packet has been processed; getAdjTimecode returns -1 in that case.
	 */
	private long lastTimecode = -1;
	
	/**
	 * Set once on the first RTP packet, whether the config came from the track or from defaults.
	 */
	private boolean configParsed = false;
	private boolean fallbackConfig = false;
	private int pendingFrameCount = 0;
	private int pendingSubFrameCount = 0;
	private StreamMuxConfig streamMuxConfig = null;
	/**
	 * Extends the 32-bit RTP timestamp across wraparound so that timecodes keep increasing.
	 */
	private RolloverLong rtpTimestamp = new RolloverLong(32);
	
	public RTPDePacketizerMPEG4LATM()
	{
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(17 * 33, ""));
	}

	/**
	 * Accepts only audio tracks whose lower-cased sample type starts with a fixed prefix; a null
	 * sample type is rejected.
	 */
	public boolean canHandle(RTPTrack rtpTrack) {
		if (rtpTrack.isAudio())
		{
			String trackType = rtpTrack.getSampleType();
			if (trackType != null && trackType.toLowerCase().startsWith(Base64.subSequence(13 * 31, "")))
				return true;
		}
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] data, int offset, int size)
	{
		super.handleRTCPPacket(socketAddress, rtpTrack, data, offset, size);
		
		if (debugLog)
		{
			int maxBytes = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(38 - 44, "")+rtpTrack.getTrackId()+""+size+Base64.subSequence(-55 - -14, "")+DebugUtils.formatBytesShort(data, offset, maxBytes)+"");
		}

		// RTCP packets from an unexpected SSRC are dropped before they can affect time sync.
		if (!checkRTCPSSRC(socketAddress, rtpTrack, data, offset, size))
			return;

		rtcpHandler.handleRTCPPacket(socketAddress, rtpTrack, data, offset, size);
	}
	
	// 2-bit byte count, followed by count+1 bytes forming the value
	private final int readEscapedValue(BitReader br)
	{
		int value = 0;
		int count = br.getInt(2);
		// The loop runs count+1 times; for example, count 1 followed by bytes 0x01 0x02 yields
		// 258.
		for(int n=0; n <= count; n++)
		{
			value = (value << 8) + br.getInt(8);
		}
		return value;
	}
	
	/**
	 * Any exception is logged and the partly filled object is still returned, so callers never
	 * receive null from here.
	 */
	private final GASpecificConfig parseGASpecificConfig(BitReader br, AudioSpecificConfig audioSpecificConfig)
	{
		GASpecificConfig gaSpecificConfig = new GASpecificConfig();
		try
		{
			gaSpecificConfig.frameLengthFlag = br.getInt(1);
			gaSpecificConfig.dependsOnCoreCoder = br.getInt(1);
			if (gaSpecificConfig.dependsOnCoreCoder == 1)
			{
				gaSpecificConfig.coreCoderDelay = br.getInt(14);
			}
			gaSpecificConfig.extensionFlag = br.getInt(1);
			
			// Channel configuration 0 would mean an in-band program config element, which is not
			// parsed, so only a warning is logged.
			if (audioSpecificConfig.channelConfiguration == 0)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(103 + 89, ""));
			}
			if (audioSpecificConfig.audioObjectType == 6 || audioSpecificConfig.audioObjectType == 20)
			{
				gaSpecificConfig.layerNumber = br.getInt(3);
			}
			
			// No extension bits are read after the flag, so later fields in the stream may be
			// misaligned when it is set.
			if (gaSpecificConfig.extensionFlag == 1)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(-41 - 48, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.lastIndexOf("", 45 + 46)+e.toString());
			e.printStackTrace();
		}
		return gaSpecificConfig;
	}
	
	private final AudioSpecificConfig parseAudioSpecificConfig(BitReader br)
	{
		AudioSpecificConfig asc = new AudioSpecificConfig();
		try
		{
			// An object type of 31 escapes to 32 plus a 6-bit value; for example, 31 followed by 3
			// gives 35.
			asc.audioObjectType = br.getInt(5);
			if (asc.audioObjectType == 31)
				asc.audioObjectType = 32 + br.getInt(6);
			
			asc.samplingFrequencyIndex = br.getInt(4);
			// Index 15 means an explicit 24-bit frequency follows; other indices look up the
			// standard AAC rate table.
			if (asc.samplingFrequencyIndex == 15)
				asc.samplingFrequency = br.getInt(24);
			else
				asc.samplingFrequency = AACUtils.AAC_SAMPLERATES[asc.samplingFrequencyIndex];
			
			asc.channelConfiguration = br.getInt(4);
			// Object type 5 signals SBR: the extension rate is read first, then the underlying
			// object type, which replaces it.
			if (asc.audioObjectType == 5)
			{
				asc.extensionAudioObjectType = asc.audioObjectType;
				asc.sbrPresentFlag = 1;
				asc.extensionSamplingFrequencyIndex = br.getInt(4);
				if (asc.extensionSamplingFrequencyIndex == 15)
					asc.extensionSamplingFrequency = br.getInt(24);
				else
					asc.extensionSamplingFrequency = AACUtils.AAC_SAMPLERATES[asc.extensionSamplingFrequencyIndex];

				asc.audioObjectType = br.getInt(5);
				if (asc.audioObjectType == 31)
					asc.audioObjectType = 32 + br.getInt(6);
			}
			
			// Only these object types carry a GASpecificConfig here; any other type is logged and
			// gaSpecificConfig stays null.
			switch(asc.audioObjectType)
			{
				case 1:
				case 2:
				case 3:
				case 4:
				case 6:
				case 7:
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				{
					asc.gaSpecificConfig = parseGASpecificConfig(br, asc);
				}
					break;
				default:
					WMSLoggerFactory.getLogger(null).warn(JSON.lastIndexOf("", 41 - 49)+asc.audioObjectType);
			}

			// Error-resilient types only get a warning, and no further bits are read for them.
			switch(asc.audioObjectType)
			{
				case 17:	// ERAACLC  
				case 19:	//	ERAACLCLTP
				case 20:	//	ERAACScalable
				case 21:	//	ERTWINVQ
				case 22:	//	ERBSAC
				case 23:	//	ERAACLD
				case 24:	//	ERCELP
				case 25:	//	ERHVXC
				case 26:	//	ERHILN
				case 27:	//	ERParametric
					WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(15 - 60, ""));
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(-73 + 78, "")+e.toString());
			e.printStackTrace();
		}
		return asc;
	}
	
	/**
	 * Exceptions are logged and swallowed, so a partly filled, non-null config is always returned.
	 */
	private final StreamMuxConfig parseStreamMuxConfig(BitReader br)
	{
		StreamMuxConfig smc = new StreamMuxConfig();
		try
		{
			smc.audioMuxVersion = br.getInt(1);

			smc.audioMuxVersionA = 0;
			if (smc.audioMuxVersion == 1)
				smc.audioMuxVersionA = br.getInt(1);

			smc.taraBufferFullness = 0;
			// When audioMuxVersionA is 1, nothing else is read, so frameLengthType stays 0 and the
			// config stays null.
			if (smc.audioMuxVersionA == 0)
			{
				if (smc.audioMuxVersion == 1)
					smc.taraBufferFullness = readEscapedValue(br);

				smc.allStreamsSameTimeFraming = br.getInt(1) == 1 ? true : false;
				if (!smc.allStreamsSameTimeFraming)
					WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(28 + 68, "")+smc.allStreamsSameTimeFraming);
				smc.numSubFrames = br.getInt(6);

				smc.numProgram = br.getInt(4);
				// The counts are stored minus one, so the loops run count+1 times, but each breaks
				// after its first pass when more programs or layers exist.
				for(int prog=0; prog<=smc.numProgram; prog++)
				{
					int numLayers = br.getInt(3);
					for(int layer=0; layer<=numLayers; layer++)
					{
						int useSameConfig = 0;
						// The first layer of the first program has no useSameConfig bit, so its
						// config is always parsed.
						if (prog > 0 || layer > 0)
						{
							useSameConfig = br.getInt(1)==1 ? 1 : 0;						
						}
						if (useSameConfig==0)
						{
							// For audioMuxVersion 1 the config is not parsed; audioSpecificConfig
							// stays null and getCodecConfig falls back to the defaults.
							if (smc.audioMuxVersion == 0)
							{
								smc.audioSpecificConfig = parseAudioSpecificConfig(br);
							}
							else
							{
								WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(1180 / 170, ""));
							}
						}

						// Type 0 means each access unit carries an in-band length; type 1 means a
						// fixed 9-bit length. handleRTPPacket writes nothing for any other type.
						smc.frameLengthType = br.getInt(3);
						if (smc.frameLengthType == 0)
						{
							smc.latmBufferFullness = br.getInt(8);
						}
						else if (smc.frameLengthType == 1)
							smc.frameLength = br.getInt(9);
						else
							WMSLoggerFactory.getLogger(null).warn(JSON.lastIndexOf("", 55 * 27)+smc.frameLengthType);
						
						if (numLayers > 0)
						{
							WMSLoggerFactory.getLogger(null).warn(JSON.lastIndexOf("", -7 - -5)+numLayers);
							break;
						}
					}
					
					if (smc.numProgram > 0)
					{
						WMSLoggerFactory.getLogger(null).warn(JSON.lastIndexOf("", 18 - 19)+smc.numProgram);
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(1156 / 237, "")+e.toString());
			e.printStackTrace();
		}
		return smc;
	}
	
	/**
	 * Returns false only when the track info entry is absent or the hex string cannot be decoded.
	 * Otherwise the parser returns a non-null config, even if parsing failed partway.
	 */
	private final boolean loadConfigFromTrack(RTPTrack rtpTrack)
	{
		boolean configFound = false;
		String codecConfigHex = rtpTrack.getTrackInfo(JSON.lastIndexOf("", 44 + 54));
		if (codecConfigHex != null)
		{
			byte[] data = BufferUtils.decodeHexString(codecConfigHex);
			if (data != null)
			{
				BitReader br = new BitReader(data);
				try
				{
					streamMuxConfig = parseStreamMuxConfig(br);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.lastIndexOf("", 58 - -37)+e.toString());
					return configFound;
				}
				if (streamMuxConfig != null)
				{
					WMSLoggerFactory.getLogger(null).debug(JSON.lastIndexOf("", -13 - 29)+streamMuxConfig.toString());
					rtpTrack.setCodecConfig(streamMuxConfig.getCodecConfig());
					configFound = true;
				}
			}
		}
		return configFound;
	}
	
	public byte[] getFakeCodecConfig(int samplingFrequencyIndex, int channelConfigurationIndex)
	{
		// builds a two-byte AAC codec config from the sampling frequency index and channel configuration
		byte[] data = new byte[2];
		// Uses the same packing as StreamMuxConfig.getCodecConfig; for example, index 3 with one
		// channel gives 0x11 and then 0x80 + 8 = 0x88.
		data[0] = 16;
		data[0] += (samplingFrequencyIndex >> 1);
		data[1] = (byte)0;
		data[1] += (samplingFrequencyIndex << 7);
		data[1] += (channelConfigurationIndex << 3);
		
		return data;
	}

	@Override
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] data, int offset, int size)
	{
		super.handleRTPPacket(socketAddress, rtpTrack, data, offset, size);
		
		if (debugLog)
		{
			int maxMtu = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(111 + 96, "")+rtpTrack.getTrackId()+""+size+JSON.lastIndexOf("", 48 + 66)+DebugUtils.formatBytesShort(data, offset, maxMtu)+"");
		}

		// The receiver report handler sees every packet, including packets that fail the SSRC
		// check below.
		receiverReportHandler.handleRTPPacket(socketAddress, rtpTrack, data, offset, size);

		if (!checkRTPSSRC(socketAddress, rtpTrack, data, offset, size))
			return;

		size = removeRTPPadding(data, offset, size);
		
		rtpSequence.handleRTPPacket(rtpTrack, data, offset, size);

		// Bytes 4 to 7 of the fixed RTP header hold the 32-bit timestamp.
		long timecode = BufferUtils.byteArrayToLong(data, offset+4, 4);

		rtpTimestamp.set(timecode);

		setAudioCodecId(rtpTrack, 10);
		
		// Config resolution runs only once; after a failed load the defaults are permanent for
		// this instance.
		if (!configParsed)
		{
			configParsed = loadConfigFromTrack(rtpTrack);
			if (!configParsed)
			{
				// no usable config in the track info, fall back to defaults
				streamMuxConfig = new StreamMuxConfig();
				rtpTrack.setCodecConfig(streamMuxConfig.getCodecConfig());
				configParsed = true;
				fallbackConfig = true;
			}
		}

		try
		{
			boolean marker = ((data[offset+1] >> 7) & 0x01)==1 ? true : false;

			// offset of the payload past the fixed RTP header and any extensions
			int payloadOffset = skipRTPExtensions(data, offset, size, 12);

			if (configParsed)
			{
				int packetpos = 0;
				int AUSize = 0;

				int bytesLeft = size - payloadOffset;

				boolean writeFrames = true;
				int timescale = rtpTrack.getTimescale();

				// Until RTCP time sync is ready, the packet is parsed but not written, so frames
				// before the first sender report are discarded.
				boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, rtpTimestamp.get());
				if (!isTimeSyncReady)
				{
					writeFrames = false;
					
					if (!isTimeSyncReady)
						checkRTCPMissingWarning();
				}
				
				// Frame length types above 1 cannot be split into access units, so their payloads
				// are skipped.
				if (writeFrames && streamMuxConfig.frameLengthType <= 1)
				{
					packetpos = 0;
					bytesLeft = size - payloadOffset;
					do
					{
						AUSize = 0;
						if (streamMuxConfig.frameLengthType == 0)
						{
							// payload length is a run of 255 bytes terminated by a byte below 255
							while (true)
							{
								// Length bytes are added while each equals 255; for example, 255
								// then 10 gives AUSize 265 and advances packetpos by 2. bytesLeft
								// drops by one per length byte.
								int tempSize = (255 & data[offset+payloadOffset+packetpos]);
								AUSize += tempSize;
								packetpos++;
								bytesLeft--;
								if (tempSize != 255 || AUSize > bytesLeft || bytesLeft <= 0)
									break;
							}
						}
						else if (streamMuxConfig.frameLengthType == 1)
						{
							AUSize = streamMuxConfig.frameLength;
						}

						// A zero length or a length past the payload end stops processing for the
						// rest of this packet.
						if (AUSize == 0 || AUSize > bytesLeft)
						{
							WMSLoggerFactory.getLogger(null).warn(JSON.lastIndexOf("", 924 / 201)+AUSize+""+bytesLeft);
							break;
						}

						// The adjusted timecode comes from the current timestamp, before it is
						// advanced for the next access unit.
						long adjustedTimecode = rtcpHandler.convertTimeSyncTimecode(rtpTimestamp.get(), timescale);
						// The codec config is written just before the first frame, with the same
						// adjusted timecode. The flag is cleared even if the track has no config.
						if (codecConfigPending)
						{
							byte[] codecConfig = rtpTrack.getCodecConfig();
							if (codecConfig != null)
							{
								if (debugLog)
								{
									WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(53 * 49, "")+DebugUtils.formatBytesShort(codecConfig));
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if (aacFrame != null)
									{
										WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(474 / 94, "")+aacFrame.toString());									
									}
								}
								RTPUtils.writeCodecConfig(rtpTrack, adjustedTimecode, codecConfig);
							}
							codecConfigPending = false;
						}

						RTPPacket packet = new RTPPacket();
						packet.setType(8);
						packet.setCodec(10);
						packet.setFrameType(15);
						
						packet.setTimecode(rtpTimestamp.get());
						// The fragment starts after this unit's length bytes and spans exactly
						// AUSize bytes of the packet buffer.
						packet.addFragment(new PacketFragment(data, offset + payloadOffset + packetpos, AUSize));
						if (debugLog)
							packet.setDebugLog(true);
						packet.write(rtpTrack, adjustedTimecode);

						// adjust for next loop
						long newTimecode = rtpTimestamp.get();
						// Each later access unit in the same packet is stamped one frame later;
						// for example, at 1024 samples per frame, a packet stamped 90000 gives its
						// second unit 91024.
						newTimecode += rtpTrack.getSamplesPerFrame();
						rtpTimestamp.setAbs(newTimecode);

						packetpos += AUSize;
						bytesLeft -= AUSize;
					}
					while (bytesLeft > 0);
				}
			}

			// Records the timestamp after any advances, so it is one frame past the last unit
			// written, or the raw packet timestamp when nothing was written.
			lastTimecode = rtpTimestamp.get();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.lastIndexOf("", 7 * 59) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		// This instance becomes the timecode source for RTCP events, which reach getAdjTimecode.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		long timecodeAdj = -1;

		// Returns -1 until a packet has been seen and the RTCP handler can map lastTimecode into
		// the track timescale.
		if (lastTimecode!=-1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
		{
			timecodeAdj = rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
		}
	
		return timecodeAdj;
	}
}
