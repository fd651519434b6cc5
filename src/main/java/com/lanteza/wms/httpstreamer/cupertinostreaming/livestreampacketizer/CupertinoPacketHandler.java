/*
 * Turns a live stream's packets (type 9 video, 8 audio, 18 data) into timed holders and feeds them
 * to an ICupertinoChunkWriter, deciding where each chunk starts and ends. handlePacket can reorder
 * packets through a LiveReceiverPacketSorter. The three-argument handlePacket reads codec config,
 * drops video until a key frame, drops packets whose timecode goes backwards, derives 90 kHz audio
 * timecodes from running sample counts and groups audio holders. handleHolder passes each holder
 * to handleHolderInternal, which either writes it to the current chunk or queues it in
 * pendingHolders, and replays that queue whenever a flush is requested. All progress lives in
 * instance fields, so calls for one stream must arrive in order on one instance.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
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
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Holds the per-stream state for codec detection, timecode smoothing and chunk boundaries; the
 * chunker params below are set through the accessors at the end of the class.
 */
public class CupertinoPacketHandler
{
	private static final Class<CupertinoPacketHandler> selfClass = CupertinoPacketHandler.class;

	/**
	 * Result of one handleHolderInternal call: shouldAddHolder means the holder goes into the
	 * pending queue instead of being written now, and shouldFlush means the queue must be replayed
	 * through handleHolderInternal.
	 */
	class HandlerHolderResult
	{
		boolean shouldAddHolder = false;
		boolean shouldFlush = false;
	}
	
	/**
	 * Set by resetStream. The next video key frame, or the next holder in audio-only mode, clears
	 * it and forces a chunk break. It starts false, so the first chunk after startStream is not
	 * forced.
	 */
	private boolean firstHolderPending = false;
	/**
	 * While true, video packets are dropped until a key frame arrives; a codec config packet seen
	 * in that time is kept in pendingVideoConfigPacket.
	 */
	private boolean waitingForKeyFrame = true;

	/**
	 * Last accepted timecode per track, with -1 meaning none yet. A packet with a smaller timecode
	 * is dropped and counted for audio and video, and skipped silently for data.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	
	/**
	 * These flags only make the detected codec config be logged once per stream; they do not gate
	 * processing.
	 */
	private boolean videoConfigPending = true;
	private boolean audioConfigPending = true;

	/**
	 * AAC config decoded from the sequence header. Its sample rate and samples-per-frame drive the
	 * running aacSampleCount, from which 90 kHz audio timecodes are derived.
	 */
	private AACFrame aacConfigFrame = null;
	private int aacSampleRate = -1;
	private long aacSampleCount = -1;

	private int mp3SampleRate = -1;
	private long mp3SampleCount = -1;

	private int ac3SampleRate = -1;
	private long ac3SampleCount = -1;
	
	/**
	 * Collects audio holders until audioGroupCount of them are present, then the group is passed
	 * to handleHolder as a single holder.
	 */
	private CupertinoPacketHolder audioGroupHolder = null;

	private int videoCodecId = -1; // codecs reported by the publisher
	private int audioCodecId = -1;
	
	private int detectedVideoCodec = -1; // codecs seen in packets
	private int detectedAudioCodec = -1;
	
	/**
	 * False while waiting for both publish codec ids and, for AVC and AAC, their config. During
	 * that time every audio and video holder is queued.
	 */
	private boolean codecsResolved = false;

	/**
	 * Timecode of the first audio or video holder seen while codecs were unresolved;
	 * waitForCodecTime is measured from it.
	 */
	private long firstHolderTimecode = -1;

	// chunk output params
	private int chunkType = 1; // 1: MPEG-TS, 2: MP3 only, 3: AAC only, 4: AC3 only

	/**
	 * Holders held back while codecs are unresolved or a chunk break is pending; handleHolder
	 * replays them on a flush.
	 */
	private List<CupertinoPacketHolder> pendingHolders = new ArrayList<CupertinoPacketHolder>();

	// chunker params
	private int audioGroupCount = 3;
	/**
	 * Milliseconds of stream time to wait for codec resolution before going ahead with whatever
	 * codec ids are known.
	 */
	private int waitForCodecTime = 9000;
	/**
	 * Chunk length in ms: video chunks break on key frames at multiples of this value, and
	 * audio-only chunks break once they span this much.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	/**
	 * Queue size limit: going over it ends the codec wait, or forces a pending or audio-only chunk
	 * break.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * A video chunk breaks at the next key frame once it has counted more than this many key
	 * frames.
	 */
	private int maxChunkKeyCount = 50;
	/**
	 * When true, video break decisions use the timecode plus the packet's composition offset
	 * rather than the plain timecode.
	 */
	private boolean chunkBreakOnPTS = true;
	
	/**
	 * Sort window in ms; 0 or less sends packets straight through without the sorter.
	 */
	private int packetSortTime = 0;
	
	/**
	 * When set, each smoothing step prints its drift and resync values to standard output.
	 */
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	private boolean debugAC3Timecodes = false;

	/**
	 * Reusable buffers for parsing the 4-byte MP3 frame header of each packet; allocated on first
	 * use.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;

	private boolean enableDataEvents = true;

	// chunk params
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	/**
	 * Whether this chunk's audio or video codec info has already been passed to the writer;
	 * cleared when the chunk ends.
	 */
	private boolean audioCodecInfoSent = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoCodecInfoSent = false;

	/**
	 * End timecode (start plus duration) of the last audio holder in the chunk. A pending break
	 * waits until this reaches nextChunkBreakTimecode.
	 */
	private long lastAudioEndTime = -1;
	/**
	 * Timecode of the key frame that made a break pending.
	 */
	private long nextChunkBreakTimecode = -1;
	private boolean chunkBreakPending = false;

	/**
	 * Timecodes of the first holder after a chunk reset; startChunk gets the plain and 90 kHz
	 * values, and break checks use the PTS.
	 */
	private long chunkStartTimecode = -1;
	private long chunkStartPts = -1;
	private long chunkStartTimecode90 = -1;
	/**
	 * PTS of the chunk's first key frame, and the next multiple of chunkDurationTarget above it,
	 * where a key frame breaks the chunk.
	 */
	private long firstKeyTimecode = -1;
	private long nextChunkBoundary = -1;

	private long chunkKeyCount = 0;

	// audio-only break params
	private long chunkAudioDuration = 0; // total duration of audio accumulated in chunk
	/**
	 * Audio holders since the last video holder. In audio-and-video mode, 100 of them spanning the
	 * target duration force a break even without key frames.
	 */
	private long chunkAudioPacketCount = 0;

