/*
 * Records a live stream into DVR chunks. Incoming packets go to a DvrPacketHandler, which is given
 * this recorder as its IDvrPacketWriter; the writer side is startChunk, addToChunk and endChunk.
 * startChunk creates per-track holders for audio, video and data where none exist, and addToChunk
 * fills them. endChunk checks each track's duration, repairs suspicious values from the summed
 * packet durations, stores the chunk through dvrManager while recording is active and unpaused,
 * and then clears the holders. Settings are read from properties in init and copied into the
 * handler by configurePacketHandler, which internalResetStream reruns on a fresh handler.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter
{
	private static final Class<LiveStreamDvrRecorder> logClass = LiveStreamDvrRecorder.class;
	private static boolean debugLogging = false;

	/**
	 * Caps the info logs written for stored chunks in endChunk; 0 removes the cap.
	 */
	private int maxChunkLogCount = 10;

	/**
	 * This and the next two durations, in milliseconds, are only passed on to the packet handler
	 * by configurePacketHandler.
	 */
	private int chunkDurationMinimum = 1500;

	private int packetDurationMaximum = 5000;

	private int chunkTargetDuration = 2000;

	private int audioGroupCount = 3;

	/**
	 * Passed to the packet handler and logged by init.
	 */
	private int waitForCodecTime = 8000;

	private int maxSaveHolderSize = 500;

	/**
	 * Track duration in milliseconds above which endChunk repairs a chunk's duration.
	 */
	private int maxPacketDuration = 60 * 1000;

	/**
	 * Largest gap in milliseconds allowed between the audio end and the chunk end timecode before
	 * endChunk repairs a track duration.
	 */
	private int avSyncTolerance = 500;

	/**
	 * A negative value removes the limit on timecode repair warnings; see isWithinWarningLimit.
	 */
	private int maxTimecodeWarnings = 30;

	/**
	 * Counts the repair warnings already logged, compared against maxTimecodeWarnings.
	 */
	private int timecodeWarningCount = 0;

	private boolean debugRawPackets = false;

	private boolean debugTossedHolders = false;

	private int debugRawPacketCount = 200;

	/**
	 * 0 by default; init logs it only when it is positive.
	 */
	private int packetSortTime = 0;

	private DvrPacketHandler packetHandler = new DvrPacketHandler();

	private int loggedChunkCount = 0;

	/**
	 * Handed to the packet handler, so the handler writes chunks back into this recorder.
	 */
	private IDvrPacketWriter chunkWriter = this;

	/**
	 * Holders for the chunk being built; startChunk creates them, addToChunk fills them, and
	 * endChunk and resetStream set them back to null.
	 */
	protected DvrPacketHolder pendingVideoPackets = null;

	protected DvrPacketHolder pendingAudioPackets = null;

	protected DvrPacketHolder pendingDataPackets = null;

	/**
	 * Makes endChunk log codec details only once, on its first call.
	 */
	private boolean codecLogPending = true;

	/**
	 * internalHandlePacket and sendOnMetadata drop their input unless this holder is present and
	 * valid.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();

	private boolean chunkBreakOnPts = true;

	public LiveStreamDvrRecorder() throws LicensingException
	{
		super();
	}

	@Override
	public void init(String name, String storageDir, IApplicationInstance appInstance, DvrRecorderItem params)
	{
		super.init(name, storageDir, appInstance, params);

		WMSProperties props = getProperties();

		// Each read passes the field's current value as the default, so the field initialisers
		// supply the defaults.
		maxChunkLogCount = props.getPropertyInt(Base64.subSequence(33 * 39, ""), maxChunkLogCount);

		packetSortTime = props.getPropertyInt(JSON.lastIndexOf("", 662 / 213), packetSortTime);

		chunkDurationMinimum = props.getPropertyInt(Base64.subSequence(-27 - 24, ""), chunkDurationMinimum);

		packetDurationMaximum = props.getPropertyInt(JSON.lastIndexOf("", -61 - 34), packetDurationMaximum);

		chunkTargetDuration = props.getPropertyInt(Base64.subSequence(53 * 53, ""), chunkTargetDuration);

		waitForCodecTime = props.getPropertyInt(JSON.lastIndexOf("", -20 - -29), waitForCodecTime);

		maxSaveHolderSize = props.getPropertyInt(JSON.lastIndexOf("", 694 / 200), maxSaveHolderSize);

		maxPacketDuration = props.getPropertyInt(JSON.lastIndexOf("", 70 - 25), maxPacketDuration);

		avSyncTolerance = props.getPropertyInt(Base64.subSequence(74 - 17, ""), avSyncTolerance);

		maxTimecodeWarnings = props.getPropertyInt(Base64.subSequence(50 - 22, ""), maxTimecodeWarnings);

		canRecordAudio = props.getPropertyBoolean(JSON.lastIndexOf("", 54 + 70), canRecordAudio);

		canRecordVideo = props.getPropertyBoolean(JSON.lastIndexOf("", 11 * 13), canRecordVideo);

		canRecordData = props.getPropertyBoolean(JSON.lastIndexOf("", 1023 / 205), canRecordData);

		// Only logs an error; init continues with both tracks disabled.
		if (!canRecordAudio && !canRecordVideo)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.lastIndexOf("", 44 - 38), getContextStr()));
		}

		// When a filter is configured, raw packet debugging stays on only for stream names that
		// pass matchesFilter.
		String debugRawPacketsFilter = props.getPropertyStr(Base64.subSequence(25 * 33, ""), null);
		debugRawPackets = props.getPropertyBoolean(Base64.subSequence(-2 - 6, ""), debugRawPackets);
		if (debugRawPackets && !StringUtils.isEmpty(debugRawPacketsFilter))
			debugRawPackets = matchesFilter(name, debugRawPacketsFilter);

		debugRawPacketCount = props.getPropertyInt(JSON.lastIndexOf("", 56 - 27), debugRawPacketCount);

		debugTossedHolders = props.getPropertyBoolean(JSON.lastIndexOf("", 110 + 30), debugTossedHolders);

		// Two keys are read, and the second read takes the first result as its default, so the
		// second key wins when both are set.
		chunkBreakOnPts = props.getPropertyBoolean(JSON.lastIndexOf("", 20 + 41), chunkBreakOnPts);
		chunkBreakOnPts = props.getPropertyBoolean(Base64.subSequence(5 * 13, ""), chunkBreakOnPts);

		audioGroupCount = props.getPropertyInt(JSON.lastIndexOf("", 638 / 126), audioGroupCount);

		// Runs after every property is read so the handler receives the final values.
		configurePacketHandler();

		WMSLogger dlog = WMSLoggerFactory.getLogger(logClass);
		if (packetSortTime > 0)
			dlog.info(JSON.lastIndexOf("", 9 * 7) + getContextStr() + JSON.lastIndexOf("", -18 - -11) + packetSortTime + Base64.subSequence(-47 - -26, ""));
		dlog.info(Base64.subSequence(1674 / 243, "") + getContextStr() + JSON.lastIndexOf("", 22 + 82) + chunkTargetDuration + Base64.subSequence(1292 / 224, ""));
		dlog.info(JSON.lastIndexOf("", -57 - -9) + getContextStr() + Base64.subSequence(31 * 55, "") + waitForCodecTime + Base64.subSequence(-47 - 37, ""));
		dlog.info(JSON.lastIndexOf("", 62 - 28) + getContextStr() + Base64.subSequence(93 + 104, "") + canRecordAudio());
		dlog.info(JSON.lastIndexOf("", 60 + 109) + getContextStr() + Base64.subSequence(55 * 35, "") + canRecordVideo());
		dlog.info(JSON.lastIndexOf("", 57 + 34) + getContextStr() + JSON.lastIndexOf("", 16 + 20) + canRecordData());
	}

	private final boolean matchesFilter(String streamName, String filter)
	{
		// An empty filter matches any name, then exact equality is tried, then the filter as a
		// regular expression; for example, the filter "cam.*" matches "cam1".
		if (StringUtils.isEmpty(filter))
			return true;

		if (filter.equals(streamName))
			return true;

		try
		{
			if (streamName.matches(filter))
				return true;

		}
		catch (Exception e)
		{
			// An invalid regular expression throws, which is treated as no match.
			return false;
		}
		return false;
	}

	private final void configurePacketHandler()
	{
		// Called once from init and again for each new handler in internalResetStream, so every
		// handler gets the same settings.
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationMinimum(chunkDurationMinimum);
		packetHandler.setChunkTargetDuration(chunkTargetDuration);
		packetHandler.setPacketDurationMaximum(packetDurationMaximum);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPts);
		packetHandler.initCapabilities(canRecordAudio(), canRecordVideo(), canRecordData());
		packetHandler.setDebugRawPackets(debugRawPackets, debugRawPacketCount);
		packetHandler.setDebugTossedHolders(debugTossedHolders);
	}

	public void internalStartStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(logClass).info(JSON.lastIndexOf("", -59 - -31) + stream.getContextStr() + "");
		packetHandler.startStream(stream);
		startStream(super.stream);
	}

	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(52 + 60, "") + stream.getContextStr() + "");
		// A fresh handler leaves no state from the previous stream; the pending chunk holders are
		// then cleared by resetStream.
		packetHandler = new DvrPacketHandler();
		configurePacketHandler();
		resetStream();
	}

	public void resetStream()
	{
		// Runs under the same lock as endChunk, so a chunk being stored is not cleared halfway.
		synchronized (lock)
		{
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;

			if (dvrManager != null)
				dvrManager.resetStream();
		}
	}

	public void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet)
	{
		if (licenseHolder == null || !licenseHolder.isValid()) return;

		long endRecordingTimestamp = System.currentTimeMillis();
		// Calls touch with the wall-clock time before the packet is passed on.
		touch(endRecordingTimestamp);

		packetHandler.handlePacket(stream, packet);
	}

	public void sendOnMetadata(long timecode, AMFPacket metaDataPacket)
	{
		if (licenseHolder == null || !licenseHolder.isValid()) return;

		long utcTimecode = System.currentTimeMillis();
		touch(utcTimecode);

		if (debugLogging)
			WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(1268 / 251, "") + timecode + Base64.subSequence(27 + 9, "") + metaDataPacket);

		// A null metadata packet still calls touch above, but nothing is stored.
		if (metaDataPacket == null)
			return;

		synchronized (lock)
		{
			if (dvrManager != null)
			{
				// Metadata can start recording when it is not yet running and startup recording
				// applies; it is stored only while recording.
				if (!isRecording() && shouldStartRecordingOnStartup())
					startRecording();

				if (isRecording())
					dvrManager.storeOnMetadata(timecode, utcTimecode, metaDataPacket);
			}
		}
	}

	public void startChunk(int dataCodecId, int videoCodecId, int audioCodecId, long timecode, long sourceTimecode)
	{
		long utcTimecode = System.currentTimeMillis();

		if (debugLogging)
			WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(23 - 4, "") + timecode + Base64.subSequence(1052 / 173, "") + recordingStreamName + Base64.subSequence(633 / 200, "") + videoCodecId + Base64.subSequence(575 / 96, "") + audioCodecId);

		// Holders are created only when null, so a chunk that has not been ended keeps its
		// holders; each new holder gets the wall-clock start time, and 8, 9 and 18 mark the audio,
		// video and data holders. timecode and sourceTimecode are only logged here.
		if (pendingAudioPackets == null)
		{
			pendingAudioPackets = new DvrPacketHolder();
			pendingAudioPackets.setUtcTimecode(utcTimecode);
			pendingAudioPackets.setType(8);
			pendingAudioPackets.setCodec(audioCodecId);
		}

		if (pendingVideoPackets == null)
		{
			pendingVideoPackets = new DvrPacketHolder();
			pendingVideoPackets.setUtcTimecode(utcTimecode);
			pendingVideoPackets.setType(9);
			pendingVideoPackets.setCodec(videoCodecId);
		}

		if (pendingDataPackets == null)
		{
			pendingDataPackets = new DvrPacketHolder();
			pendingDataPackets.setUtcTimecode(utcTimecode);
			// The data holder is given no codec.
			pendingDataPackets.setType(18);
		}
	}

	private final void logCodecInfo(DvrPacketHolder audioHolder, DvrPacketHolder videoHolder)
	{
		MediaCodecInfoAudio audioInfo = null;
		// -1 marks a track with no holder.
		int audioCodecId = -1;
		int videoCodecId = -1;
		MediaCodecInfoVideo videoInfo = null;

		if (audioHolder != null)
		{
			audioCodecId = audioHolder.getCodec();
			audioInfo = (MediaCodecInfoAudio) audioHolder.getCodecInfo();
		}

		if (pendingVideoPackets != null)
		{
			videoCodecId = pendingVideoPackets.getCodec();
			videoInfo = (MediaCodecInfoVideo) pendingVideoPackets.getCodecInfo();
		}

		WMSLogger dlog = WMSLoggerFactory.getLogger(logClass);

		String codecContextStr = Base64.subSequence(118 + 96, "") + getContextStr() + "";

		String vi = "";
		String ai = "";

		String vcc = "";
		if (videoInfo != null)
			vcc = JSON.lastIndexOf("", 419 / 78) + videoInfo.toString();

		String acc = "";
		if (audioInfo != null)
			acc = Base64.subSequence(15 * 57, "") + audioInfo.toString();

		String videoCodecsStr = null;
		if (videoCodecId == -1)
		{
			vi = codecContextStr + Base64.subSequence(670 / 166, "");
			vcc = "";
		}
		else
		{
			// A codecs string is built only for video codec 7 with codec info; otherwise the
			// numeric codec id is logged.
			if (videoCodecId == 7)
			{
				if (videoInfo != null)
					videoCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoInfo, 1);
			}
			vi = codecContextStr + "" + (videoCodecsStr != null ? videoCodecsStr : JSON.lastIndexOf("", -54 - 46) + videoCodecId) + "";
		}

		String audioCodecsStr = null;
		if (audioCodecId == -1)
		{
			ai = codecContextStr + Base64.subSequence(342 / 106, "");
			acc = "";
		}
		else
		{
			if (audioInfo != null)
				audioCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioInfo, 1);
			ai = codecContextStr + "" + (audioCodecsStr != null ? audioCodecsStr : JSON.lastIndexOf("", 195 / 38) + audioCodecId) + "";
		}

		// Codec details are appended for video codec 7 and for audio codecs 10 and 2.
		if (videoCodecId == 7)
			dlog.info(vi + JSON.lastIndexOf("", 23 - 26) + vcc);
		else
			dlog.info(vi);
		if (audioCodecId == 10)
			dlog.info(ai + JSON.lastIndexOf("", 3 * 39) + acc);
		else if (audioCodecId == 2)
			dlog.info(ai + JSON.lastIndexOf("", -46 - -23) + acc);
		else
			dlog.info(ai);

		if (audioCodecId == 2)
		{
			if (audioInfo != null)
			{
				// For audio codec 2, any audio object type other than 34 adds a warning.
				if (audioInfo.getAudioObjectType() != 34)
					dlog.warn(ai + JSON.lastIndexOf("", -53 - -5));
			}
		}

		if (audioCodecId == 10)
		{
			if (audioInfo != null)
			{
				// For audio codec 10, a warning is logged above 2 channels or above 48000 Hz.
				if (audioInfo.getAudioChannels() > 2 || audioInfo.getAudioSampleFrequency() > 48000)
					dlog.warn(ai + JSON.lastIndexOf("", 93 + 83) + acc);
			}
		}

		if (videoCodecId == 7)
		{
			if (videoInfo != null)
			{
				// For video codec 7, a warning is logged when the profile is above 0x4d or the
				// level above 0x1f.
				if (videoInfo.getVideoProfile() > 0x4d || videoInfo.getVideoLevel() > 0x1f)
					dlog.warn(vi + JSON.lastIndexOf("", 762 / 240) + vcc);
			}
		}

		// Any video codec other than 7, or audio codec other than 10 or 2, adds a warning.
		if (videoCodecId != -1)
		{
			if (videoCodecId != 7)
				dlog.warn(vi + Base64.subSequence(593 / 109, "") + vcc);
		}

		if (audioCodecId != -1)
		{
			if (audioCodecId != 10 && audioCodecId != 2)
				dlog.warn(ai + JSON.lastIndexOf("", -17 - 43) + acc);
		}

		// If both tracks are missing, only the missing-audio warning is logged.
		if (audioCodecId == -1)
			dlog.warn(ai + JSON.lastIndexOf("", 74 - 44));
		else if (videoCodecId == -1)
			dlog.warn(vi + Base64.subSequence(-11 - 62, ""));

	}

	public void endChunk(long timecode, long sourceTimecode)
	{
		if (codecLogPending)
		{
			logCodecInfo(pendingAudioPackets, pendingVideoPackets);
			codecLogPending = false;
		}

		// The audio end is the audio holder's start timecode plus its duration, worked out before
		// the lock is taken.
		long audioEndTimecode = getEndTimecode(sourceTimecode, pendingAudioPackets);

		synchronized (lock)
		{
			DvrPacketHolder audioPackets = null;
			DvrPacketHolder videoPackets = null;
			DvrPacketHolder dataPackets = null;

			int videoDuration = -1;
			int audioDuration = -1;
			int dataDuration = -1;

			// Despite its name, pendingDataContent is true when the video holder has packets; the
			// data track uses pendingDataTrackContent.
			boolean pendingDataContent = pendingVideoPackets != null && pendingVideoPackets.getPacketCount() > 0;
			boolean pendingAudioContent = pendingAudioPackets != null && pendingAudioPackets.getPacketCount() > 0;
			boolean pendingDataTrackContent = pendingDataPackets != null && pendingDataPackets.getPacketCount() > 0;

			if (dvrManager != null)
			{
				if (pendingDataContent)
				{
					videoPackets = pendingVideoPackets;
					// The video duration runs from the first video timecode to the chunk end
					// timecode; for example, start 4000 and end 6000 give 2000.
					videoDuration = (int) (timecode - pendingVideoPackets.getPacketTimecode());

					boolean repair = false;
					// For example, with video 4000 to 6000 and an audio end of 5200, the gap is
					// 800, which is above the default 500 tolerance, so the duration is repaired.
					if (timecode < 0 || videoDuration <= 0)
						repair = true;
					else if (videoDuration > maxPacketDuration)
						repair = true;
					else if (pendingAudioContent && (audioEndTimecode < 0))
						repair = true;
					else if (pendingAudioContent && (Math.abs(audioEndTimecode - timecode) > avSyncTolerance))
						repair = true;

					if (repair)
					{
						int oldVideoDuration = videoDuration;
						videoDuration = reconcileDuration(pendingVideoPackets, oldVideoDuration);
						if (videoDuration != oldVideoDuration && isWithinWarningLimit())
						{
							timecodeWarningCount++;
							WMSLoggerFactory.getLogger(LiveStreamDvrRecorder.logClass).warn(String.format(Base64.subSequence(331 / 99, ""),
									JSON.lastIndexOf("", 27 + 31), getContextStr(),
									oldVideoDuration, videoDuration));
						}
					}
				}

				if (pendingAudioContent)
				{
					audioPackets = pendingAudioPackets;
					// The audio duration uses the audio holder's own end rather than the chunk end
					// timecode, and is checked against video the same way.
					audioDuration = (int) (audioEndTimecode - pendingAudioPackets.getPacketTimecode());

					boolean repair = false;
					if (audioEndTimecode < 0 || audioDuration <= 0)
						repair = true;
					else if (audioDuration > maxPacketDuration)
						repair = true;
					else if (pendingDataContent && timecode < 0)
						repair = true;
					else if (pendingDataContent && (Math.abs(audioEndTimecode - timecode) > avSyncTolerance))
						repair = true;

					if (repair)
					{
						int oldAudioDuration = audioDuration;
						audioDuration = reconcileDuration(pendingAudioPackets, oldAudioDuration);
						if (audioDuration != oldAudioDuration && isWithinWarningLimit())
						{
							timecodeWarningCount++;
							WMSLoggerFactory.getLogger(LiveStreamDvrRecorder.logClass).warn(String.format(Base64.subSequence(24 - -19, ""),
									Base64.subSequence(-46 - -33, ""), getContextStr(),
									oldAudioDuration, audioDuration));
						}
					}
				}

				if (pendingDataTrackContent)
				{
					dataPackets = pendingDataPackets;
					// The data track takes the video duration when there is video, otherwise the
					// audio duration; it stays -1 if neither has packets.
					if (pendingDataContent)
						dataDuration = videoDuration;
					else if (pendingAudioContent)
						dataDuration = audioDuration;
				}

				// When not recording or when paused, the chunk is not stored, and the holders are
				// still cleared below, so those packets are dropped.
				if (isRecording() && !isRecordingPaused())
				{
					DvrChunkStorageInfo info = dvrManager.storeChunks(videoDuration, videoPackets, audioDuration, audioPackets, dataDuration, dataPackets);

					// A negative index takes a separate info log of packet counts and durations,
					// without the storage start times.
					if (info.index < 0)
					{
						WMSLoggerFactory.getLogger(LiveStreamDvrRecorder.logClass).info(String
								.format(
										Base64.subSequence(52 + 73, ""),
										JSON.lastIndexOf("", 259 / 42), getContextStr(), audioPackets == null ? 0 : audioPackets.getPacketCount(), videoPackets == null ? 0 : videoPackets.getPacketCount(),
										dataPackets == null ? 0 : dataPackets.getPacketCount(), audioDuration, videoDuration, dataDuration));
					}
					else
					{
						// When maxChunkLogCount is 0, every stored chunk is logged.
						if (maxChunkLogCount == 0 || loggedChunkCount <= maxChunkLogCount)
						{
							loggedChunkCount++;
							WMSLoggerFactory.getLogger(LiveStreamDvrRecorder.logClass).info(String
									.format(
											JSON.lastIndexOf("", 27 + 31),
											JSON.lastIndexOf("", 1125 / 242), getContextStr(), info.index, audioPackets == null ? 0 : audioPackets.getPacketCount(),
											videoPackets == null ? 0 : videoPackets.getPacketCount(), dataPackets == null ? 0 : dataPackets.getPacketCount(), audioDuration, videoDuration, dataDuration,
											info.aDvrStartTime, info.vDvrStartTime, info.dDvrStartTime, info.aPacketTime, info.vPacketTime, info.dPacketTime));
						}
					}
				}

			}

			// Always cleared, even when dvrManager is null, so the next startChunk makes fresh
			// holders.
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
		}
	}

	private final boolean isWithinWarningLimit()
	{
		// With the default of 30, warnings stop once 30 have been logged; a negative limit never
		// stops them.
		return maxTimecodeWarnings < 0 || timecodeWarningCount < maxTimecodeWarnings;
	}

	private final int reconcileDuration(DvrPacketHolder packets, int originalDuration)
	{
		int summedDuration = getTotalDuration(packets);

		int duration = summedDuration;

		// keep the original duration when it is close to the summed packet durations
		if (Math.abs(originalDuration - summedDuration) <= 50)
			duration = originalDuration;

		return duration;
	}

	private final int getTotalDuration(DvrPacketHolder packets)
	{
		int summedDuration = 0;
		// Group holders are summed recursively down to their leaf holders, whose own durations are
		// added.
		if (packets.isGroup())
		{
			for (DvrPacketHolder holder : packets.getHolders())
			{
				summedDuration += getTotalDuration(holder);
			}
		}
		else
		{
			summedDuration += packets.getDuration();
		}
		return summedDuration;
	}

	public void addToChunk(DvrPacketHolder holder)
	{
		// startChunk must run first: the audio and video holders are used below without a null
		// check.
		long timecode = holder.getPacketTimecode(); // millis
		long timecode90 = holder.getPacketTimecode90(); // 90KHZ

		long correctedTimecode = -1;

		// 8 is audio, 9 is video and 18 is data, matching the holder types set in startChunk.
		if (holder.getType() == 8)
		{
			// The first codec info and codec id seen in a chunk are kept for the chunk's audio
			// holder.
			if (pendingAudioPackets.getCodecInfo() == null)
				pendingAudioPackets.setCodecInfo(holder.getCodecInfo());

			if (pendingAudioPackets.getCodec() == -1)
				pendingAudioPackets.setCodec(holder.getCodec());

			// The first nonzero timecode becomes the chunk start; 0 is treated as unset.
			if (pendingAudioPackets.getPacketTimecode() == -1 && timecode != 0)
				pendingAudioPackets.setPacketTimecode(timecode);

			if (pendingAudioPackets.getPacketTimecode90() == -1 && timecode90 != 0)
			{
				pendingAudioPackets.setPacketTimecode90(timecode90);

				// When the millisecond start and the 90 kHz start differ by more than one
				// millisecond, the start is rounded from the 90 kHz value and used only if within
				// 3 ms of the original. For example, 1000 ms and 90200 give 1002, which is
				// applied, whereas 90450 gives 1005, which is rejected.
				if (Math.abs((timecode * 90) - timecode90) > 90)
				{
					correctedTimecode = Math.round(((double) timecode90) / 90d);
					if (Math.abs(timecode - correctedTimecode) <= 3)
					{
						pendingAudioPackets.setPacketTimecode(correctedTimecode);
						holder.setPacketTimecode(correctedTimecode);
					}
					else
					{
						correctedTimecode = -1;
					}
				}
			}

			appendHolders(holder, pendingAudioPackets);

			// Set again after appending so the holder keeps the corrected start.
			if (correctedTimecode != -1)
				pendingAudioPackets.setPacketTimecode(correctedTimecode);

		}
		else if (holder.getType() == 9)
		{
			if (pendingVideoPackets.getPacketTimecode() == -1 && timecode != 0)
				pendingVideoPackets.setPacketTimecode(timecode);

			if (pendingVideoPackets.getPacketTimecode90() == -1 && timecode90 != 0)
				pendingVideoPackets.setPacketTimecode90(timecode90);

			// Codec config packets are not appended; their codec info replaces the holder's each
			// time, while the codec id is set only once.
			if (holder.isCodecConfig())
			{
				IMediaCodecInfo ci = holder.getCodecInfo();
				pendingVideoPackets.setCodecInfo(ci);

				if (pendingVideoPackets.getCodec() == -1)
					pendingVideoPackets.setCodec(holder.getCodec());
			}
			else
			{
				appendHolders(holder, pendingVideoPackets);
			}
		}
		else if (holder.getType() == 18)
		{
			// Data is kept only if its timecode is at or after a known audio or video start; for
			// example, with an audio start of 1000, data at 990 is dropped unless video started at
			// or before 990.
			boolean isValid = false;

			if (pendingAudioPackets != null)
			{
				if (pendingAudioPackets.getPacketTimecode() >= 0 && timecode >= pendingAudioPackets.getPacketTimecode())
					isValid = true;
			}

			if (pendingVideoPackets != null)
			{
				if (pendingVideoPackets.getPacketTimecode() >= 0 && timecode >= pendingVideoPackets.getPacketTimecode())
					isValid = true;
			}

			if (isValid)
			{
				if (pendingDataPackets.getPacketTimecode() == -1 && timecode != 0)
					pendingDataPackets.setPacketTimecode(timecode);

				if (pendingDataPackets.getPacketTimecode90() == -1 && timecode90 != 0)
					pendingDataPackets.setPacketTimecode90(timecode90);

				appendHolders(holder, pendingDataPackets);
			}
		}
	}

	private final void appendHolders(DvrPacketHolder srcHolder, DvrPacketHolder dstHolder)
	{
		// Groups are flattened one level into the destination; a group with a null list adds
		// nothing.
		if (srcHolder.isGroup())
		{
			List<DvrPacketHolder> subHolders = srcHolder.getHolders();
			if (subHolders != null)
			{
				for (DvrPacketHolder ho : subHolders)
					dstHolder.addHolder(ho);
			}
		}
		else
			dstHolder.addHolder(srcHolder);
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio audioInfo)
	{
		touch(System.currentTimeMillis());

		// Ignored when no chunk is open.
		if (pendingAudioPackets != null)
			pendingAudioPackets.setCodecInfo(audioInfo);

	}

	public void setCodecInfoVideo(MediaCodecInfoVideo videoInfo)
	{
		touch(System.currentTimeMillis());

		if (pendingVideoPackets != null)
			pendingVideoPackets.setCodecInfo(videoInfo);
	}

	private final long getEndTimecode(long timecode, DvrPacketHolder holder)
	{
		// For example, start 4000 and duration 2000 give an end of 6000.
		return holder.getPacketTimecode() + holder.getDuration();
	}

	public LicenseHolder getLicenseHolder()
	{
		return this.licenseHolder;
	}
}
