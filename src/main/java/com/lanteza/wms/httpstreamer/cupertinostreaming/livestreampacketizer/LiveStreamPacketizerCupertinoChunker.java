/*
 * Turns a list of packet holders into the bytes of one chunk. fillChunk chooses a stream mode,
 * writes a header (the packetizer's TS header, or an ID3 tag header for packed audio) and any ID3
 * frames. It then walks the packets: audio collects into groups flushed every audioGroupCount
 * frames, video is written only as TS, and pending audio is flushed before each video frame so
 * output keeps packet order. Intersegment ID3 data goes last; the whole buffer may then be
 * encrypted and becomes a single block of the chunk. The packetizer instance persists across
 * calls, so its counters carry from chunk to chunk unless onChunkStartResetCounter is set.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Cupertino chunk of a VOD file from the packets a media reader read for it:
 * stream mode 1 is MPEG-2 transport stream, 2 packed MP3, 3 packed AAC and 4 packed AC-3.
 */
public class LiveStreamPacketizerCupertinoChunker
{
	/**
	 * Used only to get the logger in fillChunk's catch block.
	 */
	private static final Class<LiveStreamPacketizerCupertinoChunker> CLASS = LiveStreamPacketizerCupertinoChunker.class;

	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	public static final int STREAMMODE_AC3 = 4;

	// offset (90kHz clock ticks) added to the timestamps when addTSOffset is on, so that they never start at zero
	public static final long TSOFFSET90 = 10L * 90000L;

	/**
	 * State kept across fillChunk calls; setForceH264BaselineProfile and setEnableDataEvents also
	 * forward their flags here.
	 */
	private CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();