	/**
	 * chunkStarted means the writer has an open chunk. chunkEndPending means it must be closed at
	 * the next accepted holder. chunkEndRequested means the chunk fields must be reset at that
	 * point even if nothing was written.
	 */
	private boolean chunkStarted = false;
	private boolean chunkEndPending = false;
	private boolean chunkEndRequested = false;
	
	/**
	 * Must be set before codecs resolve and before holders are written; the code does no null
	 * check on it.
	 */
	private ICupertinoChunkWriter chunkWriter = null;

	/**
	 * Video config packet that arrived before the first key frame. It is emitted just ahead of the
	 * next accepted video packet.
	 */
	private AMFPacket pendingVideoConfigPacket = null;
	
	private boolean pendingFlag = true;

	/**
	 * Refreshed on every sorted packet; used in the codec-resolution warnings where no stream is
	 * at hand.
	 */
	private String streamDescription = null;

	/**
	 * Consecutive late packets per track. More than 10 on either track triggers resetStream. The
	 * Warned flags are true while the next drop may still log a warning, and false after it has.
	 */
	private int audioDropCount = 0;
	private int videoDropCount = 0;
	private boolean audioDropWarned = true;
	private boolean videoDropWarned = true;
	
	/**
	 * Codec details parsed from config or frame headers. They are attached to holders and passed
	 * to startChunk.
	 */
	private MediaCodecInfoAudio detectedAudioCodecInfo = null;
	private MediaCodecInfoVideo detectedVideoCodecInfo = null;

	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	/**
	 * When codec waiting times out with no video publish codec id, this makes the handler assume
	 * AVC video.
	 */
	private boolean assumeStreamHasVideo= false;
	
