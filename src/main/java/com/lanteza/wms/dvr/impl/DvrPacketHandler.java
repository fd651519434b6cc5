/*
 * Turns a live stream's FLV-typed packets (8 audio, 9 video, 18 data) into chunks on an
 * IDvrPacketWriter. handlePacket optionally reorders packets through a wall-clock sorter.
 * handlePacketSorted then filters each packet, captures codec configuration and metadata, computes
 * a 90 kHz PTS and wraps the packet in a DvrPacketHolder; audio is grouped several frames per
 * holder. handleHolder and handleHolderInternal buffer holders until the publish codecs are known,
 * and decide chunk boundaries from key frames, audio duration and limits. When a boundary is
 * reached, the buffered holders are replayed so that they open the next chunk. All state lives in
 * instance fields, so one handler serves one stream and calls must not overlap.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.apache.log4j.Level;

public class DvrPacketHandler
{
	/**
	 * Outcome of one holder decision. addToBuffer keeps the holder in pendingHolders for later
	 * replay instead of writing it now. flushRequired makes handleHolder replay the buffer.
	 */
	class HandlerHolderResult
	{
		boolean addToBuffer = false;
		boolean flushRequired = false;

		/**
		 * Joins both flags with fixed text, for debug output.
		 */
		public String toString()
		{
			return(JSON.lastIndexOf("", 1177 / 219)+addToBuffer+Base64.subSequence(53 * 61, "")+flushRequired);
		}
	}

	private static final Class<DvrPacketHandler> logClass = DvrPacketHandler.class;
	private static boolean debugEnabled = false;

	/**
	 * Set only by resetStream; the next chunk decision that consumes it forces a chunk break.
	 */
	private boolean resetPending = false;
	/**
	 * While true, non-key video is dropped so that recorded video begins on a key frame.
	 */
	private boolean awaitingVideoKeyFrame = true;

	/**
	 * Last accepted absolute timecode per packet type; -1 means nothing accepted since the last
	 * reset. Packets older than these are rejected as out of order.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	private long lastAudioFrameTimecode = -1;
	private long lastVideoFrameTimecode = -1;

	/**
	 * Decoded AAC AudioSpecificConfig; its sample rate and samples per frame drive the AAC PTS
	 * calculation.
	 */
	private AACFrame aacConfigFrame = null;
	private int aacSampleRate = -1;
	/**
	 * Running AAC sample position, counted in samples at aacSampleRate.
	 */
	private long audioPtsBase = -1;

	private int mp3SampleRate = -1;
	/**
	 * Running MP3 sample position at mp3SampleRate, used the same way as audioPtsBase.
	 */
	private long mp3SampleCount = -1;

	/**
	 * Audio group being filled; it is passed on as one holder once it holds audioGroupCount
	 * frames.
	 */
	private DvrPacketHolder pendingAudioGroup = null;
	private int publishVideoCodecId = -1;
	private int publishAudioCodecId = -1;
	/**
	 * Becomes true once the publish codec ids are known or the wait limits run out; it is never
	 * cleared, not even by resetState.
	 */
	private boolean codecsResolved = false;

	private long firstTimecode = -1;

	/**
	 * Mode passed to chunkWriter.startChunk; it becomes 2, 3 or 4 for audio-only MP3, AAC or codec
	 * id 1 when codecs resolve, and stays 1 otherwise.
	 */
	private int chunkCodecMode = 1;

	/**
	 * Holders held back while codecs are unresolved or a chunk break is pending; handleHolder
	 * replays them on a flush.
	 */
	private List<DvrPacketHolder> pendingHolders = new ArrayList<DvrPacketHolder>();
	private int audioGroupCount = 3;
	/**
	 * Milliseconds of stream time, counted from the first holder, to wait for publish codec ids
	 * before resolving anyway.
	 */
	private int waitForCodecTime = 8000;
	private int chunkDurationMinimum = 1500;
	private int chunkTargetDuration = 2000;
	/**
	 * Buffer size limit; exceeding it forces codec resolution or a chunk break.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * Non-config audio and video packets whose getTimecode() exceeds this value are logged and
	 * skipped.
	 */
	private int packetDurationMaximum = 5000;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;

	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	private byte mp3HeaderBytes[] = null;
	private MP3HeaderData mp3HeaderData = null;

	private MediaCodecInfoAudio audioChunkInfo = null;
	private boolean audioChunkInfoSent = false;
	private MediaCodecInfoVideo videoChunkInfo = null;
	private boolean videoChunkInfoSent = false;

	/**
	 * Per-chunk tracking that is cleared whenever a chunk ends or becomes ready.
	 */
	private long lastAudioPacketTimecode = -1;
	private long lastAudioEndTimecode = -1;
	private long lastVideoKeyTimecode = -1;
	private boolean chunkBreakPending = false;
	private long chunkStartTimecode = -1;
	private long chunkStartPts = -1;
	private long chunkStartUtc = -1;

	private long videoKeyCount = 0;
	private long audioDurationSum = 0;
	private long audioPacketCount = 0;

	/**
	 * chunkStarted means startChunk was called; chunkEndPending means endChunk is still owed;
	 * chunkReady means the next holder begins a fresh chunk.
	 */
	private boolean chunkStarted = false;
	private boolean chunkEndPending = false;
	private boolean chunkReady = false;

	private IDvrPacketWriter chunkWriter = null;

	private String streamName = "";

	/**
	 * Consecutive out-of-order rejects per track; more than 10 on either track triggers
	 * resetStream.
	 */
	private int audioRejectCount = 0;
	private int videoRejectCount = 0;
	private boolean warnAudioOutOfOrder = true;
	private boolean warnVideoOutOfOrder = true;

	private MediaCodecInfoAudio audioConfigInfo = null;
	private MediaCodecInfoVideo videoConfigInfo = null;

	private AMFPacket videoConfigPacket = null;
	private boolean metadataSent = false;
	private AMFPacket metadataPacket;

	
	private boolean audioAllowed = true;
	private boolean videoAllowed = true;
	private boolean dataAllowed = true;

	private boolean debugRawPackets = false;
	private int debugRawPacketLimit = 200;
	private int debugRawPacketCount = 0;
	private boolean debugTossedHolders = false;

	/**
	 * Zero or less disables packet sorting; otherwise the value is passed to the sorter as its
	 * wait window.
	 */
	private int packetSortTime = 0;
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	public DvrPacketHandler()
	{
	}

	/**
	 * Enables or disables each track; handling checks these flags through canRecordAudio,
	 * canRecordVideo and canRecordData.
	 */
	public void initCapabilities(boolean audio, boolean video, boolean data)
	{
		audioAllowed = audio;
		videoAllowed = video;
		dataAllowed = data;

		// Only wait for a key frame when video is recorded; otherwise audio-only recording would
		// never see one.
		awaitingVideoKeyFrame = canRecordVideo();
	}
	

	/**
	 * Resets per-stream state for a new stream without forcing a chunk break.
	 */
	public void startStream(IMediaStream stream)
	{
		if (stream != null)
			streamName = buildStreamName(stream);
		
		resetState();
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).info(JSON.lastIndexOf("", 561 / 177)+getStreamName()+"");
	}

	/**
	 * Same as startStream, but also sets resetPending so the next chunk decision breaks the chunk.
	 */
	public void resetStream(IMediaStream stream)
	{
		if (stream != null)
			streamName = buildStreamName(stream);
		
		resetState();
		resetPending = true;
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(159 / 39, "")+getStreamName()+"");
	}

	/**
	 * Clears timing, reject and metadata state and the holder buffer, and replaces the sorter.
	 * Codec resolution, chunk state, the partial audio group and the captured metadata packet
	 * survive.
	 */
	private final void resetState()
	{
		audioRejectCount = 0;
		videoRejectCount = 0;
		warnAudioOutOfOrder = true;
		warnVideoOutOfOrder = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		lastAudioFrameTimecode = -1;
		lastVideoFrameTimecode = -1;

		awaitingVideoKeyFrame = canRecordVideo();
		
		metadataSent = false;
		
		pendingHolders.clear();
		// A new sorter discards any packets still waiting for release.
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Debug output of one packet, with key and config flags and codec id for audio and video.
	 */
	private final void logPacket(DvrAMFPacket amfPacket)
	{
		String streamName = String.format(Base64.subSequence(48 + 21, ""), this.getStreamName());
		
		int packetType = amfPacket.getType();
		if (packetType == 9)
		{
			boolean isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
			boolean isVideoCodecConfig = FLVUtils.isVideoCodecConfig(amfPacket);

			int videoCodec = FLVUtils.getVideoCodec(amfPacket.getFirstByte());

			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.lastIndexOf("", 17 * 3), 
					streamName, amfPacket.getAbsTimecode(),
					isKeyFrame?JSON.lastIndexOf("", 11 - -62):JSON.lastIndexOf("", 39 * 13), isVideoCodecConfig?JSON.lastIndexOf("", 57 + 6):JSON.lastIndexOf("z{|}~", 101 + 21), videoCodec, amfPacket));
		}
		else if (packetType == 8)
		{
			boolean isAudioCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);
			int audioCodecId = FLVUtils.getAudioCodec(amfPacket.getFirstByte());

			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.lastIndexOf("", 914 / 139),
					streamName, amfPacket.getAbsTimecode(),
					isAudioCodecConfig?JSON.lastIndexOf("", 14 - -36):JSON.lastIndexOf("*+,-.", 17 - 7), audioCodecId, amfPacket));
		}
		else if (packetType == 18)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.lastIndexOf("", 422 / 130), streamName, amfPacket.getAbsTimecode(), amfPacket));
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(37 * 33, ""), amfPacket.getAbsTimecode(), streamName, amfPacket.getAbsTimecode(), amfPacket));
		}
	}

	/**
	 * Entry point for each incoming packet. Raw logging stops after debugRawPacketLimit packets,
	 * and a limit of 0 means no limit.
	 */
	public void handlePacket(IMediaStream stream, DvrAMFPacket amfPacket)
	{
		if (debugRawPackets && (debugRawPacketLimit == 0 || debugRawPacketCount < debugRawPacketLimit))
		{
			debugRawPacketCount++;
			logPacket(amfPacket);
		}
    	
		// With sorting enabled, the packet is queued with the current wall-clock time, and
		// whatever the sorter releases for that time is processed in order.
		if (packetSortTime <= 0)
			handlePacketSorted(stream, amfPacket);
		else
		{
	    	long currentTime = System.currentTimeMillis();
	    	packetSorter.addPacket(amfPacket, currentTime);
	    	List packets = packetSorter.getPackets(currentTime, packetSortTime);
	    	if (packets.size() > 0)
	    	{
	    		for(DvrAMFPacket p : (List<DvrAMFPacket>)packets)
	    		{
		    		this.handlePacketSorted(stream, p);
	    		}
	    	}
		}
	}
	
	/**
	 * Validates and classifies one packet, updates codec, timing and metadata state, and hands
	 * finished holders to handleHolder. Exceptions are logged so that the reject check at the end
	 * still runs.
	 */
	public void handlePacketSorted(IMediaStream stream, DvrAMFPacket amfPacket)
	{
		try
		{
			int packetType = amfPacket.getType();

			if (shouldIgnorePacket(amfPacket, packetType))
				return;
			
			long packetTimecode = amfPacket.getAbsTimecode();
			// Milliseconds times 90 gives 90 kHz ticks; for example, 1000 ms becomes 90000. Audio
			// may replace this with a sample-accurate value below.
			long packetPts = packetTimecode*90;
			int packetLen = amfPacket.getSize();
			if (packetLen <= 0)
				return;

			int videoCodec = -1;
			boolean isKeyFrame = false;
			boolean isConfigFrame = false;
			
			boolean addNewPacket = true;

			if (packetType == 18)
			{
				try 
				{
					byte dataBytes[] = amfPacket.getData();
					if (dataBytes != null && dataBytes.length > 0) 
					{
						int dataOffset = 0;
						// A leading zero byte is skipped before the AMF payload is parsed.
						if (dataBytes[0] == 0)
							dataOffset++;
						AMFDataList dataList = new AMFDataList(dataBytes, dataOffset, dataBytes.length-dataOffset);
						if (dataList.size() > 1)
						{
							if (dataList.get(0).getType() == 2)
							{
								String commandStr = dataList.getString(0);
								// If the first item is of type 2 and equals a fixed command name,
								// it is dropped so the next item can be checked as the metadata
								// name.
								if (commandStr.equals(Base64.subSequence(120 + 126, "")))
									dataList.remove(0);

								if (dataList.size() > 1)
								{
									if (dataList.get(0).getType() == 2)
									{
										String metaDataStr = dataList.getString(0);
										// The matching packet is kept and later preferred over
										// provider metadata in sendStreamMetadata.
										if (metaDataStr.equalsIgnoreCase(Base64.subSequence(5 * 17, "")))
											metadataPacket = amfPacket;
									}
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(45 * 31, "")+getStreamName()+JSON.lastIndexOf("", 37 * 5)+e.toString());
				}
			}

			// Publish codec ids are read from the stream once per enabled track, and only until
			// codecs are resolved.
			if (!codecsResolved)
			{
				if (publishVideoCodecId == -1 && canRecordVideo())
				{
					int videoCodec1 = stream.getPublishVideoCodecId();
					if (videoCodec1 != -1)
					{
						publishVideoCodecId = videoCodec1;

						WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(63 * 27, "")+getStreamName()+JSON.lastIndexOf("", 991 / 143)+FLVUtils.videoCodecToString(videoCodec1)+JSON.lastIndexOf("", 33 * 13)+isValidVideoCodec(videoCodec1));
					}
				}

				if (publishAudioCodecId == -1 && canRecordAudio())
				{
					int audioCodec1 = stream.getPublishAudioCodecId();
					if (audioCodec1 != -1)
					{
						publishAudioCodecId = audioCodec1;
						WMSLoggerFactory.getLogger(logClass).info(JSON.lastIndexOf("", 43 * 43)+getStreamName()+JSON.lastIndexOf("", 402 / 125)+FLVUtils.audioCodecToString(audioCodec1)+JSON.lastIndexOf("", 27 * 31)+isValidAudioCodec(audioCodec1));
					}
				}
			}

			int audioCodecId = -1;

			if (packetType == 9)
			{
				isConfigFrame = FLVUtils.isVideoCodecConfig(amfPacket);
				isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
				videoCodec = FLVUtils.getVideoCodec(amfPacket.getFirstByte());

				// For AVC (7) config packets, the AVCC record starts after the 5-byte FLV video
				// tag header.
				if (isConfigFrame && videoCodec == 7)
				{
					H264CodecConfigInfo vci  = null;
					// A packet of 5 bytes or fewer has no AVCC payload, so vci stays null and the
					// previous videoConfigInfo remains.
					if (amfPacket.getSize() > 5)
						vci = H264Utils.decodeAVCC(amfPacket.getData(), 5);
					
					if (vci != null)
					{
						int codecConfigSize = amfPacket.getSize()-5;
						byte codecConfigData[] = new byte[codecConfigSize];
						System.arraycopy(amfPacket.getData(), 5, codecConfigData, 0, codecConfigData.length);

						videoConfigInfo = new MediaCodecInfoVideo();
						videoConfigInfo.setCodecId(7);
						videoConfigInfo.setVideoLevel(vci.levelIDC);
						videoConfigInfo.setVideoProfile(vci.profileIDC);
						videoConfigInfo.setVideoWidth(vci.width);
						videoConfigInfo.setVideoHeight(vci.height);
						videoConfigInfo.setDisplayWidth(vci.displayWidth);
						videoConfigInfo.setDisplayHeight(vci.displayHeight);
						videoConfigInfo.setFrameRate(vci.frameRate);
						videoConfigInfo.setCodecConfig(codecConfigData);
					}
				}

				// The first key frame ends the wait. Earlier non-key frames are dropped, and a
				// config frame among them is remembered in videoConfigPacket.
				if (awaitingVideoKeyFrame)
				{
					if (isKeyFrame)
						awaitingVideoKeyFrame = false;
					else
					{
						addNewPacket = false;
						
						if (isConfigFrame)
							videoConfigPacket = amfPacket;
					}
				}
			}
			else if (packetType == 8)
			{
				isConfigFrame = FLVUtils.isAudioCodecConfig(amfPacket);

				audioCodecId = FLVUtils.getAudioCodec(amfPacket.getFirstByte());

				if (isConfigFrame)
				{
					// For AAC (10) config packets, the AudioSpecificConfig follows the
					// sound-format byte and the AAC packet-type byte.
					if (audioCodecId == 10)
					{
						aacConfigFrame = null;
						// Fewer than 4 bytes leaves aacConfigFrame null, which also turns off the
						// AAC PTS calculation below.
						if (amfPacket.getSize() >= 4)
							aacConfigFrame = AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2);

						if (aacConfigFrame != null)
						{	
							int codecConfigSize = amfPacket.getSize()-2;
							byte codecConfigData[] = new byte[codecConfigSize];
							System.arraycopy(amfPacket.getData(), 2, codecConfigData, 0, codecConfigData.length);

							audioConfigInfo = new MediaCodecInfoAudio();
							audioConfigInfo.setCodecId(10);
							audioConfigInfo.setAudioObjectType(aacConfigFrame.getProfileObjectType());
							audioConfigInfo.setAudioSamplesPerFrame(aacConfigFrame.getSampleCount());
							audioConfigInfo.setAudioChannels(aacConfigFrame.getChannels());
							audioConfigInfo.setAudioSampleFrequency(aacConfigFrame.getSampleRate());
							audioConfigInfo.setCodecConfig(codecConfigData);
						}
					}
				}
				else
				{
					// MP3 (2) has no config packet, so the first frame's header builds
					// audioConfigInfo; once that is set, later frames are not inspected here.
					if (audioCodecId == 2 && audioConfigInfo == null)
					{
						if (amfPacket.getSize() >= 5)
						{
							byte mp3HeaderRawBytes[] = new byte[4];
							MP3HeaderData mp3HeaderData = new MP3HeaderData();

							// The 4-byte MP3 frame header follows the single FLV sound-format
							// byte.
							System.arraycopy(amfPacket.getData(), 1, mp3HeaderRawBytes, 0, 4);

							int header = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderRawBytes, mp3HeaderData);
							if (header != 0)
							{
								MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);

								// Header mode 3 is single channel; every other mode is counted as
								// two channels.
								int channelCount = 2;
								switch (mp3HeaderData.h_mode)
								{
								case 0:
									channelCount = 2;
									break;
								case 1:
									channelCount = 2;
									break;
								case 2:
									channelCount = 2;
									break;
								case 3:
									channelCount = 1;
									break;
								}

								audioConfigInfo = new MediaCodecInfoAudio();
								audioConfigInfo.setCodecId(2);
								audioConfigInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
								audioConfigInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
								audioConfigInfo.setAudioChannels(channelCount);
								audioConfigInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
								audioConfigInfo.setCodecConfig(mp3HeaderRawBytes);
							}
						}
					}
				}
			}
			else if (packetType != 18)
				addNewPacket = false;

			// Only audio, video and data reach this point; other packet types were marked not to
			// be added.
			if (addNewPacket)
			{
				if (packetType == 9)
				{
					// Equal timecodes are accepted; only strictly earlier video is rejected.
					if (lastVideoTimecode < 0 || packetTimecode >= lastVideoTimecode)
					{
						// The oversized packet is skipped, and lastVideoTimecode and the reject
						// count stay unchanged.
						if (!isConfigFrame && amfPacket.getTimecode() > packetDurationMaximum)
						{
							WMSLoggerFactory.getLogger(logClass).warn(JSON.lastIndexOf("", 121 - 75)+this.getStreamName()+JSON.lastIndexOf("", 35 * 35)+amfPacket);
						}
						else
						{
							lastVideoTimecode = packetTimecode;

							if (!isConfigFrame)
								lastVideoFrameTimecode = packetTimecode;

							videoRejectCount = 0;

							if (addNewPacket)
							{
								// Metadata is written before the first accepted media of a stream
								// or reset.
								sendStreamMetadata(stream, packetTimecode);
								
								// Config frames update timing and codec info but never become
								// holders; their data travels as videoConfigInfo on later holders.
								if (!isConfigFrame)
								{
									DvrPacketHolder phv = new DvrPacketHolder(amfPacket, 9, videoCodec, isConfigFrame, packetTimecode, packetPts);
									phv.setUtcTimecode(amfPacket.getUtcTime());
									phv.setKey(isKeyFrame);
									phv.setCodecInfo(videoConfigInfo);
									
									handleHolder(phv);
								}
							}
						}
					}
					else
					{
						if (warnVideoOutOfOrder)
						{
							WMSLoggerFactory.getLogger(logClass).warn(JSON.lastIndexOf("", 37 * 51)+this.getStreamName()+Base64.subSequence(677 / 118, "")+packetTimecode+""+lastVideoTimecode);
							warnVideoOutOfOrder = false;
						}

						videoRejectCount++;
					}
				}
				else if (packetType == 8)
				{
					if (lastAudioTimecode < 0 || packetTimecode >= lastAudioTimecode)
					{
						if (!isConfigFrame && amfPacket.getTimecode() > packetDurationMaximum)
						{
							WMSLoggerFactory.getLogger(logClass).warn(JSON.lastIndexOf("", 104 + 95)+this.getStreamName()+Base64.subSequence(17 + 73, "")+amfPacket);
						}
						else
						{
							lastAudioTimecode = packetTimecode;
							
							if (!isConfigFrame)
								lastAudioFrameTimecode = packetTimecode;

							audioRejectCount = 0;

							// derive the audio PTS from the running sample count while it matches the timecodes
							if (packetLen >= 5 && audioCodecId == 2)
							{
								if (mp3HeaderBytes == null)
								{
									mp3HeaderBytes = new byte[4];
									mp3HeaderData = new MP3HeaderData();
								}

								System.arraycopy(amfPacket.getData(), 1, mp3HeaderBytes, 0, 4);

								int header = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3HeaderData);
								if (header != 0)
								{
									MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);

									int mp3Samples = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
									int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);

									// Example: at 44100 Hz with 1152 samples per frame and
									// mp3SampleCount 44100, the predicted time is
									// 45252*1000/44100, about 1026 ms. A packet at 1026 ms has
									// delta 0, so the PTS becomes round(45252*90000/44100) = 92351
									// and the count becomes 45252.
									if (mp3SampleRate != -1 && mp3SampleRate == sampleRate)
									{
										long mp3ASCTimecode = Math.round(((mp3SampleCount+mp3Samples)*1000.0)/mp3SampleRate);
										int deltaMS = (int)Math.abs(mp3ASCTimecode-packetTimecode);

										if (debugMP3Timecodes)
											System.out.println(JSON.lastIndexOf("", 1075 / 192)+deltaMS+JSON.lastIndexOf("", 103 - 20)+mp3ASCTimecode+""+packetTimecode+""+mp3SampleRate);

										// A tolerance of 1 ms absorbs the rounding of millisecond
										// timecodes; a larger gap means frames were lost or
										// timecodes jumped.
										if (deltaMS <= 1)
										{
											double aacASCPacketPTS = ((double)((mp3SampleCount+mp3Samples)*90000))/mp3SampleRate;
											packetPts = Math.round(aacASCPacketPTS);
											mp3SampleCount += mp3Samples;
										}
										else
										{											
											// Resynchronise the count to the packet's timecode;
											// this packet keeps the millisecond-based PTS.
											mp3SampleCount = Math.round((packetTimecode*sampleRate)/1000.0);
											if (debugMP3Timecodes)
												System.out.println(Base64.subSequence(3 * 61, "")+mp3SampleCount);
										}
									}
									else
									{
										mp3SampleRate = sampleRate;
										mp3SampleCount = Math.round((packetTimecode*mp3SampleRate)/1000.0);
									}
								}
							}
							else if (!isConfigFrame && audioCodecId == 10 && aacConfigFrame != null)
							{
								// Same scheme for AAC. Example: at 48000 Hz and 1024 samples per
								// frame, a start at 2000 ms gives base 96000. The next packet, at
								// 2021 ms, matches the predicted round(97024*1000/48000) = 2021,
								// so its PTS is 97024*90000/48000 = 181920.
								if (aacSampleRate != -1 && aacSampleRate == aacConfigFrame.getSampleRate())
								{
									long aacASCTimecode = Math.round(((audioPtsBase+aacConfigFrame.getSampleCount())*1000.0)/aacSampleRate);
									int deltaMS = (int)Math.abs(aacASCTimecode-packetTimecode);

									if (debugAACTimecodes)
										System.out.println(JSON.lastIndexOf("", 632 / 170)+deltaMS+Base64.subSequence(55 - 16, "")+aacASCTimecode+""+packetTimecode+""+aacSampleRate);

									if (deltaMS <= 1)
									{
										double aacASCPacketPTS = ((double)((audioPtsBase+aacConfigFrame.getSampleCount())*90000))/aacSampleRate;
										packetPts = Math.round(aacASCPacketPTS);
										audioPtsBase += aacConfigFrame.getSampleCount();
									}
									else
									{
										audioPtsBase = Math.round((packetTimecode*aacSampleRate)/1000.0);
										if (debugAACTimecodes)
											System.out.println(Base64.subSequence(884 / 163, "")+audioPtsBase);
									}
								}
								else
								{
									aacSampleRate = aacConfigFrame.getSampleRate();
									audioPtsBase = Math.round((packetTimecode*aacSampleRate)/1000.0);
								}								
							}

							if (addNewPacket)
							{
								DvrPacketHolder pha = null;

								sendStreamMetadata(stream, packetTimecode);
								
								// A group takes the timecode, PTS, codec info and UTC time of the
								// packet that opened it, and carries no packet of its own.
								if (pendingAudioGroup == null)
								{
									pendingAudioGroup = new DvrPacketHolder(null, 8, audioCodecId, false, packetTimecode, packetPts); 
									pendingAudioGroup.setCodecInfo(audioConfigInfo);
									pendingAudioGroup.setUtcTimecode(amfPacket.getUtcTime());
								}

								DvrPacketHolder pha2 = new DvrPacketHolder(amfPacket, 8, audioCodecId, isConfigFrame, packetTimecode, packetPts); 
								pha2.setCodecInfo(audioConfigInfo);
								pha2.setUtcTimecode(amfPacket.getUtcTime());

								// Config audio frames are built into pha2 but never added, so they
								// are not recorded.
								if (!isConfigFrame)
									pendingAudioGroup.addHolder(pha2);

								// With the default of 3, frames at 0, 23 and 46 ms become one
								// holder timed at 0 ms.
								if (pendingAudioGroup.getPacketCount() >= audioGroupCount)
								{
									pha = pendingAudioGroup;
									pendingAudioGroup = null;
								}

								if (pha != null)
								{
									this.handleHolder(pha);
								}
							}
						}
					}
					else
					{
						if (warnAudioOutOfOrder)
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(63 + 75, "")+this.getStreamName()+Base64.subSequence(-14 - 15, "")+packetTimecode+JSON.lastIndexOf("", 39 * 49)+lastAudioTimecode);
							warnAudioOutOfOrder = false;
						}

						audioRejectCount++;
					}
				}
				else if (packetType == 18)
				{
					// Late data packets are dropped silently and do not count toward the reject
					// limit.
					if (lastDataTimecode < 0 || packetTimecode >= lastDataTimecode)
					{
						lastDataTimecode = packetTimecode;
						
						sendStreamMetadata(stream, packetTimecode);
						
						// add metadata to holders
						if (!isConfigFrame)
						{
							DvrPacketHolder phd = new DvrPacketHolder(amfPacket, 18, -1, isConfigFrame, packetTimecode, packetPts);
							phd.setKey(isKeyFrame);
							phd.setUtcTimecode(amfPacket.getUtcTime());
							handleHolder(phd);
						}
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(41 + 126, "")+getStreamName()+JSON.lastIndexOf("", 729 / 106)+e.toString());
			e.printStackTrace();
		}

		// Runs even after an exception. More than 10 consecutive rejects on either track, for
		// example an 11th late video packet, resets the stream and forces a chunk break.
		if (audioRejectCount > 10 || videoRejectCount > 10)
		{
			WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(19 - -32, "")+getStreamName()+Base64.subSequence(358 / 63, "")+audioRejectCount+""+videoRejectCount+JSON.lastIndexOf("", 29 - 31));
			audioRejectCount = 0;
			videoRejectCount = 0;

			resetStream(stream);
		}
	}
	
	
	/**
	 * Drops packets of tracks disabled in initCapabilities; the method is protected, so subclasses
	 * can add filters.
	 */
	protected boolean shouldIgnorePacket(AMFPacket amfPacket, int packetType)
	{
		if (packetType == 8)
		{
			if (!canRecordAudio())
				return true;
		}
		else if (packetType == 9)
		{
			if (!canRecordVideo())
				return true;
		}
		else if (packetType == 18)
		{
			if (!canRecordData())
				return true;
		}
		
		return false;
	}

	/**
	 * Writes metadata at most once between resets, preferring the packet captured from the stream.
	 */
	private final void sendStreamMetadata(IMediaStream stream, long timecode)
	{
		if (!metadataSent)
		{
			AMFPacket adjustedData = null;

			if (metadataPacket != null)
				adjustedData = metadataPacket;
			else
				adjustedData = getStreamMetadata(stream, timecode);

			if (adjustedData != null)
				sendMetadata(timecode, adjustedData); // this sets metadataSent = true
			
			// Marked as sent even when no metadata was found, so provider lookup is not retried
			// until the next reset.
			metadataSent = true;						
		}
	}

	/**
	 * Asks the stream's metadata provider for start-of-stream packets and uses only the first;
	 * null when the stream, the provider or the list is empty.
	 */
	private final AMFPacket getStreamMetadata(IMediaStream stream, long timecodeStart)
	{
		if (stream == null)
			return null;
		
		IMediaStreamMetaDataProvider mdp = stream.getMetaDataProvider();
		if (mdp == null)
			return null;
		
		List<AMFPacket> metadataPackets = new ArrayList<AMFPacket>();
		mdp.onStreamStart(metadataPackets, timecodeStart);
		if (metadataPackets.size() <= 0)
			return null;
		
		return metadataPackets.get(0);
	}
	
	/**
	 * Applies one chunk decision. On a flush, it replays the whole buffer through
	 * handleHolderInternal with a buffer count of 0 so that held-back holders are written into the
	 * new chunk.
	 */
	public void handleHolder(DvrPacketHolder holder)
	{
		try
		{

			// The current buffer size lets handleHolderInternal apply maxSaveHolderSize.
			HandlerHolderResult res = handleHolderInternal(holder, pendingHolders.size());
			if (res.addToBuffer)
				pendingHolders.add(holder);
			
			if (!res.flushRequired)
				return;
		
			List<DvrPacketHolder> flushHolders = new ArrayList<DvrPacketHolder>();
			flushHolders.addAll(pendingHolders);
			pendingHolders.clear();
			
			List<DvrPacketHolder> rebufferHolders = new ArrayList<DvrPacketHolder>();
			
			int loopcount = 0;
			// Caps replay rounds at ten per buffered holder so that holders which keep triggering
			// breaks cannot loop forever.
			int loopmax = flushHolders.size()*10;
			
			while(flushHolders.size() > 0)
			{
				DvrPacketHolder phf = flushHolders.remove(0);
				// During replay, holders that ask to be buffered are collected in rebufferHolders
				// instead of pendingHolders.
				HandlerHolderResult res2 = handleHolderInternal(phf, 0);
				if (res2.addToBuffer)
				{
					rebufferHolders.add(phf);
				}
				
				if (res2.flushRequired)
				{
					// A break on the last holder ends the replay, and the rebuffered holders wait
					// in pendingHolders for the next flush.
					if (flushHolders.size() <= 0)
						break;
					
					// put rebuffered holders back at the front of the flush list
					flushHolders.addAll(0,rebufferHolders);
					
					rebufferHolders.clear();
	
					// When the cap is exceeded, the rebuffered holders and those still in the
					// flush list are dropped.
					if (++loopcount > loopmax)
					{
						rebufferHolders.clear();
						
						WMSLoggerFactory.getLogger(logClass).warn(JSON.lastIndexOf("", 927 / 220)+getStreamName()+JSON.lastIndexOf("", 6 + 61));

						if (debugTossedHolders)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(logClass);

							logger.warn(JSON.lastIndexOf("", 53 * 21)+getStreamName()+Base64.subSequence(604 / 130, ""));
							DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", phf);

							logger.warn(JSON.lastIndexOf("", 35 + 109));
							for(DvrPacketHolder h : pendingHolders)
							{
								DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", h);							
							}
						}
						
						break;
					}
					
				}
			}
			
			// Holders still waiting for a chunk boundary go back into the buffer.
			pendingHolders.addAll(rebufferHolders);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.lastIndexOf("", 70 + 106)+getStreamName()+Base64.subSequence(-45 - -14, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Only AVC (7) video is chunked; other video holders are discarded by handleHolderInternal.
	 */
	public boolean isValidVideoCodec(int videoCodecId)
	{
		return videoCodecId == 7;
	}

	/**
	 * Audio is chunked only for AAC (10) or MP3 (2).
	 */
	public boolean isValidAudioCodec(int audioCodecId)
	{
		return audioCodecId == 10 || audioCodecId == 2;
	}

	/**
	 * Decides for one holder whether to buffer it, write it to the current chunk or drop it, and
	 * whether a chunk boundary needs a flush. It first gates on codec resolution, then picks a
	 * break rule by which publish codecs are valid. Calls setChunkWriter must have been made
	 * before holders arrive here.
	 */
	public HandlerHolderResult handleHolderInternal(DvrPacketHolder holder, int holderBufferCount)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);

		long holderTimecode = holder.getPacketTimecode();
		long holderUtcTimecode = holder.getUtcTimecode();
		long holderPTS = holder.getPacketTimecode();
		int holderType = holder.getType();
		int holderCodec = holder.getCodec();

		long videoTimecodeOffset = 0;
		
		if (holderType == 9 && holder.getPacket() != null)
		{
			videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		}

		// With chunkBreakOnPTS on, video break checks use the timecode plus the composition offset
		// of the video packet.
		if (chunkBreakOnPTS)
			holderPTS += videoTimecodeOffset;
		
		// Audio uses this end time to sum real durations between groups.
		long holderEnd = holderTimecode + (long)holder.getDuration();
		
		// Until codecs resolve, every holder is buffered, and the resolving holder also requests a
		// flush.
		if (!codecsResolved)
		{
			boolean checkCodecs = false;
			
			if (holderType == 18)
			{
				checkCodecs = true;
				result.addToBuffer = true;
			}
			else
			{
				if (firstTimecode == -1)
					firstTimecode = holderTimecode;

				// Resolve once each enabled track has a publish codec id. With both tracks
				// enabled, both ids are required.
				if (
						(canRecordAudio() && canRecordVideo() && publishVideoCodecId != -1) && (publishAudioCodecId != -1) ||
						(canRecordAudio() && !canRecordVideo() && publishAudioCodecId != -1) ||
						(!canRecordAudio() && canRecordVideo() && publishVideoCodecId != -1)
					)
				{
					codecsResolved = true;
					result.addToBuffer = true;
					result.flushRequired = true;
					checkCodecs = true;
				}
				else if (holderBufferCount <= maxSaveHolderSize && holderTimecode-firstTimecode <= waitForCodecTime)
				{
					result.addToBuffer = true;
					checkCodecs = true;
				}
				else
				{
					// Limits exceeded: resolve with whatever ids are known, so the mode and break
					// rule follow those ids.
					codecsResolved = true;
					result.addToBuffer = true;
					result.flushRequired = true;
					checkCodecs = true;
				}
			}
			
			if (checkCodecs)
			{
				// chunkWriter is dereferenced here when audio is present and a video id is known,
				// so the writer must already be set.
				if (codecsResolved)
				{
					// check codec modes
					if (publishAudioCodecId == 2 && (publishVideoCodecId == -1 || !chunkWriter.canRecordVideo()))
					{
						chunkCodecMode = 2;
					}
					else if (publishAudioCodecId == 10 && (publishVideoCodecId == -1 || !chunkWriter.canRecordVideo()))
					{
						chunkCodecMode = 3;
					}
					else if (publishAudioCodecId == 1 && (publishVideoCodecId == -1 || !chunkWriter.canRecordVideo()))
					{
						chunkCodecMode = 4;
					}
				}
				
				// Holders only reach the chunk logic below through a later replay.
				return result;
			}
		}
		
		// Holders with an invalid codec return with both flags false, which drops them.
		if (holderType == 8)
		{
			if (!isValidAudioCodec(holderCodec))
				return result;			
		}
		else if (holderType == 9)
		{
			if (!isValidVideoCodec(holderCodec))
				return result;
			
			// In audio-only MP3 mode, video holders are dropped with a warning.
			if (chunkCodecMode == 2)
			{
				logger.warn(String.format(Base64.subSequence(51 * 19, ""), Base64.subSequence(55 * 9, ""), getStreamName()));
				return result;
			}
		}
	
		
		// Runs on the first holder after a boundary. It closes the previous chunk if needed and
		// clears all per-chunk tracking, so that holder starts a new chunk.
		if (chunkEndPending || chunkReady)
		{
			if (debugEnabled)
			{
				logger.info(String.format(Base64.subSequence(33 * 9, ""),
						JSON.lastIndexOf("", 115 - 19), getStreamName(), holderTimecode, lastAudioPacketTimecode));
			}

			// if end chunk is pending then end chunk using the current holder as the base
			if (chunkEndPending)
				endChunk(holderTimecode, lastAudioEndTimecode);

			lastAudioPacketTimecode = -1;
			lastAudioEndTimecode = -1;
			lastVideoKeyTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartPts = -1;
			chunkStartUtc = -1;
			chunkBreakPending = false;
			audioChunkInfo = null;
			audioChunkInfoSent = false;
			videoChunkInfo = null;
			videoChunkInfoSent = false;
			videoKeyCount = 0;
			audioPacketCount = 0;
			audioDurationSum = 0;

			chunkReady = false;
			chunkEndPending = false;
		}

		// The first holder of a chunk fixes its start time, start PTS and start UTC.
		if (chunkStartTimecode == -1)
		{
			chunkStartTimecode = holderTimecode;
			chunkStartPts = holderPTS;
		}

		if (chunkStartUtc == -1)
			chunkStartUtc = holderUtcTimecode;


		boolean breakTest = false;
		// With valid audio and video, video key frames arm a pending break, and the break is taken
		// once audio has caught up.
		if (isValidVideoCodec(publishVideoCodecId) && isValidAudioCodec(publishAudioCodecId))
		{
			boolean addCurrentHolder = false;
			
			if (holderType == 9)
			{
				// The audio count restarts on each video holder, so the audio-duration rule fires
				// only on long runs without video.
				audioPacketCount = 0;

				// Once a break is pending, all video is held for the next chunk; a key frame also
				// completes the break.
				if (chunkBreakPending)
				{
					result.addToBuffer = true;
					addCurrentHolder = holder.isKey();
				}
				else if (holder.isKey())
				{
					boolean keyTest = false;

					MediaCodecInfoVideo holderCodecInfoVideo = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (holderCodecInfoVideo != null)
					{
						if (videoChunkInfo != null && !videoChunkInfo.equals(holderCodecInfoVideo))
							keyTest = true;
						if (videoChunkInfo == null)
							videoChunkInfo = holderCodecInfoVideo;
					}

					if (resetPending)
					{
						keyTest = true;
						resetPending = false;
					}

					videoKeyCount++;

					// The first key frame of a chunk never arms a break.
					if (videoKeyCount > 1)
					{
						// Example: with the chunk starting at 10000 ms and chunkDurationMinimum
						// 1500, a key frame at PTS 11600 gives 1600 > 1500 and arms the break.
						// Key-count overflow, a backwards timecode or a codec change also arm it.
						if (keyTest
								|| videoKeyCount > maxChunkKeyCount
								|| holderTimecode < chunkStartTimecode
								|| (holderPTS-chunkStartTimecode) > chunkDurationMinimum 
								)
						{
							lastVideoKeyTimecode = holderTimecode;
							chunkBreakPending = true;
							result.addToBuffer = true;
						}
					}
				}
			}
			else if (holderType == 8)
			{
				audioPacketCount++;
				long audioPacketDuration = 0L;
				if (lastAudioEndTimecode >= 0)
					audioPacketDuration = holderEnd - lastAudioEndTimecode;
				else
					audioPacketDuration = 0L;

				// A negative gap between audio end times is replaced by a fixed 47.
				if (audioPacketDuration < 0)
					audioPacketDuration = 47;
				audioDurationSum += audioPacketDuration;

				if (audioChunkInfo == null)
					audioChunkInfo = (MediaCodecInfoAudio)holder.getCodecInfo();

				lastAudioEndTimecode = holderEnd;
				lastAudioPacketTimecode = holderTimecode;
			}

			// Break when at least 100 audio holders since the last video span chunkTargetDuration,
			// or when a pending break meets audio past the key frame, a full buffer or a new key
			// frame.
			if ((audioPacketCount >= 100 && audioDurationSum >= chunkTargetDuration)
					|| (chunkBreakPending &&
							(
									(lastAudioEndTimecode > lastVideoKeyTimecode)
									|| (holderBufferCount > maxSaveHolderSize)
									|| addCurrentHolder
									)
							)
					)
			{
				breakTest = true;

				// we missed the break so include the current holder (which is audio)
				if (holderType == 8)
					result.addToBuffer = true;
			}
		}
		else if (isValidVideoCodec(publishVideoCodecId))
		{
			// For valid video with no valid audio, a qualifying key frame breaks at once and is
			// held to open the next chunk.
			if (holder.isKey())
			{
				boolean keyTest = false;

				MediaCodecInfoVideo holderCodecInfoVideo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (holderCodecInfoVideo != null)
				{
					if (videoChunkInfo != null && !videoChunkInfo.equals(holderCodecInfoVideo))
						keyTest = true;
					if (videoChunkInfo == null)
						videoChunkInfo = holderCodecInfoVideo;
				}

				if (resetPending)
				{
					keyTest = true;
					resetPending = false;
				}

				videoKeyCount++;

				if (keyTest
						|| (holderBufferCount > maxSaveHolderSize)
						|| videoKeyCount > maxChunkKeyCount
						|| holderTimecode < chunkStartTimecode
						|| isChunkDurationMinimumReached(holderPTS)
					)
				{
					breakTest = true;
					lastVideoKeyTimecode = holderTimecode;
					chunkBreakPending = true;
					result.addToBuffer = true;
				}
			}
		}
		else
		{
			// For any other codec combination, chunks break by timecode alone. For example, with a
			// start at 0 and a target of 2000, a holder at 2001 ms breaks and is held.
			boolean chunkCompleted = false;

			if (resetPending)
			{
				chunkCompleted = true;
				resetPending = false;
			}

			if (chunkCompleted
					|| (holderBufferCount > maxSaveHolderSize)
					|| holderTimecode < chunkStartTimecode 
					|| isChunkTargetDurationReached(holderTimecode)
				)
			{
				breakTest = true;
				result.addToBuffer = true;
			}
		}

		// Holders not held back are written now; the chunk is started lazily by its first written
		// holder.
		if (!result.addToBuffer)
		{
			if (!chunkStarted)
			{
				if (debugEnabled)
					logger.info(JSON.lastIndexOf("", 666 / 101)+getStreamName()+Base64.subSequence(3 * 53, "")+chunkStartTimecode+JSON.lastIndexOf("", 46 - 33)+chunkStartUtc);

				// The chunk uses the start time and UTC of its first holder, not of the holder
				// being written.
				startChunk(chunkStartTimecode, chunkStartUtc);
				chunkStarted = true;
			}

			if (holder.getType() == 8 && audioChunkInfo == null)
				audioChunkInfo = (MediaCodecInfoAudio)holder.getCodecInfo();

			// Codec info is given to the writer at most once per chunk.
			if (audioChunkInfo != null && !audioChunkInfoSent)
			{
				chunkWriter.setCodecInfoAudio(audioChunkInfo);
				audioChunkInfoSent = true;
			}

			if (videoChunkInfo != null && !videoChunkInfoSent)
			{
				chunkWriter.setCodecInfoVideo(videoChunkInfo);
				videoChunkInfoSent = true;
			}
			
			boolean shouldAdd = true;
			
	    	// The writer may refuse a track even though the handler accepts it.
	    	switch(holder.getType())
	    	{
	    	case 8:
	    		if (!chunkWriter.canRecordAudio())
	    			shouldAdd = false;
	    		break;
	    	case 9:
	    		if (!chunkWriter.canRecordVideo())
	    			shouldAdd = false;
	    		break;
	    	case 18:
	    		if (!chunkWriter.canRecordData())
	    			shouldAdd = false;
	    		break;
	    	}
	    		
	    	if (shouldAdd)
	    		addToChunk(holder);
		}
		
		// If a chunk was started, endChunk is deferred to the next holder, which supplies the end
		// timecode. chunkReady makes that holder reset the per-chunk state.
		if (breakTest)
		{
			if (chunkStarted)
			{
				chunkEndPending = true;
				chunkStarted = false;
			}

			chunkReady = true;
			result.flushRequired = true;
		}
		
		return result;
	}

	private final boolean isChunkDurationMinimumReached(long timecode)
	{
		// Strictly greater: with a start at 0 and a minimum of 1500, 1500 is not reached but 1501
		// is.
		return (timecode - chunkStartTimecode) > this.chunkDurationMinimum;
	}

	private final boolean isChunkTargetDurationReached(long timecode)
	{
		return (timecode - this.chunkStartTimecode) > this.chunkTargetDuration;
	}

	/**
	 * Marks metadata as sent before delegating; calling it without a writer set fails.
	 */
	private final void sendMetadata(long timecode, AMFPacket adjustedData)
	{
		if (adjustedData != null)
		{
			metadataSent = true;
			chunkWriter.sendOnMetadata(timecode, adjustedData);
		}
	}
	
	private final void startChunk(long startTimecode, long startUtc)
	{
		chunkWriter.startChunk(chunkCodecMode, publishVideoCodecId, publishAudioCodecId, startTimecode, startUtc);
	}
		
	private final void endChunk(long endTimecode, long endUtc)
	{
		chunkWriter.endChunk(endTimecode, endUtc);
	}

	private final void addToChunk(DvrPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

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

	public int getChunkDurationMinimum()
	{
		return chunkDurationMinimum;
	}
	
	public void setPacketDurationMaximum(int packetDurationMaximum)
	{
		this.packetDurationMaximum = packetDurationMaximum;
	}
	
	public int getPacketDurationMaximum()
	{
		return this.packetDurationMaximum;
	}

	public void setChunkDurationMinimum(int chunkDurationMinimum)
	{
		this.chunkDurationMinimum = chunkDurationMinimum;
	}

	public int getChunkTargetDuration()
	{
		return chunkTargetDuration;
	}

	public void setChunkTargetDuration(int chunkTargetDuration)
	{
		this.chunkTargetDuration = chunkTargetDuration;
	}

	/**
	 * Must be called before holders flow; handleHolderInternal and the write helpers use the
	 * writer without null checks.
	 */
	public void setChunkWriter(IDvrPacketWriter chunkWriter)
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

	public boolean isDebugRawPackets()
	{
		return debugRawPackets;
	}

	/**
	 * A limit of 0 logs every raw packet while debugging is on.
	 */
	public void setDebugRawPackets(boolean debugRawPackets, int debugRawPacketLimit)
	{
		this.debugRawPackets = debugRawPackets;
		this.debugRawPacketLimit = debugRawPacketLimit;
	}
	
	public boolean isDebugTossedHolders()
	{
		return debugTossedHolders;
	}

	public void setDebugTossedHolders(boolean debugTossedHolders)
	{
		this.debugTossedHolders = debugTossedHolders;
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
	
	public boolean canRecordAudio()
	{
		return audioAllowed;
	}

	public boolean canRecordVideo()
	{
		return videoAllowed;
	}
	
	public boolean canRecordData()
	{
		return dataAllowed;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Takes effect on the next handlePacket call; 0 or less bypasses the sorter.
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
	 * Controls whether video break checks add the composition offset to the holder timecode.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}	

	/**
	 * Joins application name, instance name and stream name. Any exception while walking this
	 * chain yields an empty name.
	 */
	private final String buildStreamName(IMediaStream stream)
	{
		String streamName = "";
		try
		{
			streamName = stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
		}
		catch(Exception e)
		{}
		
		return streamName;
	}

	/**
	 * Never returns null, so log text concatenation stays consistent.
	 */
	private final String getStreamName()
	{
		if (streamName != null)
			return streamName;
		
		return "";
	}
	
}
