/*
 * Turns a live stream's incoming audio, video and data packets into chunks handed to an
 * ILiveStreamPacketizerChunkWriter. Packets enter through handlePacket and may first be reordered
 * by a LiveReceiverPacketSorter. They are then filtered: codecs the writer rejects, video before
 * the first key frame, and timecodes that go backwards are all dropped. Each surviving packet gets
 * a 90 kHz PTS and is wrapped in a LiveStreamPacketizerPacketHolder. handleHolder passes each
 * holder to handleHolderInternal, which decides where chunk boundaries fall; holders that belong
 * to the next chunk, or that arrive before the codecs are locked, are parked in savedHolders and
 * replayed once a boundary is reached. The chunk writer must be set before the first packet,
 * because codec checks, stream mode and all chunk output go through it.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveStreamPacketizerPacketHandler
{
	/**
	 * Result of handleHolderInternal. keepHolder means the holder was not written and must be
	 * saved for a later pass. flushSavedHolders means a chunk boundary or the codec lock was
	 * reached, so saved holders must be replayed.
	 */
	class HandlerHolderResult
	{
		boolean keepHolder = false;
		boolean flushSavedHolders = false;
	}
	
	static protected final Class<LiveStreamPacketizerPacketHandler> CLASS = LiveStreamPacketizerPacketHandler.class;
	static protected final String CLASSNAME = "";

	/**
	 * Passed to the writer at each chunk start. Switched to STREAMMODE_AUDIO once codecs lock with
	 * no video codec, or with a writer that does not packetize video; after that, video holders
	 * are rejected as invalid.
	 */
	static public final int STREAMMODE_AUDIOVIDEO = 1;
	static public final int STREAMMODE_AUDIO = 2;

	/**
	 * When true, the next key frame (or, with no valid video codec, the next holder) is treated as
	 * a codec change that forces a chunk break, and the flag is cleared.
	 */
	protected boolean didStreamReset = false;
	/**
	 * True from construction and after every reset until a video key frame arrives; until then
	 * non-key video is dropped.
	 */
	protected boolean waitForKeyFrame = true;
	/**
	 * Last accepted timecode per track, -1 meaning none yet. A packet whose timecode is smaller
	 * than its track's value is dropped; an equal timecode is accepted.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastDataTimecode = -1;
	/**
	 * Parsed from the latest AAC config packet. Its sample rate and sample count drive the PTS of
	 * later non-config AAC packets; it is null when the last config failed to decode, which turns
	 * that calculation off.
	 */
	protected AACFrame aacFrame = null;
	/**
	 * Running sample position (counted in samples at the stored rate) and that rate, kept
	 * separately for AAC and MP3. They let PTS advance by whole frames instead of by rounded
	 * millisecond timecodes.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	protected int lastMP3SampleRate = -1;
	protected long lastMP3Timecode = -1;

	/**
	 * Group holder being filled while audioGroupCount is above 1; null between groups.
	 */
	protected LiveStreamPacketizerPacketHolder audioGroupPacket = null;

	/**
	 * Codec ids reported by the publishing stream, -1 until known. They are only read from the
	 * stream while codecs are not locked.
	 */
	protected int videoCodec = -1;
	protected int audioCodec = -1;

	/**
	 * The codec lock ends the startup phase in handleHolderInternal. codecLockStartTimecode holds
	 * the first holder's timecode and is used to time out the wait for codecs.
	 */
	protected boolean codecIsLocked = false;
	protected long codecLockStartTimecode = -1;
	protected int streamMode = STREAMMODE_AUDIOVIDEO;
	/**
	 * Holders not yet written, in arrival order: those held during codec detection and those that
	 * belong after a chunk boundary. handleHolder replays them.
	 */
	protected List<LiveStreamPacketizerPacketHolder> savedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();

	protected int audioGroupCount = 0;

	/**
	 * Span of holder timecode, measured from the first holder, after which codecs lock even if one
	 * of them is still unknown.
	 */
	protected int waitForCodecTime = 9000;

	/**
	 * Target chunk length in holder timecode units. With the tolerance, an audio/video chunk ends
	 * at the first key frame at or after the first key's PTS plus target minus tolerance, e.g.
	 * 10000 - 500 = 9500.
	 */
	protected int chunkDurationTarget = 10000;
	protected int chunkDurationTolerance = 500;
	/**
	 * Once more holders than this are saved, the codec lock or a pending chunk end is forced,
	 * which bounds how much is held.
	 */
	protected int maxSaveHolderSize = 500;
	/**
	 * A key frame that brings the chunk's key count above this ends the chunk.
	 */
	protected int maxChunkKeyCount = 50;

	/**
	 * When true, video chunk-break decisions add the composition time offset read from the packet
	 * to the timecode.
	 */
	protected boolean chunkBreakOnPTS = true;
	/**
	 * Sort window passed to packetSorter; zero or less bypasses sorting entirely.
	 */
	protected int packetSortTime = 0;
	protected boolean debugAACTimecodes = false;
	protected boolean debugMP3Timecodes = false;
	/**
	 * Buffer and header object reused for every MP3 packet's PTS calculation; they are created on
	 * the first MP3 packet.
	 */
	protected byte[] mp3HeaderBuf = null;
	protected MP3HeaderData mp3HeaderData = null;

	protected boolean enableDataEvents = true;

	/**
	 * Codec info for the current chunk, each sent to the writer at most once per chunk. A key
	 * frame carrying video codec info that differs from chunkCodecInfoVideo ends the chunk.
	 */
	protected MediaCodecInfoAudio chunkCodecInfoAudio = null;
	protected boolean chunkCodecInfoAudioSent = false;

	protected MediaCodecInfoVideo chunkCodecInfoVideo = null;
	protected boolean chunkCodecInfoVideoSent = false;

	/**
	 * Per-chunk state. All of it returns to -1, false or zero when a pending end or clear is
	 * applied at the start of the next valid holder.
	 */
	protected long chunkLastAudioTimecode = -1;
	protected long chunkHitEndKeyTimecode = -1;
	protected boolean chunkHitEndKey = false;

	protected long chunkStartTimecode = -1;
	protected long chunkStartTimecodePTS = -1;

	/**
	 * PTS of the chunk's first key frame, and the PTS at or after which a key frame may end the
	 * chunk.
	 */
	protected long chunkStartKeyTimecode = -1;
	protected long chunkStopKeyTimecode = -1;
	protected long chunkKeyCount = 0;

	/**
	 * Summed gaps between audio stop timecodes in the chunk, and the count of audio holders since
	 * the last video holder. Together they end a chunk when video stops arriving.
	 */
	protected long chunkAudioDuration = 0;
	protected long chunkAudioInARowCount = 0;

	/**
	 * isChunkOpen is true between startChunk and the holder that ends the chunk. sendEndChunk
	 * defers the writer's endChunk to the next valid holder so that call can carry that holder's
	 * timecode. clearEndChunk resets chunk state even when no chunk was open.
	 */
	protected boolean isChunkOpen = false;
	protected boolean sendEndChunk = false;
	protected boolean clearEndChunk = false;

	protected ILiveStreamPacketizerChunkWriter chunkWriter = null;

	/**
	 * Config packet seen before the first key frame, with the latest one winning. It is replayed
	 * as its own holder just ahead of that key frame so the chunk starts with the decoder
	 * configuration.
	 */
	protected AMFPacket saveVideoCodecConfig = null;

	/**
	 * Counts of consecutive dropped backwards timecodes per track; either count above 10 resets
	 * the stream. The warning flags limit logging to one warning per track between resets.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;

	/**
	 * Latest codec info taken from config packets, or from MP3 and AC-3 frame headers, and
	 * attached to every holder of that type.
	 */
	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;

	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * Stream from the latest start or reset, used by getContextStr when it is called without a
	 * stream.
	 */
	protected IMediaStream lastStream = null;

	public LiveStreamPacketizerPacketHandler()
	{
	}

	public void startStream(IMediaStream stream)
	{
		lastStream = stream;
		doStreamReset();
		WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(63 * 13, "") + getContextStr(stream) + "");
	}

	public void resetStream(IMediaStream stream)
	{
		lastStream = stream;
		doStreamReset();
	}

	/**
	 * Clears per-track timecode tracking and the backwards counters, waits again for a key frame,
	 * and replaces the sorter so packets it still held are no longer reached. Chunk state, saved
	 * holders, the codec lock, the AAC/MP3 sample positions and lastDataTimecode are left as they
	 * are, so the open chunk continues.
	 */
	protected void doStreamReset()
	{
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitForKeyFrame = true;
		
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Builds the log prefix from the application, instance and stream names. It falls back to
	 * lastStream, and to a fixed string when neither stream is set.
	 */
	protected String getContextStr(IMediaStream stream)
	{
		if (stream == null)
			stream = lastStream;
		if (stream != null)
			return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName()+ "" + stream.getName();
		return Base64.subSequence(981 / 168, "");
	}

	/**
	 * Entry point for each packet. With sorting on, the packet is stamped with wall-clock time and
	 * added to the sorter; whatever the sorter releases for that time and window is then handled
	 * in the order returned. A packet may therefore be handled on a later call.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			long nowTs = System.currentTimeMillis();
			packetSorter.addPacket(packet, nowTs);

			List<AMFPacket> packets = packetSorter.getPackets(nowTs, packetSortTime);
			if (packets.size() > 0)
			{
				for(AMFPacket sortedPacket:packets)
				{
					handlePacketSorted(stream, sortedPacket);
				}
			}
		}
	}

	/**
	 * Link between the sorter and the per-packet logic; it always passes fromSavedPacket as false.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		handlePacket(stream, packet, false);
	}

	/**
	 * Filters one packet and turns it into holders. Video needs a valid codec and waits for a key
	 * frame. Audio extracts codec info and a sample-accurate PTS. Data passes through with a
	 * timecode-based PTS, and every other type is dropped. Exceptions are logged and swallowed.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean fromSavedPacket)
	{
		// skipped packets still fall through to the out-of-order check below
		processPacket:
		try
		{
			// PTS is in 90 kHz units. Where no sample-based value is derived, it is tc * 90, e.g.
			// 1000 ms becomes 90000.
			long pts = 0;
			long tc = packet.getAbsTimecode();
			int type = packet.getType();
			int packetSize = packet.getSize();
			if (packetSize <= 0)
				break processPacket;

			boolean sendPacket = true;
			boolean isKeyFrame = false;
			boolean isConfig = false;
			int videoCodecId = -1;
			int audioCodecId = -1;

			// Codec ids are taken from the publisher only until they become known. Each one is
			// logged together with whether the writer accepts it.
			if (!codecIsLocked)
			{
				if (videoCodec == -1)
				{
					int liveVideoCodecId = stream.getPublishVideoCodecId();
					if (liveVideoCodecId != -1)
					{
						videoCodec = liveVideoCodecId;
						WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(29 * 5, "") + getContextStr(stream) + JSON.lastIndexOf("", 18 - 19) + FLVUtils.videoCodecToString(liveVideoCodecId)+Base64.subSequence(34 + 91, "")+isValidVideoCodec(liveVideoCodecId));
					}
				}
				if (audioCodec == -1)
				{
					int liveAudioCodecId = stream.getPublishAudioCodecId();
					if (liveAudioCodecId != -1)
					{
						audioCodec = liveAudioCodecId;
						WMSLoggerFactory.getLogger(CLASS).info(JSON.lastIndexOf("", 34 - 56) + getContextStr(stream) + JSON.lastIndexOf("", 14 - 1) + FLVUtils.audioCodecToString(liveAudioCodecId)+JSON.lastIndexOf("", -20 - 49)+isValidAudioCodec(liveAudioCodecId));
					}
				}
			}

			if (type == 9)
			{
				isConfig = FLVUtils.isVideoCodecConfig(packet);
				isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
				videoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());
				if (!isValidVideoCodec(videoCodecId))
					break processPacket;

				// Both video parsers start at offset 5, past the FLV video tag header (flags byte,
				// packet type byte, three composition time bytes). For AVCC the codec info is only
				// replaced when decoding succeeds, so a short or undecodable config keeps the
				// previous info.
				if (isConfig)
				{
					switch (videoCodecId)
					{
						case 7:
							H264CodecConfigInfo avccInfo = null;
							if (packet.getSize() > 5)
								avccInfo = H264Utils.decodeAVCC(packet.getData(), 5);
							if (avccInfo != null)
							{
								byte[] avccData = new byte[packet.getSize() - 5];
								System.arraycopy(packet.getData(), 5, avccData, 0, avccData.length);
								codecInfoVideo = new MediaCodecInfoVideo();
								codecInfoVideo.setCodecId(7);
								codecInfoVideo.setVideoLevel(avccInfo.levelIDC);
								codecInfoVideo.setVideoProfile(avccInfo.profileIDC);
								codecInfoVideo.setVideoWidth(avccInfo.width);
								codecInfoVideo.setVideoHeight(avccInfo.height);
								codecInfoVideo.setDisplayWidth(avccInfo.displayWidth);
								codecInfoVideo.setDisplayHeight(avccInfo.displayHeight);
								codecInfoVideo.setFrameRate(avccInfo.frameRate);
								codecInfoVideo.setCodecConfig(avccData);
							}
							break;
						case 8:
							codecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(packet.getData(), 5, packet.getData().length - 5);
							break;
					}
				}

				// Until the first key frame, non-key video is not sent. A config arriving in that
				// time is held in saveVideoCodecConfig instead.
				if (waitForKeyFrame)
				{
					if (isKeyFrame)
						waitForKeyFrame = false;
					else
					{
						sendPacket = false;
						if (isConfig)
						{
							saveVideoCodecConfig = packet;
						}
					}
				}
			}
			else if (type == 8)
			{
				isConfig = FLVUtils.isAudioCodecConfig(packet);
				audioCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());
				if (!isValidAudioCodec(audioCodecId))
					break processPacket;

				// Audio config payload starts at offset 2, after the flags byte and the packet
				// type byte. For AAC, aacFrame is cleared first, so a config shorter than 4 bytes
				// or one that fails to decode also stops AAC sample counting.
				if (isConfig)
				{
					switch (audioCodecId)
					{
						case 10:
							aacFrame = null;
							if (packet.getSize() >= 4)
								aacFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
							if (aacFrame != null)
							{
								byte[] aacData = new byte[packet.getSize() - 2];
								System.arraycopy(packet.getData(), 2, aacData, 0, aacData.length);
								codecInfoAudio = new MediaCodecInfoAudio();
								codecInfoAudio.setCodecId(10);
								codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
								codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
								codecInfoAudio.setAudioChannels(aacFrame.getChannels());
								codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
								codecInfoAudio.setCodecConfig(aacData);
							}
							break;
						case 9:
							codecInfoAudio = WebMUtils.webmTrackToAudioCodecConfig(packet.getData(), 2, packet.getData().length - 2);
							break;
					}
				}
				
				// MP3 and AC-3 have no config packet, so codec info is built once from the first
				// frame header that parses, and only while codecInfoAudio is still null. The 4
				// header bytes are read right after the flags byte.
				if (audioCodecId == 2)
				{
					if (codecInfoAudio == null && packet.getSize() >= 5)
					{
						// MP3 minimum header size is 4 bytes
						byte[] hdrBuf = new byte[4];	
						MP3HeaderData mp3HeaderData = new MP3HeaderData();
						System.arraycopy(packet.getData(), 1, hdrBuf, 0, hdrBuf.length);
						byte mp3SyncWord = (byte) 0x00;
						int mp3Header = MP3BufferedDecoder.syncHeader(mp3SyncWord,hdrBuf,mp3HeaderData);
						if (mp3Header != 0)
						{
							MP3BufferedDecoder.decodeHeader(mp3Header,0,mp3HeaderData);
							// Header mode 3 gives one channel; every other mode gives two.
							int channels = 2;
							switch(mp3HeaderData.h_mode)
							{
								case 0:
									channels = 2;
									break;
								case 1:
									channels = 2;
									break;
								case 2:
									channels = 2;
									break;
								case 3:
									channels = 1;
									break;
							}

							codecInfoAudio = new MediaCodecInfoAudio();
							codecInfoAudio.setCodecId(2);
							codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
							codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
							codecInfoAudio.setAudioChannels(channels);
							codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
						}
					}
				}
				else if (audioCodecId == 1)
				{
					if (codecInfoAudio == null && packet.getSize() >= 9)
					{
						AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(packet.getData(), 1, packet.getSize() - 1);
						if (ac3Frame != null)
						{
							codecInfoAudio = new MediaCodecInfoAudio();
							codecInfoAudio.setCodecId(1);
							codecInfoAudio.setAudioObjectType(0);
							codecInfoAudio.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
							codecInfoAudio.setAudioChannels(ac3Frame.getChannels());
							codecInfoAudio.setAudioSampleFrequency(ac3Frame.getSampleRate());
							codecInfoAudio.setCodecConfig(AC3Utils.getCodecConfig(ac3Frame));
						}
					}
				}
			}
			else if (type != 18)
				sendPacket = false;

			if (sendPacket)
			{
				if (type == 9)
				{	
					// An accepted video packet becomes the new baseline and zeroes the video
					// backwards count.
					if (lastVideoTimecode < 0 || tc >= lastVideoTimecode)
					{
						lastVideoTimecode = tc;
						lastAdjVideoTimecodeBackwardsCount = 0;
						
						if (sendPacket)
						{
							// The held config is sent first, with the key frame's timecode and PTS
							// and the config flag set, so it lands in the same chunk ahead of the
							// key frame.
							if (saveVideoCodecConfig != null)
							{
								LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(saveVideoCodecConfig, 9, videoCodecId, true, tc, tc * 90);
								saveVideoCodecConfig = null;
								handleHolder(stream, holder);
							}

							// The PTS here excludes the composition offset; handleHolderInternal
							// adds that offset only for its chunk-break decisions.
							LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, 9, videoCodecId, isConfig, tc, tc * 90);
							holder.setKey(isKeyFrame);
							holder.setCodecInfo(codecInfoVideo);
							handleHolder(stream, holder);
						}
					}
					else
					{
						// Backwards video is dropped and counted. It is logged once until the next
						// reset.
						if (lastAdjVideoTimecodeWarning)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.lastIndexOf("", -16 - 42) + getContextStr(stream)+JSON.lastIndexOf("", 7 - -15) + tc + "" + lastVideoTimecode);
							lastAdjVideoTimecodeWarning = false;
						}
						lastAdjVideoTimecodeBackwardsCount++;
					}
				}
				else if (type == 8)
				{
					if (lastAudioTimecode < 0 || tc >= lastAudioTimecode)
					{
						lastAudioTimecode = tc;
						lastAdjAudioTimecodeBackwardsCount = 0;
						
						pts = tc * 90;

						// MP3 PTS by sample counting. At 44100 Hz with 1152 samples per frame, tc
						// 0 anchors the position at 0. The next packet at tc 26 predicts 1152
						// samples, which rounds to 26 ms, so the diff is 0. Its PTS becomes
						// round(1152 * 90000 / 44100) = 2351 rather than 26 * 90 = 2340. A first
						// packet or a rate change re-anchors from tc. A drift above 1 ms also
						// re-anchors, and that packet keeps tc * 90.
						if (packetSize >= 5 && audioCodecId == 2)
						{
							// MP3 minimum header size is 4 bytes
							if (mp3HeaderBuf == null)
							{
								mp3HeaderBuf = new byte[4];	
								mp3HeaderData = new MP3HeaderData();
							}
							
							System.arraycopy(packet.getData(), 1, mp3HeaderBuf, 0, mp3HeaderBuf.length);
							byte mp3SyncWord = (byte) 0x00;
							int mp3Header = MP3BufferedDecoder.syncHeader(mp3SyncWord,mp3HeaderBuf,mp3HeaderData);
							if (mp3Header != 0)
							{
								MP3BufferedDecoder.decodeHeader(mp3Header,0,mp3HeaderData);
								int samples = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
								int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
								if (lastMP3SampleRate == -1 || lastMP3SampleRate != sampleRate)
								{
									lastMP3SampleRate = sampleRate;
									lastMP3Timecode = Math.round(tc * lastMP3SampleRate / 1000.0);
								}
								else
								{
									long approxMP3CalcTimecode = lastMP3Timecode + samples;
									long approxMP3Timecode = Math.round(approxMP3CalcTimecode * 1000.0 / lastMP3SampleRate);
									int diff = (int) Math.abs(approxMP3Timecode - tc);
									if (debugMP3Timecodes)
										System.out.println(Base64.subSequence(7 * 51, "") + diff + JSON.lastIndexOf("", 18 - -28) + approxMP3Timecode + "" + tc + "" + lastMP3SampleRate);
									if (diff > 1)
									{
										lastMP3Timecode = Math.round(tc * lastMP3SampleRate / 1000.0);
										if (debugMP3Timecodes)
											System.out.println(JSON.lastIndexOf("", 59 * 31) + lastMP3Timecode);
									}
									else
									{
										pts = Math.round((double) (approxMP3CalcTimecode * 90000) / (double) lastMP3SampleRate);
										lastMP3Timecode = approxMP3CalcTimecode;
									}
								}
							}
						}
						else if (!isConfig && audioCodecId == 10 && aacFrame != null)
						{
							if (lastAACSampleRate == -1 || lastAACSampleRate != aacFrame.getSampleRate())
							{
								lastAACSampleRate = aacFrame.getSampleRate();
								lastAACTimecode = Math.round(tc * lastAACSampleRate / 1000.0);
							}
							else
							{
								long approxAACCalcTimecode = lastAACTimecode + aacFrame.getSampleCount();
								long approxAACTimecode = Math.round(approxAACCalcTimecode * 1000.0 / lastAACSampleRate);
								int diff = (int) Math.abs(approxAACTimecode - tc);
								if (debugAACTimecodes)
									System.out.println(Base64.subSequence(13 * 63, "") + diff + Base64.subSequence(45 - -7, "") + approxAACTimecode + "" + tc + "" + lastAACSampleRate);
								if (diff > 1)
								{
									lastAACTimecode = Math.round(tc * lastAACSampleRate / 1000.0);
									if (debugAACTimecodes)
										System.out.println(JSON.lastIndexOf("", -3 - -47) + lastAACTimecode);
								}
								else
								{
									pts = Math.round((double) (approxAACCalcTimecode * 90000) / (double) lastAACSampleRate);
									lastAACTimecode = approxAACCalcTimecode;
								}
							}
						}
						
						if (sendPacket)
						{
							LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, 8, audioCodecId, isConfig, tc, pts);
							holder.setCodecInfo(codecInfoAudio);
							// With grouping, audio holders collect into one holder with no packet
							// of its own. It takes the first member's timecode and PTS and is
							// handled once audioGroupCount members are in; a partial group waits
							// for more audio.
							if (audioGroupCount > 1)
							{
								if (audioGroupPacket == null)
								{
									audioGroupPacket = new LiveStreamPacketizerPacketHolder(null, 8, audioCodecId, false, tc, pts);
									audioGroupPacket.setCodecInfo(codecInfoAudio);
								}
								audioGroupPacket.addHolder(holder);

								if (audioGroupPacket.getPacketCount() >= audioGroupCount)
								{
									handleHolder(stream, audioGroupPacket);
									audioGroupPacket = null;
								}
							}
							else
							{
								handleHolder(stream, holder);
							}
						}
					}
					else
					{
						if (lastAdjAudioTimecodeWarning)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.lastIndexOf("", 238 / 36) + getContextStr(stream)+JSON.lastIndexOf("", 32 + 86) + tc + "" + lastAudioTimecode);
							lastAdjAudioTimecodeWarning = false;
						}
						lastAdjAudioTimecodeBackwardsCount++;
					}
				}
				else if (type == 18)
				{
					// Data follows the same non-decreasing rule, but backwards data is dropped
					// silently and does not count toward a reset.
					if (lastDataTimecode < 0 || tc >= lastDataTimecode)
					{
						lastDataTimecode = tc;
						if (sendPacket)
						{
							LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, 18, -1, isConfig, tc, tc * 90);
							holder.setKey(isKeyFrame);
							handleHolder(stream, holder);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(5 - 61, "") + e.toString());
			e.printStackTrace();
		}

		// More than 10 consecutive backwards packets on one track triggers a reset. For example,
		// if the source jumps back by several seconds, the eleventh drop resets the stream. The
		// next packet then becomes the new baseline, and video waits again for a key frame.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(JSON.lastIndexOf("", 537 / 124) + getContextStr(stream)+JSON.lastIndexOf("", 29 + 71)+lastAdjAudioTimecodeBackwardsCount+""+lastAdjVideoTimecodeBackwardsCount+Base64.subSequence(15 * 19, ""));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
	}


	/**
	 * New holders are evaluated against the current saved count and appended to savedHolders when
	 * kept. On a flush, a snapshot of savedHolders (including this holder if it was kept) is
	 * replayed oldest first, with a saved count of 0.
	 */
	public void handleHolder(IMediaStream stream, LiveStreamPacketizerPacketHolder holder)
	{
		try
		{
			HandlerHolderResult handlerHolderResult = handleHolderInternal(holder, false, savedHolders.size());
			if (handlerHolderResult.keepHolder)
			{
				savedHolders.add(holder);
			}
			if (handlerHolderResult.flushSavedHolders)
			{
				List<LiveStreamPacketizerPacketHolder> tempHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
				tempHolders.addAll(savedHolders);
				savedHolders.clear();

				List<LiveStreamPacketizerPacketHolder> keepHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();

				int loopCount = 0;
				int sanityCount = tempHolders.size()*10;
				
				while (tempHolders.size() > 0)
				{
					// Replayed holders that are kept again collect in keepHolders. A further flush
					// during replay means another boundary was found; the kept holders are then
					// put back at the front so they are reprocessed against the fresh chunk state.
					// Restarts are capped at sanityCount, ten times the snapshot size.
					holder = tempHolders.remove(0);
					handlerHolderResult = handleHolderInternal(holder, true, 0);
					if (handlerHolderResult.keepHolder)
					{
						keepHolders.add(holder);
					}
					if (handlerHolderResult.flushSavedHolders)
					{
						if (tempHolders.size() > 0)
						{
							tempHolders.addAll(0, keepHolders);
							keepHolders.clear();
							loopCount++;
							
							if (loopCount > sanityCount)
							{
								// we don't have the data to re-process this holder so drop it
								keepHolders.clear();
								
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.lastIndexOf("", 1278 / 251) + getContextStr(stream)+Base64.subSequence(19 - -58, "") + holder.getType() + JSON.lastIndexOf("", 17 * 11) + holder.getCodec() + Base64.subSequence(52 - 27, "") + holder.getTimecode());
								String dbg = "";
								dbg += Base64.subSequence(125 - 81, "") + chunkLastAudioTimecode;
								dbg += JSON.lastIndexOf("", 45 * 11) + chunkHitEndKeyTimecode;
								dbg += Base64.subSequence(672 / 145, "") + chunkStartTimecode;
									
								dbg += Base64.subSequence(-6 - -9, "") + chunkStartTimecodePTS;

								dbg += JSON.lastIndexOf("", 24 + 5) + chunkStartKeyTimecode;
								dbg += JSON.lastIndexOf("", 5 - -23) + chunkStopKeyTimecode;
								dbg += Base64.subSequence(29 - 59, "") + chunkHitEndKey;

								dbg += Base64.subSequence(-27 - 45, "") + chunkCodecInfoAudio;
								dbg += Base64.subSequence(7 * 15, "") + chunkCodecInfoAudioSent;

								dbg += JSON.lastIndexOf("", 45 * 31) + chunkCodecInfoVideo;
								dbg += Base64.subSequence(33 * 41, "") + chunkCodecInfoVideoSent;

								dbg += JSON.lastIndexOf("", 19 * 9) + chunkKeyCount;
								dbg += Base64.subSequence(12 + 22, "") + chunkAudioInARowCount;
								dbg += Base64.subSequence(-54 - 20, "") + chunkAudioDuration;
								
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.lastIndexOf("", 667 / 155)+getContextStr(stream)+JSON.lastIndexOf("", -27 - -60)+dbg);
								break;
							}
						}
						else
							break;
					}
				}

				// Holders still kept after replay become savedHolders again, in order, to be
				// written after the next boundary.
				savedHolders.addAll(keepHolders);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(21 * 59, "") + getContextStr(stream)+JSON.lastIndexOf("", 66 + 72)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Decides, for one holder, whether to write it now, hold it, and whether the chunk ends.
	 * Writing goes through the chunk writer; the returned flags tell handleHolder what to save and
	 * when to replay.
	 */
	public HandlerHolderResult handleHolderInternal(LiveStreamPacketizerPacketHolder holder, boolean fromSaved, int saveHolderCount)
	{
		HandlerHolderResult hhr = new HandlerHolderResult();
		long holderTimecode = holder.getTimecode();
		// holderTimecodePTS starts from the millisecond timecode, not from the holder's 90 kHz
		// PTS, so every chunk threshold here is in timecode units.
		long holderTimecodePTS = holder.getTimecode();
		int holderType = holder.getType();

		long holderPTSDelta = 0;
		if (holderType == 9 && holder.getPacket() != null)
			holderPTSDelta = FLVUtils.getVideoTimecodeOffset(holder.getPacket());

		if (chunkBreakOnPTS)
			holderTimecodePTS += holderPTSDelta;

		// The stop timecode (timecode plus duration) feeds the audio duration sum and the chunk
		// length when there is no video.
		long holderTimecodeStop = holderTimecode + holder.getDuration();
		int holderPK = holder.getCodec();

		MediaCodecInfoVideo codecInfoVideo = null;
		
		// Codec lock phase: every holder is kept. Codecs lock when both are known, when more than
		// maxSaveHolderSize are saved, or when the timecode passes the first holder's by more than
		// waitForCodecTime (e.g. first at 1000 gives lock after 10000). The locking holder also
		// requests a flush, so all saved holders replay through the normal path below.
		if (!codecIsLocked)
		{
			boolean isCodecLocked = false;
			if (codecLockStartTimecode == -1)
				codecLockStartTimecode = holderTimecode;
			if (videoCodec != -1 && audioCodec != -1)
				isCodecLocked = true;
			else if (saveHolderCount > maxSaveHolderSize)
				isCodecLocked = true;
			else if (holderTimecode - codecLockStartTimecode > waitForCodecTime)
				isCodecLocked = true;

			if (isCodecLocked)
			{
				codecIsLocked = true;
				hhr.keepHolder = true;
				hhr.flushSavedHolders = true;
			}
			else
			{
				hhr.keepHolder = true;
			}
			
			if (hhr.keepHolder)
			{
				if (codecIsLocked && (videoCodec == -1 || chunkWriter.isPacketizeVideo() == false))
					streamMode = STREAMMODE_AUDIO;
				
				return hhr;
			}
		}

		// packets that are neither audio nor video (data) are always valid
		boolean isValidPacket = true;
		if (holderType == 8)
			isValidPacket = isValidAudioCodec(holderPK);
		else if (holderType == 9)
		{
			isValidPacket = isValidVideoCodec(holderPK);
			if (isValidPacket && streamMode == STREAMMODE_AUDIO)
				isValidPacket = false;
		}

		if (isValidPacket)
		{
			// A boundary set by the previous holder is applied here, so the writer's endChunk
			// receives the timecode of the first valid holder after the boundary. All per-chunk
			// state is reset before this holder is placed.
			if (sendEndChunk || clearEndChunk)
			{
				if (sendEndChunk)
				{
					endChunk(holderTimecode);
				}

				chunkLastAudioTimecode = -1;
				chunkHitEndKeyTimecode = -1;

				chunkStartTimecode = -1;
				chunkStartTimecodePTS = -1;

				chunkStartKeyTimecode = -1;
				chunkStopKeyTimecode = -1;
				chunkHitEndKey = false;

				chunkCodecInfoAudio = null;
				chunkCodecInfoAudioSent = false;

				chunkCodecInfoVideo = null;
				chunkCodecInfoVideoSent = false;

				chunkKeyCount = 0;
				chunkAudioInARowCount = 0;
				chunkAudioDuration = 0;

				sendEndChunk = false;
				clearEndChunk = false;
			}
			
			// The first valid holder after a reset fixes the chunk start, both in timecode and in
			// the timecode used for breaks.
			if (chunkStartTimecode == -1)
			{		
				chunkStartTimecode = holderTimecode;
				chunkStartTimecodePTS = holderTimecodePTS;
			}

			boolean endChunk = false;
			// Audio and video: video key frames set the boundary, and audio decides when the chunk
			// may actually close.
			if (isValidVideoCodec(videoCodec) && isValidAudioCodec(audioCodec))
			{
				boolean forceStop = false;

				if (holderType == 9)
				{
					chunkAudioInARowCount = 0;
					// Once the end key is hit, every following video holder is kept for the next
					// chunk, and another key frame forces the chunk to close.
					if (chunkHitEndKey)
					{
						hhr.keepHolder = true;
						forceStop = holder.isKey();
					}
					else if (holder.isKey())
					{
						// A key frame ends the chunk when the codec info changed, a reset is
						// flagged, the key count exceeds maxChunkKeyCount, its PTS is below the
						// chunk start, or its PTS reached the stop target. Example: first key at
						// 2000 gives a stop at 2000 + 9500 = 11500, so a key at 11600 marks the
						// end and is kept.
						boolean codecIsDirty = false;

						codecInfoVideo = (MediaCodecInfoVideo) holder.getCodecInfo();
						if (codecInfoVideo != null)
						{
							if (chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(codecInfoVideo))
							{
								codecIsDirty = true;
							}

							if (chunkCodecInfoVideo == null)
								chunkCodecInfoVideo = codecInfoVideo;
						}

						if (didStreamReset)
						{
							codecIsDirty = true;
							didStreamReset = false;
						}
						
						chunkKeyCount++;

						if (chunkStartKeyTimecode < 0)
						{
							chunkStartKeyTimecode = holderTimecodePTS;
							chunkStopKeyTimecode = holderTimecodePTS + (chunkDurationTarget - chunkDurationTolerance);
						}

						if (codecIsDirty || chunkKeyCount > maxChunkKeyCount || holderTimecodePTS < chunkStartTimecodePTS || holderTimecodePTS >= chunkStopKeyTimecode)
						{
							chunkHitEndKeyTimecode = holderTimecode;
							chunkHitEndKey = true;
							hhr.keepHolder = true;
						}
					}
				}
				else if (holderType == 8)
				{
					// Duration is the gap from the previous audio stop to this one, e.g. 1023 to
					// 1046 adds 23. The chunk's first audio adds 0, and a negative gap adds a
					// fixed 47.
					chunkAudioInARowCount++;

					long duration = 0;
					if (chunkLastAudioTimecode >= 0)
						duration = holderTimecodeStop - chunkLastAudioTimecode;
					if (duration < 0)
						duration = 47;
					chunkAudioDuration += duration;

					if (chunkCodecInfoAudio == null)
						chunkCodecInfoAudio = (MediaCodecInfoAudio) holder.getCodecInfo();

					chunkLastAudioTimecode = holderTimecodeStop;
				}

				// A chunk closes after 100 or more audio holders in a row covering the target
				// duration, or once the end key is hit and one of three things holds: audio has
				// reached the end key's timecode, another key frame arrived, or too many holders
				// are saved. Audio that closes the chunk is kept for the next one.
				if ((chunkAudioInARowCount >= 100 && chunkAudioDuration >= chunkDurationTarget) ||
					(chunkHitEndKey && 
							(saveHolderCount > maxSaveHolderSize ||
							 forceStop || 
							 chunkLastAudioTimecode >= chunkHitEndKeyTimecode)
					)
				   )
				{
					endChunk = true;
					if (holderType == 8)
					{
						hhr.keepHolder = true;
					}
				}
			}
			else if (isValidVideoCodec(videoCodec))
			{
				if (holder.isKey())
				{
					boolean codecIsDirty = false;
					codecInfoVideo = (MediaCodecInfoVideo) holder.getCodecInfo();
					if (codecInfoVideo != null)
					{
						if (chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(codecInfoVideo))
						{
							codecIsDirty = true;
						}

						if (chunkCodecInfoVideo == null)
							chunkCodecInfoVideo = codecInfoVideo;
					}

					if (didStreamReset)
					{
						codecIsDirty = true;
						didStreamReset = false;
					}
					
					chunkKeyCount++;

					if (chunkStartKeyTimecode < 0)
					{
						chunkStartKeyTimecode = holderTimecodePTS;
						chunkStopKeyTimecode = holderTimecodePTS + (chunkDurationTarget - chunkDurationTolerance);
					}

					if (codecIsDirty || chunkKeyCount > maxChunkKeyCount || holderTimecodePTS < chunkStartTimecodePTS || holderTimecodePTS >= chunkStopKeyTimecode)
					{
						chunkHitEndKeyTimecode = holderTimecode;
						chunkHitEndKey = true;
						endChunk = true;
						hhr.keepHolder = true;
					}
				}
			}
			else
			{
				// No valid video codec: this holder is written first and the chunk then ends if a
				// reset is flagged, too many holders are saved, the timecode went below the chunk
				// start, or the length reached the target. Example: start 0, target 10000, a
				// holder stopping at 10020.
				boolean codecIsDirty = false;
				if (didStreamReset)
				{
					codecIsDirty = true;
					didStreamReset = false;
				}

				if (codecIsDirty || saveHolderCount > maxSaveHolderSize)
				{
					endChunk = true;
				}
				else if (holderTimecodeStop >= chunkStartTimecode)
				{
					if (holderTimecodeStop - chunkStartTimecode >= chunkDurationTarget)
						endChunk = true;
				}
				else
				{
					endChunk = true;
				}
			}

			// Only holders that are not kept are written. The chunk is opened lazily at
			// chunkStartTimecode, and codec infos go to the writer once per chunk before its first
			// packet. The writer can still filter each type.
			if (!hhr.keepHolder)
			{
				if (!isChunkOpen)
				{
					startChunk(chunkStartTimecode);
					isChunkOpen = true;
				}

				if (holder.getType() == 8)
				{
					if (chunkCodecInfoAudio == null)
					{
						chunkCodecInfoAudio = (MediaCodecInfoAudio) holder.getCodecInfo();
					}
				}
				
				if (chunkCodecInfoAudio != null && !chunkCodecInfoAudioSent)
				{
					chunkWriter.setCodecInfoAudio(chunkCodecInfoAudio);
					chunkCodecInfoAudioSent = true;
				}

				if (chunkCodecInfoVideo != null && !chunkCodecInfoVideoSent)
				{
					chunkWriter.setCodecInfoVideo(chunkCodecInfoVideo);
					chunkCodecInfoVideoSent = true;
				}

				boolean addPacket = true;
				switch (holder.getType())
				{
					case 9:
						addPacket = chunkWriter.isPacketizeVideo();
						break;
					case 8:
						addPacket = chunkWriter.isPacketizeAudio();
						break;
					case 18:
						addPacket = chunkWriter.isPacketizeData();
						break;
				}

				if (addPacket)
				{
					addToChunk(holder);
				}
			}

			// The end itself is deferred to the next valid holder through sendEndChunk.
			// clearEndChunk resets state even if no chunk was open, and the flush replays the kept
			// holders into the new chunk.
			if (endChunk)
			{
				if (isChunkOpen)
				{
					sendEndChunk = true;
					isChunkOpen = false;
				}
				clearEndChunk = true;
				hhr.flushSavedHolders = true;
			}
		}

		return hhr;
	}

	/**
	 * Thin wrappers around the writer that subclasses can override.
	 */
	protected void startChunk(long tc)
	{
		chunkWriter.startChunk(streamMode, videoCodec, audioCodec, tc);
	}

	protected void endChunk(long tc)
	{
		chunkWriter.endChunk(tc);
	}

	protected void addToChunk(LiveStreamPacketizerPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Values of 0 or 1 send each audio holder on its own.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * Must be set before the first packet, because codec validation, the stream mode and all chunk
	 * output call the writer.
	 */
	public void setChunkWriter(ILiveStreamPacketizerChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Zero or less turns reordering off; only handlePacket reads this value.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * Read for every holder, so changing it mid-stream changes how later video key frames are
	 * measured against the chunk's stop target.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
	
	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	/**
	 * The writer alone decides which codecs are valid; packets with invalid codecs are dropped in
	 * handlePacket, and holders with them are rejected in handleHolderInternal.
	 */
	protected boolean isValidAudioCodec(int codec)
	{
		return chunkWriter.isValidAudioCodec(codec);
	}
	
	protected boolean isValidVideoCodec(int codec)
	{
		return chunkWriter.isValidVideoCodec(codec);
	}
	
}