	/**
	 * Clears the drop tracking, key-frame wait and sorter, then logs the stream name. Unlike
	 * resetStream it leaves firstHolderPending alone, so no chunk break is forced.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(JSON.lastIndexOf("", 51 * 31) + getStreamDescription(stream) + "");
	}
	
	/**
	 * Used after repeated late packets. It restarts drop tracking, key-frame gating and sorting,
	 * and sets firstHolderPending so the next key frame (or audio holder in audio-only mode)
	 * starts a new chunk. Codec resolution and chunk fields are kept.
	 */
	public void resetStream(IMediaStream stream)
	{
		audioDropCount = 0;
		videoDropCount = 0;
		audioDropWarned = true;
		videoDropWarned = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrame = true;
		firstHolderPending = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	private final void resetState()
	{
		audioDropCount = 0;
		videoDropCount = 0;
		audioDropWarned = true;
		videoDropWarned = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrame = true;
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Concatenates application name, application instance name and stream name, for log messages.
	 */
	private final String getStreamDescription(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName(); 
	}
	
	/**
	 * With a positive packetSortTime, each packet is added to the sorter stamped with wall-clock
	 * time, and whatever the sorter releases for that time and window is processed in the order
	 * returned. Lowering packetSortTime to 0 later leaves any packets already buffered in the
	 * sorter unreleased.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			long now = System.currentTimeMillis();
			packetSorter.addPacket(packet, now);
			List<AMFPacket> outPackets = packetSorter.getPackets(now, packetSortTime);
			int n = outPackets.size();
			if (n > 0)
			{
				for (AMFPacket outPacket : outPackets)
				{
					handlePacketSorted(stream, outPacket);
				}
			}				
		}
	}
	
	/**
	 * Records the stream description for later warnings, then processes one packet in arrival
	 * order.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		streamDescription = getStreamDescription(stream);

		if(pendingFlag == true)
		{
			handlePacket(stream, packet, false);
		}
	}
	
	/**
	 * Per-packet stage. It picks up publish codec ids, parses codec config, gates video on a key
	 * frame, drops packets that go backwards in time, computes a 90 kHz timecode and builds
	 * holders for handleHolder. Exceptions are logged and the packet is lost, but the drop-count
	 * check after the try block still runs.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean flushing)
	{
		try
		{
			long absTimecode = packet.getAbsTimecode();
			int packetType = packet.getType();
			
			// Packets of size 0 are ignored entirely; only the drop-count check at the end runs
			// for them.
			int packetData1= packet.getSize();
			
			if (packetData1>0)
			{
				boolean bKey = false;
				boolean bCodecInit = false;

				boolean saveHolder = true;

				// Publish codec ids are copied from the stream only until codecs resolve. Each id
				// is taken once, when it first becomes known, and logged along with whether this
				// class supports it.
				if (codecsResolved == false)
				{
					if (videoCodecId == -1)
					{
						int streamVideoCodecId = stream.getPublishVideoCodecId();
						if (streamVideoCodecId != -1)
						{
							videoCodecId = streamVideoCodecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence(35 * 63, "") 
									+ getStreamDescription(stream) 
									+ JSON.lastIndexOf("", 20 - 1)
									+ FLVUtils.videoCodecToString(streamVideoCodecId) 
									+ Base64.subSequence(35 - 5, "") 
									+ isValidVideoCodec(streamVideoCodecId));
						}
					}
					if (audioCodecId == -1)
					{
						int streamAudioCodecId = stream.getPublishAudioCodecId();
						if (streamAudioCodecId != -1)
						{
							audioCodecId = streamAudioCodecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence(27 - 33, "") 
									+ getStreamDescription(stream) 
									+ Base64.subSequence(1353 / 237, "")
									+ FLVUtils.audioCodecToString(streamAudioCodecId)
									+ JSON.lastIndexOf("", -9 - 49)
									+ isValidAudioCodec(streamAudioCodecId));
						}
					}
				}

				int videoCodec = -1;
				int audioCodec = -1;

				// The codec id comes from the first payload byte. The first non -1 value seen is
				// kept as detectedVideoCodec, a fallback for startChunk when no publish id exists.
				if (packetType == 9) // video packet
				{
					bCodecInit = FLVUtils.isVideoCodecConfig(packet);
					bKey = FLVUtils.isVideoKeyFrame(packet);

					videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());

					if (detectedVideoCodec == -1 && videoCodec != -1)
						detectedVideoCodec = videoCodec;
					if (bCodecInit)
					{
						switch (videoCodec)
						{
							case 7: // avc1
								H264CodecConfigInfo h264CodecConfigInfo = null;
								// The decoder config follows a 5-byte video tag header, so a
								// config packet of 5 bytes or less gives no codec info.
								if (packet.getSize() > 5)
									h264CodecConfigInfo = H264Utils.decodeAVCC(packet.getData(), 5);
								if (h264CodecConfigInfo != null)
								{
									// The bytes after the header are copied and stored as the
									// codec config passed on to the writer through the codec info.
									byte[] codecConfig = new byte[packet.getSize() - 5];
									System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);

									detectedVideoCodecInfo = new MediaCodecInfoVideo();
									detectedVideoCodecInfo.setCodecId(7);
									detectedVideoCodecInfo.setVideoLevel(h264CodecConfigInfo.levelIDC);
									detectedVideoCodecInfo.setVideoProfile(h264CodecConfigInfo.profileIDC);
									detectedVideoCodecInfo.setVideoWidth(h264CodecConfigInfo.width);
									detectedVideoCodecInfo.setVideoHeight(h264CodecConfigInfo.height);
									detectedVideoCodecInfo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
									detectedVideoCodecInfo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
									detectedVideoCodecInfo.setFrameRate(h264CodecConfigInfo.frameRate);
									detectedVideoCodecInfo.setCodecConfig(codecConfig);

									if (videoConfigPending)
									{
										String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(detectedVideoCodecInfo, 1);
										// Either branch logs the codec string and the decoded
										// config once per stream; which message is used depends on
										// whether the profile exceeds 77 or the level exceeds 31.
										if (detectedVideoCodecInfo.getVideoProfile() > 77 || detectedVideoCodecInfo.getVideoLevel() > 31)
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.lastIndexOf("", 6 - -24) + getStreamDescription(stream) + JSON.lastIndexOf("", 9 * 49) + codecsStr + Base64.subSequence(26 - 49, "")+ h264CodecConfigInfo.toString());
										else
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.lastIndexOf("", 761 / 111) + getStreamDescription(stream) + JSON.lastIndexOf("", 45 * 11) + codecsStr + JSON.lastIndexOf("", 9 * 49)+ h264CodecConfigInfo.toString());
										videoConfigPending = false;
									}
								}
								break;
						}
					}

					// Video before the first key frame is never saved. A config packet in that
					// time is kept so the decoder config is not lost with it.
					if (waitingForKeyFrame)
					{
						if (bKey)
						{
							waitingForKeyFrame = false;
						}
						else
						{
							saveHolder = false;
							if (bCodecInit)
							{
								pendingVideoConfigPacket = packet;
							}
						}
					}
				}
				else if (packetType == 8) // audio packet
				{
					bCodecInit = FLVUtils.isAudioCodecConfig(packet);
					audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());

					// Like the video path, the first non -1 audio codec id seen becomes
					// detectedAudioCodec.
					if (detectedAudioCodec == -1 && audioCodec != -1)
						detectedAudioCodec = audioCodec;

					if (bCodecInit && audioCodec == 10)
					{
						// AAC config starts after a 2-byte header, so at least 4 bytes are needed
						// before decoding. A failed or short config sets aacConfigFrame to null,
						// which turns off AAC timecode smoothing.
						if (packet.getSize() >= 4)
							aacConfigFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
						else
							aacConfigFrame = null;
						if (aacConfigFrame != null)
						{
							byte[] codecConfig = new byte[packet.getSize() - 2];
							System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);

							detectedAudioCodecInfo = new MediaCodecInfoAudio();
							detectedAudioCodecInfo.setCodecId(10);
							detectedAudioCodecInfo.setAudioObjectType(aacConfigFrame.getProfileObjectType());
							detectedAudioCodecInfo.setAudioSamplesPerFrame(aacConfigFrame.getSampleCount());
							detectedAudioCodecInfo.setAudioChannels(aacConfigFrame.getChannels());
							detectedAudioCodecInfo.setAudioSampleFrequency(aacConfigFrame.getSampleRate());
							detectedAudioCodecInfo.setCodecConfig(codecConfig);

							if (audioConfigPending)
							{
								String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(detectedAudioCodecInfo, 1);
								if (aacConfigFrame.getChannels() > 2 || aacConfigFrame.getSampleRate() > 48000)
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence(29 * 61, "") + getStreamDescription(stream) + JSON.lastIndexOf("", 1282 / 221) + codecsStr + Base64.subSequence(-63 - -32, "")+ aacConfigFrame.toString());
								else
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence(503 / 162, "") + getStreamDescription(stream) + JSON.lastIndexOf("", 118 / 34) + codecsStr + JSON.lastIndexOf("", 59 * 55)+ aacConfigFrame.toString());
								audioConfigPending = false;
							}
						}
					}
					// For codec id 1 the frame after the 1-byte header is parsed for codec info,
					// but only until detectedAudioCodecInfo exists; later packets are parsed again
					// below for timing.
					if (audioCodec == 1)
					{
						if (detectedAudioCodecInfo == null && packet.getSize() >= 9)
						{
							int offset1 = 1;
							byte[] data = packet.getData();
							AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(data, offset1, packet.getSize() - offset1);
							if (ac3Frame != null)
							{
								detectedAudioCodecInfo = new MediaCodecInfoAudio();
								detectedAudioCodecInfo.setCodecId(1);
								detectedAudioCodecInfo.setAudioObjectType(0);
								detectedAudioCodecInfo.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
								detectedAudioCodecInfo.setAudioChannels(ac3Frame.getChannels());
								detectedAudioCodecInfo.setAudioSampleFrequency(ac3Frame.getSampleRate());
								detectedAudioCodecInfo.setCodecConfig(AC3Utils.getCodecConfig(ac3Frame));

								if (audioConfigPending)
								{
									String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(detectedAudioCodecInfo, 1);
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence(46 - 18, "") + getStreamDescription(stream) + JSON.lastIndexOf("", 49 * 53) + codecsStr + JSON.lastIndexOf("", 8 + 47)+ ac3Frame.toString());
									audioConfigPending = false;
								}
							}
						}
					}
					else if (audioCodec == 2 && detectedAudioCodecInfo == null && packet.getSize() >= 5)
					{
						byte[] headerBytes = new byte[4];
						MP3HeaderData headerData = new MP3HeaderData();
						System.arraycopy(packet.getData(), 1, headerBytes, 0, 4);
						int syncHeader = MP3BufferedDecoder.syncHeader((byte) 0, headerBytes, headerData);
						if (syncHeader != 0)
						{
							MP3BufferedDecoder.decodeHeader(syncHeader, 0, headerData);
							// Channel count defaults to 2, and only header mode 3 gives 1.
							int channels = 2;
							switch (headerData.h_mode)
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
							case 3: // single channel
								channels = 1;
								break;
							default:
								break;
							}

							detectedAudioCodecInfo = new MediaCodecInfoAudio();
							detectedAudioCodecInfo.setCodecId(2);
							detectedAudioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
							detectedAudioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
							detectedAudioCodecInfo.setAudioChannels(channels);
							detectedAudioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));

							if (audioConfigPending)
							{
								String codecsStr = detectedAudioCodecInfo.toCodecsStr();
								// Codec info with audio object type 34 is logged as info; any
								// other MP3 layer is logged as a warning.
								if (detectedAudioCodecInfo.getAudioObjectType() != 34)
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.lastIndexOf("", 53 + 17) + getStreamDescription(stream) + JSON.lastIndexOf("", 47 * 13) + codecsStr + JSON.lastIndexOf("", 25 * 33));
								else
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.lastIndexOf("", 87 + 3) + getStreamDescription(stream) + JSON.lastIndexOf("", 118 + 101) + codecsStr + Base64.subSequence(37 + 125, ""));
								audioConfigPending = false;
							}
						}
					}
				}
				else if (packetType != 18) // not a data packet
				{
					saveHolder = false;
				}

				if (saveHolder)
				{
					if (packetType == 9) // video packet
					{
						// A video timecode lower than the last accepted one is dropped and
						// counted. Only the first drop in a run logs, until resetStream rearms the
						// warning.
						if (lastVideoTimecode >= 0 && absTimecode < lastVideoTimecode)
						{
							if (videoDropWarned)
							{
								WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.subSequence(41 * 59, "")+ getStreamDescription(stream) +  JSON.lastIndexOf("", 119 + 30)+ absTimecode + "" + lastVideoTimecode);
								videoDropWarned = false;
							}
							videoDropCount++;
						}
						else
						{
							// An accepted packet ends the drop run by zeroing the count.
							lastVideoTimecode = absTimecode;
							videoDropCount = 0;
							if(saveHolder)
							{
								// The saved config packet is given the current packet's timecode,
								// so it sorts and is written right before this packet. Its holder
								// is flagged as codec init but not as key.
								if(pendingVideoConfigPacket != null)
								{
									CupertinoPacketHolder pendingVideoHolder = new CupertinoPacketHolder(pendingVideoConfigPacket, 9, videoCodec, true, absTimecode, absTimecode * 90);
									pendingVideoConfigPacket = null;
									handleHolder(stream, pendingVideoHolder);
								}
								// 90 kHz time is milliseconds times 90, e.g. 1000 ms gives 90000.
								CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 9, videoCodec, bCodecInit, absTimecode, absTimecode * 90);
								holder.setKey(bKey);
								holder.setCodecInfo(detectedVideoCodecInfo);
								handleHolder(stream, holder);
							}
						}
					}
					else if (packetType == 8) // audio packet
					{
						if (lastAudioTimecode >= 0 && absTimecode < lastAudioTimecode)
						{
							if (audioDropWarned)
							{
								WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(JSON.lastIndexOf("", 718 / 209) + getStreamDescription(stream) + JSON.lastIndexOf("", 109 + 67) + absTimecode + "" + lastAudioTimecode);
								audioDropWarned = false;
							}
							audioDropCount++;
						}
						else
						{
							lastAudioTimecode = absTimecode;
							audioDropCount = 0;

							// Default 90 kHz time. The smoothing blocks below replace it with a
							// sample-count based value while the stream stays within 1 ms of the
							// expected cadence.
							long timecode90 = absTimecode * 90;

							// Each branch keeps a running sample count. A rate change (or the
							// first frame) seeds it from the timecode. Otherwise the count after
							// this frame is converted back to ms; if it is within 1 ms of the
							// packet timecode, the count advances and timecode90 comes from it. If
							// not, the count is reseeded and the plain timecode90 is kept.
							if (packetData1 >= 9 && audioCodec == 1)
							{
								int offset1 = 1;
								byte[] data = packet.getData();
								AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(data, offset1, packet.getSize() - offset1);
								if (ac3Frame != null)
								{
									int ac3ChunkSampleRate = ac3Frame.getSampleRate();
									int ac3ChunkSamples = ac3Frame.getSamplesPerFrame();

									if (ac3SampleRate == -1 || ac3SampleRate != ac3ChunkSampleRate)
									{
										ac3SampleRate = ac3ChunkSampleRate;
										// The long product is divided by 1000.0, so the count is
										// rounded rather than truncated; e.g. 2000 ms at 48000 Hz
										// gives 96000 samples.
										ac3SampleCount = Math.round(absTimecode * ac3SampleRate / 1000.0);
									}
									else
									{
										long aacSampleCountFromTimecode = ac3SampleCount + ac3ChunkSamples;
										long timecodeFromSampleCount = Math.round(aacSampleCountFromTimecode * 1000.0 / (double) ac3SampleRate);
										int diff = (int) Math.abs(timecodeFromSampleCount - absTimecode);
										if (debugAC3Timecodes)
											System.out.println(Base64.subSequence(57 * 39, "") + diff + Base64.subSequence(45 * 11, "")+ timecodeFromSampleCount + "" + absTimecode + "" + ac3SampleRate);
										if (diff <= 1)
										{
											ac3SampleCount += (long) ac3ChunkSamples;
											timecode90 = Math.round((double) (ac3SampleCount * 90000L) / ac3SampleRate);
										}
										else
										{
											ac3SampleCount = Math.round(absTimecode * ac3SampleRate / 1000.0);
											if (debugAC3Timecodes)
												System.out.println(JSON.lastIndexOf("", 43 * 57) + ac3SampleCount);
										}
									}
								}
							}
							else if (packetData1 >= 5 && audioCodec == 2)
							{
								// The header buffers are shared across packets and overwritten on
								// each one.
								if(mp3HeaderBytes == null)
								{
									mp3HeaderBytes = new byte[4];
									mp3HeaderData = new MP3HeaderData();
								}
								System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
								long header1 = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3HeaderData);
								if (header1 != 0)
								{
									MP3BufferedDecoder.decodeHeader((int) header1, 0, mp3HeaderData);
									int mp3ChunkSamples = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
									int mp3ChunkSampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);

									if (mp3SampleRate == -1 || mp3SampleRate != mp3ChunkSampleRate)
									{
										mp3SampleRate = mp3ChunkSampleRate;
										mp3SampleCount  = Math.round(absTimecode * mp3SampleRate / 1000.0);
									}
									else
									{
										long mp3SampleCountFromTimecode = mp3SampleCount + mp3ChunkSamples;
										long timecodeFromSampleCount = Math.round(mp3SampleCountFromTimecode * 1000.0 / (double) mp3SampleRate);
										int diff = (int) Math.abs(timecodeFromSampleCount - absTimecode);
										if (debugMP3Timecodes)
											System.out.println(Base64.subSequence(25 * 59, "") + diff + JSON.lastIndexOf("", 50 - -62)+ timecodeFromSampleCount + "" + absTimecode + "" + mp3SampleRate);
										if (diff <= 1)
										{
											mp3SampleCount += (long) mp3ChunkSamples;
											timecode90 = Math.round((double) (mp3SampleCount * 90000L) / mp3SampleRate);
										}
										else
										{
											mp3SampleCount = Math.round(absTimecode * mp3SampleRate / 1000.0);
											if (debugMP3Timecodes)
												System.out.println(JSON.lastIndexOf("", 33 * 11) + mp3SampleCount);
										}
									}
								}
							}
							else if (bCodecInit == false &&	(audioCodec == 10) && aacConfigFrame != null)
							{
								if (aacSampleRate == -1 || aacSampleRate != aacConfigFrame.getSampleRate())
								{
									aacSampleRate = aacConfigFrame.getSampleRate();
									aacSampleCount = Math.round(absTimecode * aacSampleRate / 1000.0);
								}
								else
								{
									// Example at 44100 Hz with 1024-sample frames: count 44100
									// (t=1000) gives 45124, i.e. 1023 ms. A packet at 1023 passes
									// (diff 0), so the count becomes 45124 and timecode90 becomes
									// round(45124*90000/44100) = 92090 instead of 92070. A packet
									// at 1030 would reseed the count instead.
									long aacSampleCountFromTimecode = aacSampleCount + aacConfigFrame.getSampleCount();
									long timecodeFromSampleCount = Math.round(aacSampleCountFromTimecode * 1000.0 / (double) aacSampleRate);

									int diff = (int) Math.abs(timecodeFromSampleCount - absTimecode);
									if (debugAACTimecodes)
										System.out.println(Base64.subSequence(56 - 49, "") + diff + JSON.lastIndexOf("", 1362 / 243)+ timecodeFromSampleCount + "" + absTimecode + "" + aacSampleRate);
									if (diff <= 1)
									{
										aacSampleCount += aacConfigFrame.getSampleCount();
										timecode90 = Math.round((double) (aacSampleCount * 90000L) / aacSampleRate);										
									}
									else
									{
										// On drift the count restarts from this packet's timecode,
										// so later frames are measured from here.
										aacSampleCount = Math.round(absTimecode * aacSampleRate / 1000.0);
										if (debugAACTimecodes)
											System.out.println(JSON.lastIndexOf("", 543 / 127) + aacSampleCount);
									}
								}
							}
							if (saveHolder)
							{
								CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 8, audioCodec, bCodecInit, absTimecode, timecode90);
								holder.setCodecInfo(detectedAudioCodecInfo);

								// The group takes the first member's timecodes and codec info. It
								// has no packet of its own and is not flagged as codec init.
								if (audioGroupHolder == null)
								{
									audioGroupHolder = new CupertinoPacketHolder(null, 8, audioCodec, false, absTimecode, timecode90);
									audioGroupHolder.setCodecInfo(detectedAudioCodecInfo);
								}

								audioGroupHolder.addHolder(holder);
								// With the default of 3, the first two audio holders wait in the
								// group and the third sends the whole group on; a new group starts
								// with the next audio packet.
								if (audioGroupHolder.getPacketCount() >= audioGroupCount)
								{
									handleHolder(stream, audioGroupHolder);
									audioGroupHolder = null;
								}
							}
						}
					}
					else if (packetType == 18) // data packet
					{
						boolean skipPacket = false;

						// A data packet earlier than the last accepted data timecode is skipped
						// without counting it as a drop.
						if (this.lastDataTimecode >= 0 && absTimecode < this.lastDataTimecode)
						{
							skipPacket = true;
						}

						if(skipPacket == false)
						{
							this.lastDataTimecode = absTimecode;

							if(saveHolder)
							{
								// Data holders carry codec -1 and the plain ms-times-90 timecode.
								CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 18, -1, bCodecInit, absTimecode, absTimecode * 90);
								holder.setKey(bKey);
								handleHolder(stream, holder);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.lastIndexOf("", 33 * 7) + e.toString());
			e.printStackTrace();
		}
		
		// More than 10 consecutive late packets on either track log a warning and call
		// resetStream, which waits for a new key frame and forces a chunk break; e.g. the 11th
		// late video packet in a row triggers it.
		if (audioDropCount > 10 || videoDropCount > 10)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.subSequence(919 / 179, "") + getStreamDescription(stream) + JSON.lastIndexOf("", -21 - 56)+ audioDropCount + "" + videoDropCount+ JSON.lastIndexOf("", 51 * 53));
			audioDropCount = 0;
			videoDropCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * Runs one holder through handleHolderInternal with the current queue size, queuing it if
	 * asked. On a flush, every queued holder (this one included, if it was just queued) is
	 * replayed with queue size 0. A replayed holder that asks to be queued again goes to
	 * savedFlushingHolders, and those end up back in pendingHolders.
	 */
	public void handleHolder(IMediaStream stream, CupertinoPacketHolder holder)
	{
		try
		{
			HandlerHolderResult handlerResult = handleHolderInternal(stream, holder, false, pendingHolders.size());
			if (handlerResult.shouldAddHolder)
			{
				pendingHolders.add(holder);
			}
			if (handlerResult.shouldFlush)
			{
				List<CupertinoPacketHolder> flushingHolders = new ArrayList<CupertinoPacketHolder>();
				flushingHolders.addAll(pendingHolders);
				pendingHolders.clear();

				List<CupertinoPacketHolder> savedFlushingHolders = new ArrayList<CupertinoPacketHolder>();
				
				int loopCount = 0;
				// A replayed holder can request another flush; the saved holders are then put back
				// at the front and the replay continues. The count of such restarts is capped at
				// ten times the starting queue size.
				int maxLoopCount = flushingHolders.size() * 10;
				while (flushingHolders.size() > 0)
				{
					CupertinoPacketHolder flushingHolder = flushingHolders.remove(0);
					handlerResult = handleHolderInternal(stream, flushingHolder, true, 0);
					if (handlerResult.shouldAddHolder)
						savedFlushingHolders.add(flushingHolder);
					if (handlerResult.shouldFlush)
					{
						if (flushingHolders.size() > 0)
						{
							flushingHolders.addAll(0, savedFlushingHolders);
							savedFlushingHolders.clear();
							// When the cap is exceeded, the handler logs the holder and a dump of
							// the chunk fields and stops replaying; only savedFlushingHolders,
							// cleared just before, return to the queue.
							if (++loopCount > maxLoopCount)
							{
								savedFlushingHolders.clear();
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.subSequence(57 * 55, "") + getStreamDescription(stream) + Base64.subSequence(1365 / 253, "")+ flushingHolder.getType() + JSON.lastIndexOf("", 98 - 1) + flushingHolder.getCodec() + JSON.lastIndexOf("", 59 * 35) + flushingHolder.getTimecode());
								String dump = "";
								dump += Base64.subSequence(-54 - -41, "") + lastAudioEndTime;
								dump += Base64.subSequence(644 / 172, "") + nextChunkBreakTimecode;
								dump += JSON.lastIndexOf("", 36 + 14) + chunkStartTimecode;
								dump += Base64.subSequence(1234 / 204, "") + chunkStartPts;
								dump += JSON.lastIndexOf("", 365 / 89) + chunkStartTimecode90;
								dump += Base64.subSequence(37 * 21, "") + firstKeyTimecode;
								dump += Base64.subSequence(59 * 59, "") + nextChunkBoundary;
								dump += JSON.lastIndexOf("", 531 / 77) + chunkBreakPending;
								dump += JSON.lastIndexOf("", 79 + 27) + chunkAudioCodecInfo;
								dump += JSON.lastIndexOf("", 47 * 39) + audioCodecInfoSent;
								dump += JSON.lastIndexOf("", 956 / 164) + chunkVideoCodecInfo;
								dump += Base64.subSequence(7 * 23, "") + videoCodecInfoSent;

								dump += JSON.lastIndexOf("", 37 + 70) + chunkKeyCount;
								dump += JSON.lastIndexOf("", 52 - 32) + chunkAudioPacketCount;
								dump += Base64.subSequence(34 - -28, "") + chunkAudioDuration;
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.subSequence(961 / 182, "") + getStreamDescription(stream) + Base64.subSequence(45 * 39, "")+ dump);
								break;
							}
						}
						else
						{
							// A flush requested by the last holder ends the replay; the holders
							// saved so far stay queued for the next flush.
							break;
						}
					}
				}
				pendingHolders.addAll(savedFlushingHolders);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.subSequence(454 / 92, "") + getStreamDescription(stream) + JSON.lastIndexOf("", -57 - -52)+ e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Only codec id 7 counts as supported video; its result selects the audio-and-video and
	 * video-only break modes.
	 */
	public boolean isValidVideoCodec(int codecId)
	{
		switch (codecId)
		{
			case 7:
				return true;
		}
		return false;
	}

	/**
	 * Audio ids 10, 2 and 1 are supported; holders with any other audio codec are dropped once
	 * codecs are resolved.
	 */
	public boolean isValidAudioCodec(int codecId)
	{
		switch (codecId)
		{
			case 10:
			case 2:
			case 1:
				return true;
		}
		return false;
	}

	/**
	 * Decides a holder's fate in order. First the codec-resolution wait, then dropping unsupported
	 * codecs, then closing a finished chunk and recording the new chunk start. Next comes the
	 * break decision for audio-and-video, video-only or audio-only streams, and finally writing
	 * the holder or queuing it and flagging a break and flush. queueSize is the pending queue
	 * length, or 0 during a replay.
	 */
	public HandlerHolderResult handleHolderInternal(IMediaStream stream, CupertinoPacketHolder holder, boolean fromPendingQueue, int queueSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();
			
		long timecode = holder.getTimecode();
		long timecode90 = holder.getTimecode90();
		
		// For video with a packet, timecodeAdjusted adds the composition offset when
		// chunkBreakOnPTS is set. Break decisions and chunkStartPts use this value; the writer
		// gets the plain timecode.
		long timecodeAdjusted = holder.getTimecode();
		int holderType = holder.getType();
		{
			long timecodeOffset = 0;
			if(holderType == 9 && holder.getPacket() != null)
			{
				timecodeOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
				if (chunkBreakOnPTS)
					timecodeAdjusted += timecodeOffset;
			}			
		}
		
		long timecodeEnd = timecode + holder.getDuration();
		
		int codec = holder.getCodec();

		// Until codecs resolve, every holder is queued. Data holders never end the wait. An audio
		// or video holder ends it when both publish ids are known with any needed AVC/AAC config,
		// or when the queue exceeds maxSaveHolderSize, or when 9000 ms (by default) have passed
		// since the first holder. For example, first holder at 2000 and this one at 11001.
		if(codecsResolved == false)
		{
			boolean canProcessPacket = false;

			if(holderType != 9 && holderType != 8)
			{
				canProcessPacket = true;
				result.shouldAddHolder = true;
			}
			else
			{
				if (this.firstHolderTimecode == -1)
					this.firstHolderTimecode = timecode;

				if (videoCodecId != -1 && audioCodecId != -1 && (videoCodecId != 7 || detectedVideoCodecInfo != null) && (audioCodecId != 10 || detectedAudioCodecInfo != null))
				{
					codecsResolved = true;
					canProcessPacket = true;
					result.shouldAddHolder = true;
					// Queuing this holder and flushing makes handleHolder replay the whole backlog
					// now that codecsResolved is true.
					result.shouldFlush = true;
				}
				else if (queueSize > maxSaveHolderSize || timecode - this.firstHolderTimecode > this.waitForCodecTime)
				{
					codecsResolved = true;
					canProcessPacket = true;
					result.shouldAddHolder = true;
					result.shouldFlush = true;
					int videoCodec=videoCodecId;

					if (assumeStreamHasVideo && videoCodec == -1)
					{
						videoCodecId = 7;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.lastIndexOf("", 443 / 142),
								JSON.lastIndexOf("", 26 - 10), StringUtils.valueOf(streamDescription), FLVUtils.videoCodecToString(videoCodecId)));
					}
				}
				else
				{
					canProcessPacket = true;
					result.shouldAddHolder = true;
				}
			}
			
			// Every path of the resolution phase returns here, so this holder is only processed
			// during the flush replay.
			if (canProcessPacket)
			{
				if (codecsResolved)
				{
					if (videoCodecId != -1 && videoCodecId != 7)
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.subSequence(1166 / 174, ""),
								Base64.subSequence(51 * 29, ""),StringUtils.valueOf(streamDescription),FLVUtils.videoCodecToString(videoCodecId)));

					if (videoCodecId == 7 && audioCodecId != -1 && audioCodecId != 10 && audioCodecId != 2 && audioCodecId != 1)
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.lastIndexOf("", -43 - 29),
								JSON.lastIndexOf("", 50 - 23),StringUtils.valueOf(streamDescription),FLVUtils.videoCodecToString(videoCodecId) + JSON.lastIndexOf("", 49 * 27) + FLVUtils.audioCodecToString(audioCodecId)));

					if (audioCodecId != -1 && audioCodecId != 10 && audioCodecId != 2 && audioCodecId != 1)
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.subSequence(111 - 22, ""),
								Base64.subSequence(41 * 31, ""), StringUtils.valueOf(streamDescription), FLVUtils.audioCodecToString(audioCodecId)));
															
					// Audio-only output is chosen when there is no video publish id or the writer
					// does not packetize video: MP3 gives type 2, AAC type 3, codec 1 type 4.
					// Otherwise chunkType stays 1. These checks call chunkWriter, so it must
					// already be set.
					if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
					{
						this.chunkType = 2;
						return result;
					}

					if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
					{
						this.chunkType = 3;
						return result;
					}

					if (audioCodecId == 1 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
					{
						this.chunkType = 4;
						return result;
					}
				}
				return result;
			}
		}
		
		// data holders are always accepted
		boolean validStreamCodecs = true;

		// Holders with unsupported codec ids return an empty result; they are neither queued nor
		// written. Data holders always pass.
		if (holderType == 8)
			validStreamCodecs = isValidAudioCodec(codec);
		else	if (holderType == 9)
			validStreamCodecs = isValidVideoCodec(codec);

		if (!validStreamCodecs)
		{
			return result;
		}
		
		// A chunk flagged to end is closed at the timecode of the first holder that gets past the
		// checks above. Then every per-chunk field is reset so the next chunk starts fresh.
		// Without chunkEndPending (no chunk was started) only the reset happens.
		if (this.chunkEndPending || this.chunkEndRequested)
		{
			if (this.chunkEndPending)
				endChunk(timecode);

			this.lastAudioEndTime = -1;
			this.nextChunkBreakTimecode = -1;

			this.chunkStartTimecode = -1;
			this.chunkStartPts = -1;
			this.chunkStartTimecode90 = -1;
			this.firstKeyTimecode = -1;
			this.nextChunkBoundary = -1;
			this.chunkBreakPending = false;

			this.chunkAudioCodecInfo = null;
			this.audioCodecInfoSent = false;
			this.chunkVideoCodecInfo = null;
			this.videoCodecInfoSent = false;

			this.chunkKeyCount = 0;

			this.chunkAudioPacketCount = 0;
			this.chunkAudioDuration = 0;

			this.chunkEndPending = false;
			this.chunkEndRequested = false;
		}

		// The first holder after a reset fixes the chunk start times, even if it is queued rather
		// than written.
		if (this.chunkStartTimecode == -1)
		{
			this.chunkStartTimecode = timecode;
			this.chunkStartPts = timecodeAdjusted;
			this.chunkStartTimecode90 = timecode90;
		}

		boolean doChunkBreak = false;

		// Audio-and-video mode. A key frame that qualifies makes a break pending and is queued;
		// audio keeps going into the current chunk until it reaches that key frame's timecode.
		// Video after that is queued too.
		if (isValidVideoCodec(this.videoCodecId) && isValidAudioCodec(this.audioCodecId))
		{
			boolean keyWhileBreakPending = false;

			if (holderType == 9)
			{
				// Any video resets the audio run count, so the 100-packet audio rule only applies
				// to long runs without video.
				this.chunkAudioPacketCount = 0;
	
				if (this.chunkBreakPending)
				{
					result.shouldAddHolder = true;
					keyWhileBreakPending = holder.isKey();
				}
				else
				{
					boolean bKey = holder.isKey();
					if (bKey)
					{
						boolean sendCodecInfo = firstHolderPending;
						// force a chunk break after a stream reset
						if (sendCodecInfo)
							firstHolderPending = false;
						// check for video codec info changes
						MediaCodecInfoVideo holderVideoCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
						if (holderVideoCodecInfo != null)
						{
							if (this.chunkVideoCodecInfo != null && !this.chunkVideoCodecInfo.equals(holderVideoCodecInfo))
								sendCodecInfo = true;
							if (this.chunkVideoCodecInfo == null)
								this.chunkVideoCodecInfo = holderVideoCodecInfo;
						}
						this.chunkKeyCount++;

						if (this.firstKeyTimecode < 0)
						{
							this.firstKeyTimecode = timecodeAdjusted;
							this.nextChunkBoundary = ((this.firstKeyTimecode / this.chunkDurationTarget) + 1) * this.chunkDurationTarget;
						}

						// A key frame breaks the chunk on reset or codec-info change, on more than
						// maxChunkKeyCount keys, when PTS goes below the chunk start, or on
						// reaching the boundary. For example, first key at 23400 with a 10000
						// target gives a boundary of 30000, so a key at 30033 breaks the chunk.
						if (sendCodecInfo || this.chunkKeyCount > this.maxChunkKeyCount || timecodeAdjusted < chunkStartPts || timecodeAdjusted >= this.nextChunkBoundary)
						{
							this.nextChunkBreakTimecode = timecode;
							this.chunkBreakPending = true;
							result.shouldAddHolder = true;
						}
					}
				}
			}
			else if (holderType == 8)
			{
				// Audio duration is measured from the previous holder's end, and the first audio
				// holder of a chunk adds 0. For example, previous end 1000 and this end 1069 add
				// 69 ms. A negative gap counts as 47 ms.
				this.chunkAudioPacketCount++;

				long packetDuration = 0L;
				if (this.lastAudioEndTime >= 0L)
					packetDuration = timecodeEnd - this.lastAudioEndTime;

				if (packetDuration < 0)
					packetDuration = 47;

				this.chunkAudioDuration += packetDuration;

				if (this.chunkAudioCodecInfo == null)
					this.chunkAudioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();

				this.lastAudioEndTime = timecodeEnd;
			}

			// The break happens after 100 audio holders without video spanning the target. It also
			// happens once a pending break's queue overflows, another key arrives, or audio has
			// reached the break key's timecode. An audio holder that triggers it is queued, so it
			// opens the next chunk.
			if ((this.chunkAudioPacketCount >= 100 && this.chunkAudioDuration >= chunkDurationTarget)
					|| (this.chunkBreakPending && (queueSize > this.maxSaveHolderSize || keyWhileBreakPending || this.lastAudioEndTime >= this.nextChunkBreakTimecode)))
			{
				doChunkBreak = true;
				if (holderType == 8)
					result.shouldAddHolder = true;
			}
		}
		else
		{
			// Video-only mode (supported video without supported audio). A qualifying key frame
			// breaks the chunk at once and is queued, so it opens the next chunk.
			if (isValidVideoCodec(this.videoCodecId))
			{
				if (holder.isKey())
				{
					boolean sendCodecInfo = false;
					// check for video codec info changes
					MediaCodecInfoVideo holderVideoCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
					if (holderVideoCodecInfo != null)
					{
						if (this.chunkVideoCodecInfo != null && !this.chunkVideoCodecInfo.equals(holderVideoCodecInfo))
							sendCodecInfo = true;
						if (this.chunkVideoCodecInfo == null)
							this.chunkVideoCodecInfo = holderVideoCodecInfo;
					}
					// force a chunk break after a stream reset
					if (firstHolderPending)
					{
						sendCodecInfo = true;
						firstHolderPending = false;
					}
					this.chunkKeyCount++;

					if (this.firstKeyTimecode < 0)
					{
						this.firstKeyTimecode = timecodeAdjusted;
						this.nextChunkBoundary = ((this.firstKeyTimecode / this.chunkDurationTarget) + 1) * this.chunkDurationTarget;
					}

					if (sendCodecInfo || this.chunkKeyCount > this.maxChunkKeyCount || timecodeAdjusted < chunkStartPts || timecodeAdjusted >= this.nextChunkBoundary)
					{
						this.nextChunkBreakTimecode = timecode;
						this.chunkBreakPending = true;
						doChunkBreak = true;
						result.shouldAddHolder = true;
					}
				}
			}
			else // audio-only breaks
			{
				boolean forceChunkBreak = false;
				
				if (firstHolderPending)
				{
					firstHolderPending = false;
					forceChunkBreak = true;
				}
				
				if (forceChunkBreak ||
						queueSize > this.maxSaveHolderSize
						||
						(timecodeEnd < this.chunkStartTimecode || timecodeEnd - this.chunkStartTimecode >= this.chunkDurationTarget))
					doChunkBreak = true;
			}
		}

		// A holder not being queued is written. The first write opens the writer's chunk at the
		// recorded start times, and codec info is sent once per chunk before the data. The
		// writer's packetize flags can still discard it by type.
		if (!result.shouldAddHolder)
		{						
			if (!this.chunkStarted)
			{
				startChunk(stream, chunkStartTimecode, chunkStartTimecode90);
				this.chunkStarted = true;
			}
	
			// send codec info once per chunk
			if (holder.getType() == 8 && chunkAudioCodecInfo == null)
				chunkAudioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
	
			if (this.chunkAudioCodecInfo != null && !this.audioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				this.audioCodecInfoSent = true;
			}
	
			if (this.chunkVideoCodecInfo != null && !this.videoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(this.chunkVideoCodecInfo);
				this.videoCodecInfoSent = true;
			}
	
			boolean validPacket = true;
			switch (holder.getType())
			{
			case 8:
				if (!chunkWriter.isPacketizeAudio())
					validPacket = false;
				break;
			case 9:
				if (!chunkWriter.isPacketizeVideo())
					validPacket = false;
				break;
			case 18:
				if (!chunkWriter.isPacketizeData())
					validPacket = false;
				break;
			}
	
			if (validPacket)
				addToChunk(holder);
		}
	
		// Breaking sets the close flag only if a chunk was actually opened. The close itself
		// happens at the next accepted holder, and the flush replays the queue so queued holders
		// start the new chunk.
		if (doChunkBreak)
		{
			if (this.chunkStarted)
			{
				this.chunkEndPending = true;
				this.chunkStarted = false;
			}

			this.chunkEndRequested = true;
			result.shouldFlush = true;
		}
			
		return result;
	}

	/**
	 * Falls back to codecs detected in packets when no publish id is known. If audio-only output
	 * was chosen but a supported video codec is now known, it switches to type 1 and adopts that
	 * video codec for the rest of the stream.
	 */
	private final void startChunk(IMediaStream stream, long startTimecode, long startTimecode90)
	{
		int audioCodec = this.audioCodecId;
		if (audioCodec == -1)
			audioCodec = detectedAudioCodec;

		int videoCodec = this.videoCodecId;
		if (videoCodec == -1)
			videoCodec = detectedVideoCodec;

		if (this.chunkType != 1 && isValidVideoCodec(videoCodec))
		{
			this.videoCodecId = videoCodec;
			this.chunkType = 1;
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(JSON.lastIndexOf("", -10 - 61) + getStreamDescription(stream) + JSON.lastIndexOf("", 1454 / 224));
		}

		chunkWriter.startChunk(this.chunkType, videoCodec, detectedVideoCodecInfo, audioCodec, detectedAudioCodecInfo, startTimecode, startTimecode90);
	}

	/**
	 * The writer receives the timecode of the holder that follows the chunk, not the end of the
	 * chunk's last holder.
	 */
	private final void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
	}

	private final void addToChunk(CupertinoPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Number of audio holders combined before they reach handleHolder; applies from the next audio
	 * packet.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	/**
	 * Compared against holder timecode differences in ms, not wall-clock time.
	 */
	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * Must be positive: it divides the first key timecode when the chunk boundary is computed.
	 */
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
	 * Needed before codecs resolve, since resolution, chunk start and every write call it.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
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

	/**
	 * Also limits how long a pending or audio-only break can hold holders back.
	 */
	public void setMaxSaveHolderSize(int mMaxSaveHolderSize)
	{
		this.maxSaveHolderSize = mMaxSaveHolderSize;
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
	 * Read on every handlePacket call, so a change takes effect with the next packet.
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
	 * Changes only how break decisions read video timecodes; holders keep their plain timecodes.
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
	public boolean isAssumeStreamHasVideo()
	{
		return assumeStreamHasVideo;
	}

	/**
	 * Only used when codec waiting times out with no video publish id; the handler then assumes
	 * codec 7 and logs a warning.
	 */
	public void setAssumeStreamHasVideo(boolean value)
	{
		this.assumeStreamHasVideo= value;
	}
}