	/**
	 * Audio frames per flushed group; fillChunk treats 0 or less as 1.
	 */
	private int audioGroupCount = 3;
	private boolean forceH264BaselineProfile = false;
	private boolean enableDataEvents = false;
	private boolean onChunkStartResetCounter = false;
	private boolean packetizeAllStreamsAsTS = false;
	private boolean addTSOffset = false;

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
		packetizer.setForceH264BaselineProfile(forceH264BaselineProfile);
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
		packetizer.setEnableDataEvents(enableDataEvents);
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}

	public void setAddTSOffset(boolean addTSOffset)
	{
		this.addTSOffset = addTSOffset;
	}

	/**
	 * Returns null when data events are off or there are no frames, and write then skips it. Only
	 * the TS path gets timecode90.
	 */
	private final byte[] dataToStreamMode(int streamMode, ID3Frames frames, long timecode90)
	{
		if (!enableDataEvents || frames == null || frames.isEmpty())
			return null;

		switch (streamMode)
		{
			case STREAMMODE_MP3:
				return packetizer.dataPacketsToMP3(frames);
			case STREAMMODE_AAC:
				return packetizer.dataPacketsToAAC(frames);
			case STREAMMODE_AC3:
				return packetizer.dataPacketsToAC3(frames);
			default:
				return packetizer.dataPacketsToTS(frames, timecode90);
		}
	}

	private final byte[] audioToStreamMode(int streamMode, List<CupertinoPacketHolder> holders)
	{
		switch (streamMode)
		{
			case STREAMMODE_MP3:
				return packetizer.audioPacketsToMP3(holders);
			case STREAMMODE_AAC:
				return packetizer.audioPacketsToAAC(holders);
			case STREAMMODE_AC3:
				return packetizer.audioPacketsToAC3(holders);
			default:
				return packetizer.audioPacketsToTS(holders);
		}
	}

	/**
	 * Null-tolerant so converter results can be passed straight in.
	 */
	private static final void write(ByteArrayOutputStream out, byte[] data)
	{
		if (data != null)
			out.write(data, 0, data.length);
	}

	/**
	 * Only non config holders are counted into the audio count and dataSize. If the converter
	 * returns null, nothing is written or counted, but the group is still cleared, so those
	 * packets are dropped.
	 */
	private final void flushAudio(int streamMode, List<CupertinoPacketHolder> audioGroup, LiveStreamPacketizerCupertinoChunk chunk, ByteArrayOutputStream out)
	{
		if (audioGroup.isEmpty())
			return;

		byte[] audioBuffer = audioToStreamMode(streamMode, audioGroup);
		if (audioBuffer != null)
		{
			write(out, audioBuffer);
			for (CupertinoPacketHolder holder : audioGroup)
			{
				if (!holder.isCodecConfig())
				{
					chunk.incAudioCount();
					chunk.incDataSize(holder.getDataLen());
				}
			}
		}
		audioGroup.clear();
	}

	/**
	 * Packetizes the packets into the chunk. A video codec of -1 makes an audio only chunk.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, boolean needsPAT,
			LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> packets, int videoCodec, int audioCodec, ID3Frames id3Frames, ID3Frames id3FramesIntersegment,
			ICupertinoEncryptor encryptor, boolean force)
	{
		try
		{
			int streamMode = chunk.getStreamMode();
			// Modes outside 1 to 4 fall back to TS; for example, mode 0 or 5 becomes 1.
			if (packetizeAllStreamsAsTS || streamMode < STREAMMODE_TS || streamMode > STREAMMODE_AC3)
				streamMode = STREAMMODE_TS;

			// A sample encryptor goes to the packetizer for per sample work; a chunk encryptor is
			// applied to the finished buffer below. The same encryptor can do both.
			boolean sampleEncryption = encryptor != null && encryptor.isSampleEncryptor();
			packetizer.setEncryptor(sampleEncryption ? encryptor : null);

			long timecodeOffset90 = addTSOffset ? TSOFFSET90 : 0;
			// Without packets, the chunk start in milliseconds times 90 is used: start 2000 gives
			// 180000, and with addTSOffset on, 1080000. Packet timecode90 values have not been
			// offset yet here, so the offset is added exactly once.
			long firstTimecode90 = chunk.getStartTimecode() * 90;
			if (packets != null && !packets.isEmpty())
				firstTimecode90 = packets.get(0).getTimecode90();
			firstTimecode90 += timecodeOffset90;

			MediaCodecInfoVideo videoInfo = chunk.getCodecInfoVideo();
			MediaCodecInfoAudio audioInfo = chunk.getCodecInfoAudio();

			ByteArrayOutputStream out = new ByteArrayOutputStream();

			// segment header
			if (streamMode == STREAMMODE_TS)
			{
				// The reset comes before the header so that the header uses the fresh counters.
				if (onChunkStartResetCounter)
					packetizer.resetCounters();
				write(out, packetizer.getTSHeader(videoCodec, videoInfo, audioCodec, audioInfo, sampleEncryption));
			}
			else
				write(out, CupertinoTSPacketizer.getAudioID3TagHeader(firstTimecode90, audioCodec, audioInfo, sampleEncryption));

			// Chunk-start ID3 frames go right after the header, stamped with the first timecode.
			write(out, dataToStreamMode(streamMode, id3Frames, firstTimecode90));

			List<CupertinoPacketHolder> audioGroup = new ArrayList<CupertinoPacketHolder>();
			int groupCount = audioGroupCount > 0 ? audioGroupCount : 1;

			if (packets != null)
			{
				for (CupertinoPacketHolder holder : packets)
				{
					AMFPacket packet = holder.getPacket();
					// Holders without a packet or with empty packets are skipped and counted
					// nowhere.
					if (packet == null || packet.getSize() <= 0)
						continue;

					// The holder timecode is replaced by the packet's absolute timecode, and
					// timecode90 is shifted by the same offset that firstTimecode90 received.
					holder.setTimecode(packet.getAbsTimecode());
					holder.setTimecode90(holder.getTimecode90() + timecodeOffset90);

					int type = packet.getType();
					holder.setType(type);
					// FLV tag types: 8 is audio and 9 is video; any other type is ignored.
					if (type == 8)
					{
						int codec = FLVUtils.getAudioCodec(packet.getFirstByte());
						// A caller-given audio codec overrides the one read from the packet's
						// first byte, unless it is -1.
						holder.setCodec(audioCodec != -1 ? audioCodec : codec);
						// An AAC packet with second byte 0 (the FLV AAC sequence header) is marked
						// as codec config. It travels in the group but is not counted as a frame.
						holder.setCodecConfig(codec == CupertinoTSPacketizer.CODEC_AUDIO_AAC && packet.getSize() > 1 && (packet.getData()[1] & 0xFF) == 0);

						audioGroup.add(holder);
						int frameCount = 0;
						// Only real frames count toward the group. With groupCount 3, config, f1,
						// f2 and f3 flush together at f3 as four holders.
						for (CupertinoPacketHolder audioHolder : audioGroup)
						{
							if (!audioHolder.isCodecConfig())
								frameCount++;
						}
						if (frameCount >= groupCount)
							flushAudio(streamMode, audioGroup, chunk, out);
					}
					else if (type == 9)
					{
						// Video is dropped for audio only chunks (codec -1) and in packed audio
						// modes.
						if (videoCodec == -1 || streamMode != STREAMMODE_TS)
							continue;

						holder.setCodec(FLVUtils.getVideoCodec(packet.getFirstByte()));
						// A second byte of 0 marks codec configuration. It is fed to the
						// packetizer for later frames and is not written itself.
						boolean codecConfig = packet.getSize() > 1 && (packet.getData()[1] & 0xFF) == 0;
						holder.setCodecConfig(codecConfig);
						if (codecConfig)
						{
							packetizer.videoCodecConfigIngest(packet);
							continue;
						}

						boolean isKey = FLVUtils.getFrameType(packet.getFirstByte()) == FLVUtils.FLV_KFRAME;
						holder.setKey(isKey);

						// audio that comes before this frame goes first
						flushAudio(streamMode, audioGroup, chunk, out);

						// A null result means the frame is neither written nor counted.
						byte[] videoBuffer = packetizer.videoPacketToTS(holder);
						if (videoBuffer != null)
						{
							write(out, videoBuffer);
							chunk.incVideoCount();
							if (isKey)
								chunk.incVideoKeyCount();
							chunk.incDataSize(holder.getDataLen());
						}
					}
				}
			}

			// Flushes the audio left over, fewer than groupCount frames, after the last packet.
			flushAudio(streamMode, audioGroup, chunk, out);

			// Intersegment ID3 frames reuse the first timecode and close the chunk.
			write(out, dataToStreamMode(streamMode, id3FramesIntersegment, firstTimecode90));

			byte[] chunkBytes = out.toByteArray();
			if (encryptor != null && encryptor.isChunkEncryptor())
			{
				// If encryptChunk returns null, the plain bytes are kept.
				byte[] encrypted = encryptor.encryptChunk(chunkBytes, 0, chunkBytes.length, true);
				if (encrypted != null)
					chunkBytes = encrypted;
			}

			// Empty output adds no block, so the chunk keeps its previous blocks and size.
			if (chunkBytes.length > 0)
				chunk.addBlock(chunkBytes, 0, chunkBytes.length);
		}
		catch (Exception e)
		{
			// Exceptions are logged and swallowed. Counters already raised stay raised, and no
			// block is added.
			WMSLoggerFactory.getLogger(CLASS).error("LiveStreamPacketizerCupertinoChunker.fillChunk: " + e.toString());
		}
	}
}
