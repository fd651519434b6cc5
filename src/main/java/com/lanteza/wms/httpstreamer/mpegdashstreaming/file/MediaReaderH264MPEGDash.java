/*
 * Turns an H.264/AAC MP4 file into MPEG-DASH output. indexFile reads the moov track data into an
 * index item (codec info, bitrates, dimensions and MIME type) and cuts the timeline into numbered
 * chunks, at video keyframes or at fixed lengths when there are none. fillChunkFromFile then asks
 * the base reader for one chunk's FLV-typed packets and rescales their timestamps. It can encrypt
 * them, and it writes either an initialization segment (chunk index -1) or a styp/sidx/moof/mdat
 * media segment into the chunk's fragment list. Both methods run under the inherited lock.
 * Settings are read on the first indexFile call, and AAC timestamp state carries over between
 * chunks.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashConstants;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashEncryptor;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Reader for one file that both builds the DASH chunk index and renders individual chunks from it;
 * the chunk numbers created by indexFile are the ones later compared against
 * indexItem.items.size() to detect the last chunk.
 */
public class MediaReaderH264MPEGDash extends MediaReaderH264HTTPBase implements IMediaReaderMPEGDash
{

	/**
	 * Milliseconds subtracted from the target, so a chunk is closed at the first keyframe at least
	 * target - slack past its start (10000 - 150 = 9850 ms by default).
	 */
	private int chunkDurationSlack = 150;
	/**
	 * Target chunk length in milliseconds, used both for keyframe cutting and for the fixed-length
	 * chunks of files without keyframes.
	 */
	private int chunkDurationTarget = 10000;
	/**
	 * How far, in milliseconds, the first keyframe at or after a requested play start may lie from
	 * it and still be used as the start.
	 */
	private int playStartTolerance = 500;

	/**
	 * True means the settings have not been read yet; readProperties clears it, so later calls
	 * return at once.
	 */
	private boolean propertiesLoaded = true;

	public MediaReaderH264MPEGDash()
	{
		super();
	}

	@Override
	public void open(String strType, String filePath)
	{
		// Set before super.open so the cursor type is in place when the base class opens the file.
		setCursorType(0);
		super.open(strType, filePath);
	}

	/**
	 * Overrides the chunking and file-read defaults from configuration. For each setting the
	 * application properties are read first and the HTTP-streamer properties then win, each lookup
	 * falling back to the current value. Without an application context the defaults stay, yet the
	 * flag is still cleared, so no retry happens.
	 */
	private final void readProperties(HTTPStreamerMPEGDashIndexItem indexItem)
	{
		if (!propertiesLoaded)
			return;

		IHTTPStreamerApplicationContext appCtx = indexItem.getIndex().getApplicationContext();
		if (appCtx != null)
		{
			WMSProperties config = appCtx.getProperties();
			WMSProperties sysConfig = appCtx.getAppInstance().getHTTPStreamerProperties();
			// The second lookup reuses the result of the first as its default, so an unset key in
			// the streamer properties keeps the application value.
			chunkDurationSlack = config.getPropertyInt(JSON.lastIndexOf("", 40 - -13), chunkDurationSlack);
			chunkDurationSlack = sysConfig.getPropertyInt(JSON.lastIndexOf("", 57 - -37), chunkDurationSlack);
			this.playStartTolerance = sysConfig.getPropertyInt(Base64.subSequence(180 / 42, ""), playStartTolerance);

			chunkDurationTarget = config.getPropertyInt(JSON.lastIndexOf("", 918 / 239), chunkDurationTarget);
			chunkDurationTarget = sysConfig.getPropertyInt(Base64.subSequence(68 - 37, ""), chunkDurationTarget);

			// Four lookups in a row, each taking the previous result as its fallback, so the last
			// one that is set decides the value.
			optimizeFileReads = config.getPropertyBoolean(JSON.lastIndexOf("", 1007 / 185), optimizeFileReads);
			optimizeFileReads = sysConfig.getPropertyBoolean(Base64.subSequence(780 / 126, ""), optimizeFileReads);
			optimizeFileReads = config.getPropertyBoolean(Base64.subSequence(661 / 104, ""), optimizeFileReads);
			optimizeFileReads = sysConfig.getPropertyBoolean(JSON.lastIndexOf("", -40 - -49), optimizeFileReads);

			optimizeFileReadsBufferSize = config.getPropertyInt(JSON.lastIndexOf("", 88 + 37), optimizeFileReadsBufferSize);
			optimizeFileReadsBufferSize = sysConfig.getPropertyInt(Base64.subSequence(104 + 61, ""), optimizeFileReadsBufferSize);
		}

		propertiesLoaded = false;
	}

	/**
	 * When set, indexFile prints each keyframe and each chunk boundary to standard output.
	 */
	boolean debugLog = false;

	/**
	 * Fills indexItem with stream metadata and its list of chunk entries
	 * (HTTPStreamerMPEGDashIndexItemH264, numbered from 1). Chunk entries carry start/stop times
	 * in milliseconds plus the first and last video sample, where -1 and -2 mark open-ended ends.
	 * Any exception is logged and leaves the item partly filled.
	 */
	public void indexFile(HTTPStreamerMPEGDashIndexItem indexItem)
	{
		// Done before taking the lock; it only runs its body on the first call.
		readProperties(indexItem);

		synchronized (lock)
		{
			try
			{
				QTAtommoov moovAtom = container.getMoovAtom();
				QTAtomtrak audioTrack = moovAtom.getAudioTrack(trackIndexAudio);
				QTAtomtrak videoTrack = moovAtom.getVideoTrack(trackIndexVideo);

				int audioBr = 0;
				int videoBr = 0;

				int width = -1;
				int height = -1;
				int displayWidth = -1;
				int displayHeight = -1;
				int avcLevel = -1;
				int avcProfile = -1;

				// Default MIME type, kept when a video track exists; audio-only files replace it
				// below.
				String contentType = Base64.subSequence(41 * 15, "");
				if (audioTrack != null)
				{
					int audioTimescaleMs = 48000;

					long audioTimescale = audioTrack.getMdiaAtom().getTimescale();

					// Track duration divided by its timescale gives seconds, so the bitrate below
					// comes out in bits per second: 1,000,000 bytes over 10.0 gives 800000.
					double audioDurationMs = (double) audioTrack.getMdiaAtom().getDuration() / (double) audioTimescale;
					long audioTotalTrackSize = cursor.audioGetTotalTrackSize();
					// A zero duration still passes this check and divides by zero; Math.round of
					// the resulting infinity clamps to Long.MAX_VALUE before the int cast.
					if (audioDurationMs >= 0.0)
					{
						audioBr = (int) Math.round(((double) audioTotalTrackSize * 8.0) / audioDurationMs);
						indexItem.setBitrateAudio(audioBr);

					}

					indexItem.setAudioLang(audioTrack.getLanguageStr());

					isPlayReadyEncryptedAudio = audioTrack.isPlayReadySampleInfo();

					QTAtomstbl stblAtom = null;

					if (audioTrack != null)
						stblAtom = audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();

					if (stblAtom != null)
					{

						MediaCodecInfoAudio codecInfoAudio = indexItem.getCodecInfoAudio();

						codecInfoAudio.setCodecId(audioCodec);
						codecInfoAudio.setAudioChannels(stblAtom.getAudioChannels());

						// Starts from the track timescale and 1024 samples per frame; for AAC
						// these are replaced by the decoded AudioSpecificConfig below.
						codecInfoAudio.setAudioSampleFrequency((int) audioTimescale);
						codecInfoAudio.setAudioSamplesPerFrame(1024);

						// FLV codec id 2 is MP3, given object type 34; anything else defaults to
						// AAC LC (2).
						if (audioCodec == 2)
							codecInfoAudio.setAudioObjectType(34);
						else
							codecInfoAudio.setAudioObjectType(2);

						ESDSData esdsData = stblAtom.getESDSData();
						if (esdsData != null)
						{
							byte[] audioConfigBytes = esdsData.getSpecData();
							if (audioConfigBytes != null)
							{
								codecInfoAudio.setCodecConfig(audioConfigBytes);

								// Only AAC (FLV codec 10) config bytes are decoded; for other
								// codecs the raw config is stored without decoding.
								if (audioCodec == 10)
								{
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioConfigBytes, 0);
									if (aacFrame != null)
									{
										codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
										codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
										codecInfoAudio.setAudioChannels(aacFrame.getChannels());
										// The decoded sample rate also becomes the index item's
										// sample rate set after this block; without a decodable
										// config it stays 48000.
										audioTimescaleMs = aacFrame.getSampleRate();
										codecInfoAudio.setAudioSampleFrequency(audioTimescaleMs);
									}
								}
							}
						}

						String codecsStr = MPEGDashUtils.codecInfoAudioToCodecsStr(codecInfoAudio, 1);
						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(JSON.lastIndexOf("", 39 * 7) + stream.getContextStr() + Base64.subSequence(23 - 54, "") + codecsStr + JSON.lastIndexOf("", 625 / 100) + FLVUtils.audioCodecToString(codecInfoAudio.getCodecId()) + Base64.subSequence(188 / 31, "") + codecInfoAudio.toString());


					}

					indexItem.setTimescaleAudio(audioTimescale);
					indexItem.setSampleRate(audioTimescaleMs);
				}

				if (videoTrack != null)
				{
					QTAtomstbl stblAtom = null;

					if (videoTrack != null)
						stblAtom = videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();

					// Stays 48.0 unless an AVCC box is present and the sample count over the
					// duration in seconds is positive.
					double frameRate = 48.0;

					long videoTimescale = videoTrack.getMdiaAtom().getTimescale();

					double videoDurationMs = (double) videoTrack.getMdiaAtom().getDuration() / (double) videoTimescale;
					long videoTotalTrackSize = cursor.videoGetTotalTrackSize();
					if (videoDurationMs >= 0.0)
					{
						videoBr = (int) Math.round(((double) videoTotalTrackSize * 8.0) / videoDurationMs);
						indexItem.setBitrateVideo(videoBr);
					}

					isPlayReadyEncryptedVideo = videoTrack.isPlayReadySampleInfo();

					if (stblAtom != null)
					{
						width = stblAtom.getFrameWidth();
						height = stblAtom.getFrameHeight();
						displayWidth = stblAtom.getDisplayWidth();
						displayHeight = stblAtom.getDisplayHeight();

						AVCCData avccData = stblAtom.getAVCCData();
						if (avccData != null)
						{
							avcLevel = avccData.getAvcLevel();
							avcProfile = avccData.getAvcProfile();

							MediaCodecInfoVideo codecInfoVideo = indexItem.getCodecInfoVideo();
							codecInfoVideo.setCodecId(videoCodec);
							codecInfoVideo.setVideoLevel(avccData.getAvcLevel());
							codecInfoVideo.setVideoProfile(avccData.getAvcProfile());
							codecInfoVideo.setVideoWidth(width);
							codecInfoVideo.setVideoHeight(height);
							codecInfoVideo.setDisplayWidth(displayWidth);
							codecInfoVideo.setDisplayHeight(displayHeight);

							codecInfoVideo.setFrameRate(stblAtom.getFrameRate());
							// Frames per second from samples over seconds, e.g. 3000 samples in
							// 120.0 s gives 25.0; it replaces the stbl frame rate only when
							// positive.
							frameRate = stblAtom.getSampleCount() / videoDurationMs;
							if (frameRate > 0)
							{
								codecInfoVideo.setFrameRate(frameRate);
							}

							byte[] avccBytes = avccData.getAvccBytes();
							if (avccBytes != null)
							{
								codecInfoVideo.setCodecConfig(avccBytes);
							}

							String codecsStr = MPEGDashUtils.codecInfoVideoToCodecsStr(codecInfoVideo, 1);
							WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(JSON.lastIndexOf("", 87 + 65) + stream.getContextStr() + Base64.subSequence(859 / 138, "") + codecsStr + JSON.lastIndexOf("", 1463 / 254) + codecInfoVideo.toString());

						}
					}

					indexItem.setTimescaleVideo(90000); // force to video time scale
					indexItem.setFrameRate(frameRate);
				}
				else
				{
					// Audio-only file: the MIME type depends on whether the audio is MP3 (codec 2)
					// or not.
					if (audioCodec == 2)
						contentType = JSON.lastIndexOf("", -47 - 37);
					else
						contentType = JSON.lastIndexOf("", 57 * 15);
				}

				indexItem.setDuration(duration);
				indexItem.setCalculatedBitrate(audioBr + videoBr);
				indexItem.setBitrate(audioBr + videoBr);

				// Each dimension and AVC value is only copied when positive, since -1 means no
				// video track or no stbl/AVCC data was found.
				if (width > 0)
				{
					indexItem.setWidth(width);
				}
				if (height > 0)
				{
					indexItem.setHeight(height);
				}
				if (displayWidth > 0)
				{
					indexItem.setDisplayWidth(displayWidth);
				}
				if (displayHeight > 0)
				{
					indexItem.setDisplayHeight(displayHeight);
				}
				if (avcLevel > 0)
				{
					indexItem.setAvcLevel(avcLevel);
				}
				if (avcProfile > 0)
				{
					indexItem.setAvcProfile(avcProfile);
				}

				indexItem.setMimeType(contentType);

				// A positive playStart and playDuration, in milliseconds, restrict the chunk list
				// to a sub-range of the file.
				long playStart = indexItem.getPlayStart();
				long playDuration = indexItem.getPlayDuration();

				int videoKeyFrameCount = cursor.getVideoKeyFrameCount();
				if (videoKeyFrameCount > 0)
				{
					int idx = 0;
					long videoKeyFrameTime = 0;
					long videoKeyFrameSamplePos = 0;
					long lastVideoKeyFrameTime = 0;
					long lastVideoKeyFrameSamplePos = 0;

					int chunkItem = 0;
					long startTimecode = 0;
					long nextTimecode = 0;
					long startVideoSample = 0;
					// Cleared only when the playDuration cut emits the final chunk itself, which
					// suppresses the trailing chunk added after the loop.
					boolean processedLastEntry = true;

					for (int i = 0; i < videoKeyFrameCount; i++)
					{
						videoKeyFrameSamplePos = cursor.getVideoKeyFrameSample(i);
						// Negative sample positions are skipped without affecting idx or any chunk
						// state.
						if (videoKeyFrameSamplePos >= 0)
						{
							videoKeyFrameTime = cursor.videoSampleToTimecode(videoKeyFrameSamplePos);
							videoKeyFrameTime = cursor.videoTimecodeToTimeMillis(videoKeyFrameTime);
							
							// Before the first keyframe is taken, keyframes earlier than playStart
							// are only remembered. The first one at or after playStart becomes the
							// chunk start if within playStartTolerance, otherwise the last
							// keyframe before playStart is used. Example: playStart 5000 and
							// keyframes at 4000 and 6000, 6000 - 5000 = 1000 is not below 500, so
							// the first chunk starts at 4000.
							if (idx == 0 && playStart > 0)
							{
								if (videoKeyFrameTime < playStart)
								{
									lastVideoKeyFrameTime = videoKeyFrameTime;
									lastVideoKeyFrameSamplePos = videoKeyFrameSamplePos;
									continue;
								}

								if (Math.abs(videoKeyFrameTime - playStart) < playStartTolerance)
								{
									startTimecode = videoKeyFrameTime;
									startVideoSample = videoKeyFrameSamplePos;
								}
								else
								{
									startTimecode = lastVideoKeyFrameTime;
									startVideoSample = lastVideoKeyFrameSamplePos;
								}
							}
							idx++;

							// The first keyframe at or past the end of the requested range closes
							// one last chunk ending at the range end (capped at the file duration)
							// and ends the scan. Its last sample is -2.
							if (playDuration > 0 && videoKeyFrameTime >= playStart + playDuration)
							{
								HTTPStreamerMPEGDashIndexItemH264 indexItem2 = new HTTPStreamerMPEGDashIndexItemH264();
								chunkItem++;
								indexItem2.setIndex(chunkItem);
								indexItem2.setStartTimecode(startTimecode);
								indexItem2.setStopTimecode(Math.min(playStart + playDuration, duration));
								indexItem2.setStartVideoSample(startVideoSample);
								indexItem2.setLastVideoSample(-2L);
								indexItem.addIndexItem(indexItem2);
								processedLastEntry = false;
								break;
							}

							if (debugLog)
							{
								System.out.println(Base64.subSequence(79 - 77, "") + videoKeyFrameTime + Base64.subSequence(222 / 52, "") + i + JSON.lastIndexOf("", 6 + 69));
							}

							// Closes a chunk at the first keyframe at least target - slack after
							// its start. With keyframes every 3000 ms and the 9850 ms threshold,
							// the first chunk is [0, 12000]; with keyframes every 2000 ms it is
							// [0, 10000].
							if (videoKeyFrameTime - startTimecode >= chunkDurationTarget - chunkDurationSlack)
							{
								HTTPStreamerMPEGDashIndexItemH264 indexItem2 = new HTTPStreamerMPEGDashIndexItemH264();
								chunkItem++;

								indexItem2.setIndex(chunkItem);
								indexItem2.setStartTimecode(startTimecode);
								indexItem2.setStopTimecode(videoKeyFrameTime);
								indexItem2.setStartVideoSample(startVideoSample);
								// The stop keyframe is recorded as the last sample and also
								// becomes the next chunk's start sample, so consecutive chunks
								// share the boundary keyframe position.
								indexItem2.setLastVideoSample(videoKeyFrameSamplePos);

								indexItem.addIndexItem(indexItem2);

								if (debugLog)
								{
									long chunkDuration = videoKeyFrameTime - startTimecode;
									nextTimecode += chunkDuration;
									System.out.println(JSON.lastIndexOf("", 27 - 40) + chunkItem + Base64.subSequence(55 * 49, "") + startTimecode + Base64.subSequence(55 * 49, "") + videoKeyFrameTime + JSON.lastIndexOf("", 287 / 44) + chunkDuration + Base64.subSequence(45 * 61, "") + startVideoSample
											+ Base64.subSequence(51 - -59, "") + videoKeyFrameSamplePos);
								}

								startTimecode = videoKeyFrameTime;
								startVideoSample = videoKeyFrameSamplePos;
							}
						}
					}

					// Whatever follows the last cut becomes a final chunk running to the file end,
					// or to the end of the requested range, with last sample -1.
					if (processedLastEntry && videoKeyFrameCount > 0)
					{
						HTTPStreamerMPEGDashIndexItemH264 indexItem2 = new HTTPStreamerMPEGDashIndexItemH264();
						chunkItem++;
						indexItem2.setIndex(chunkItem);
						indexItem2.setStartTimecode(startTimecode);
						if (playDuration > 0)
						{
							indexItem2.setStopTimecode(Math.min(playStart + playDuration, duration));
						}
						else
						{
							indexItem2.setStopTimecode(duration);
						}
						indexItem2.setStartVideoSample(startVideoSample);
						indexItem2.setLastVideoSample(-1);
						indexItem.addIndexItem(indexItem2);

						if (debugLog)
						{
							long endTimecode = duration;
							long nextDuration = (endTimecode - startTimecode);
							nextTimecode += nextDuration;

							System.out.println(JSON.lastIndexOf("", 117 + 84) + chunkItem + Base64.subSequence(-54 - 5, "") + startTimecode + JSON.lastIndexOf("", 899 / 148) + duration + Base64.subSequence(49 * 55, "") + nextDuration + JSON.lastIndexOf("", 32 + 3) + startVideoSample + JSON.lastIndexOf("", 682 / 102));
						}
					}

					if (debugLog)
						System.out.println(Base64.subSequence(45 * 27, "") + duration + Base64.subSequence(46 - -40, "") + nextTimecode);

				}
				else
				{
					// No video keyframes, as in audio-only files: the timeline is cut into fixed
					// chunkDurationTarget pieces from playStart. With duration 25000 and target
					// 10000 this gives [0,10000], [10000,20000], [20000,25000]; the last piece is
					// shortened, and sample fields are -1.
					long nextTimecode = 0;
					if (playStart > 0)
					{
						nextTimecode = playStart;
					}

					long startTimecode = 0;

					int idx = 0;
					long maxDuration = duration;
					if (playDuration > 0)
					{
						maxDuration = Math.min(duration, playStart + playDuration);
					}

					do
					{
						long targetDuration = chunkDurationTarget;

						if ((nextTimecode + targetDuration) > maxDuration)
							targetDuration = maxDuration - nextTimecode;

						// Stops when playStart is already at or past the end, so no empty chunk is
						// added.
						if (targetDuration <= 0)
							break;

						HTTPStreamerMPEGDashIndexItemH264 indexItem2 = new HTTPStreamerMPEGDashIndexItemH264();
						idx++;
						indexItem2.setIndex(idx);
						startTimecode = nextTimecode;
						indexItem2.setStartTimecode(startTimecode);
						indexItem2.setStopTimecode(nextTimecode + targetDuration);
						indexItem2.setStartVideoSample(-1);
						indexItem2.setLastVideoSample(-1);
						indexItem.addIndexItem(indexItem2);

						nextTimecode += targetDuration;
					}
					while (nextTimecode < maxDuration);
				}

				IHTTPStreamerSession session = indexItem.getIndex().getHttpStreamerSession();
				if (session != null)
				{
					// Duration is in milliseconds here, the same unit as the keyframe times, so
					// dividing by 1000.0 gives seconds for the session file info.
					HTTPStreamerFileInfo info = new HTTPStreamerFileInfo(indexItem.getStreamName(), length, duration / 1000.0);
					session.putFileInfo(indexItem.getStreamName(), info);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(JSON.lastIndexOf("", 197 / 31) + e.toString());
			}
		}
	}

	/**
	 * Routes chunk creation; since transcodeParams is a local set to null, every call goes to
	 * fillChunkFromFile.
	 */
	public void fillChunk(HTTPStreamerMPEGDashIndexItem indexItem, IHTTPStreamerMPEGDashIndexItem indexItem2, MPEGDashDashChunk chunk, IMPEGDashEncryptor drmEncryptor)
	{

		Object transcodeParams = null;

		if (transcodeParams != null)
		{
			fillChunkTranscode(indexItem, indexItem2, chunk, drmEncryptor);
		}
		else
		{
			fillChunkFromFile(indexItem, indexItem2, chunk, drmEncryptor);
		}
	}

	public void fillChunkTranscode(HTTPStreamerMPEGDashIndexItem indexItem, IHTTPStreamerMPEGDashIndexItem indexItem2, MPEGDashDashChunk chunk, IMPEGDashEncryptor drmEncryptor)
	{
	}

	/**
	 * Decoded AAC config of the most recent chunk, plus the running sample-based timestamp used to
	 * keep AAC frame times continuous. These fields live on the reader instance, so they carry
	 * over from one fillChunkFromFile call to the next.
	 */
	private AACFrame aacFrame = null;
	private int lastSampleRate = -1;
	private long nextAudioTimestamp = -1;

	/**
	 * When set, the AAC timestamp checks print their drift and resync values.
	 */
	private boolean debugAudio = false;

	/**
	 * Builds one DASH segment for indexItem2's time range into chunk's fragment list. Chunk index
	 * -1 produces an initialization segment (ftyp + moov); any other index produces a media
	 * segment whose sample bytes follow the mdat header as separate fragments. Errors are logged
	 * and printed, leaving whatever fragments were already added.
	 */
	public void fillChunkFromFile(HTTPStreamerMPEGDashIndexItem indexItem, IHTTPStreamerMPEGDashIndexItem indexItem2, MPEGDashDashChunk chunk, IMPEGDashEncryptor drmEncryptor)
	{
		synchronized (lock)
		{
			try
			{
				MediaCodecInfoAudio codecInfoAudio = indexItem.codecInfoAudio;
				MediaCodecInfoVideo codecInfoVideo = indexItem.codecInfoVideo;

				long chunkId = chunk.getChunkIndex();
				int chunkType = chunk.getChunkType();

				// Chunk numbers start at 1 in indexFile, so the chunk whose index equals the entry
				// count is the last one; it gets an extra compatible brand below.
				boolean isLastChunk = indexItem.items.size() == chunk.getChunkIndex() ? true : false;

				IHTTPStreamerSession session = null;
				IHTTPStreamerMPEGDashIndex streamIndex = indexItem.getIndex();
				if (streamIndex != null)
					session = streamIndex.getHttpStreamerSession();
				MediaReaderH264Chunk chunkH264 = new MediaReaderH264Chunk();
				chunkH264.timecodeStart = chunkH264.startTimecode = indexItem2.getStartTimecode();
				chunkH264.timecodeDuration = indexItem2.getStopTimecode() - chunkH264.timecodeStart;
				chunkH264.sampleVideoStart = chunkH264.startSample = ((HTTPStreamerMPEGDashIndexItemH264) indexItem2).getStartVideoSample();
				chunkH264.sampleVideoStop = chunkH264.endSample = ((HTTPStreamerMPEGDashIndexItemH264) indexItem2).getLastVideoSample();
				chunkH264.chunkDurationTarget = chunkDurationTarget;

				chunkH264.startTimecode = chunkH264.timecodeStart;
				chunkH264.endTimecode = indexItem2.getStopTimecode();
				chunkH264.startSample = chunkH264.sampleVideoStart;
				chunkH264.endSample = chunkH264.sampleVideoStop;

				// An unknown chunk type leaves the include flags at the chunk's defaults.
				switch (chunkType)
				{
					case IMPEGDashConstants.CHUNK_TYPE_MEDIA:
						{
							chunkH264.includeVideo = true;
							chunkH264.includeAudio = true;
							break;
						}
					case IMPEGDashConstants.CHUNK_TYPE_VIDEO:
						{
							chunkH264.includeVideo = true;
							chunkH264.includeAudio = false;
							break;
						}
					case IMPEGDashConstants.CHUNK_TYPE_AUDIO:
						{
							chunkH264.includeVideo = false;
							chunkH264.includeAudio = true;
							break;
						}
				}

				chunkH264.includeData = false;

				// Base-class call that reads the packets for the chunk's time and sample range
				// into chunkH264.packets; everything below works from that list.
				fillChunk(session, chunkH264);

				HTTPStreamerPendingFragment videoFragment = new HTTPStreamerPendingFragment();
				HTTPStreamerPendingFragment audioFragment = new HTTPStreamerPendingFragment();

				long videoLastTimecode = -1;
				long videoMaxFrameDuration = -1;
				long audioLastTimecode = -1;
				long audioMaxFrameDuration = -1;

				// Video and the written fragment timescale are 90 kHz; audio switches to its
				// sample frequency when codec info exists, so audio timestamps are in samples.
				long timecodeTimescale = 90000;
				long videoTimescale = timecodeTimescale;
				long audioTimescale = timecodeTimescale;

				int audioSampleCount = 0;
				int videoSampleCount = 0;
				int videoKeyFrameCount = 0;

				if (codecInfoAudio != null)
				{
					audioTimescale = codecInfoAudio.getAudioSampleFrequency();
					byte[] configBytes = codecInfoAudio.getCodecConfig();
					if (configBytes != null)
						aacFrame = AACUtils.decodeAACCodecConfig(configBytes, 0);
				}

				List<MPEGDashSampleAuxiliaryData> audioSampleAuxData = new ArrayList<MPEGDashSampleAuxiliaryData>();
				List<MPEGDashSampleAuxiliaryData> videoSampleAuxData = new ArrayList<MPEGDashSampleAuxiliaryData>();

				for (MediaReaderH264Packet packet : chunkH264.packets)
				{
					int packetType = packet.getPacketType();
					AMFPacket amfPacket = packet.getPacket();
					int packetSize = amfPacket.getSize();
					byte[] packetData = amfPacket.getData();
					long timecode = amfPacket.getAbsTimecode();
					// Packet times are in milliseconds: 2000 ms becomes 180000 at 90 kHz and 88200
					// at a 44100 Hz audio rate.
					long videoTimecode = timecode * videoTimescale / 1000L;
					long audioTimecode = timecode * audioTimescale / 1000L;

					// FLV tag types: 8 is audio and 9 is video.
					if (packetType == 8)
					{

						if (FLVUtils.getAudioCodec(amfPacket) == 10)
						{
							if (!FLVUtils.isAudioCodecConfig(amfPacket))
							{
								// keep AAC timestamps continuous by counting samples per frame
								if (aacFrame != null)
								{
									// A new or changed sample rate seeds the running sample
									// counter from the packet time. After that each frame's time
									// is predicted as previous + samples per frame. Example at
									// 48000 Hz with 1024 samples: 1000 ms seeds 48000. A frame at
									// 1021 ms predicts 49024, or 1021 ms after rounding, so diff 0
									// and its timestamp becomes 49024 scaled to the audio
									// timescale. A gap of more than 1 ms reseeds instead and keeps
									// the millisecond-derived time.
									if (lastSampleRate == -1 || lastSampleRate != aacFrame.getSampleRate())
									{
										lastSampleRate = aacFrame.getSampleRate();
										nextAudioTimestamp = Math.round(timecode * lastSampleRate / 1000.0);
									}
									else
									{
										long tsPlus = nextAudioTimestamp + aacFrame.getSampleCount();
										long timeOff = Math.round(tsPlus * 1000.0 / lastSampleRate);
										int diff = (int) Math.abs(timeOff - timecode);
										if (debugAudio)
											System.out.println(Base64.subSequence(1414 / 222, "") + diff + JSON.lastIndexOf("", 1255 / 187) + timeOff + "" + timecode + "" + lastSampleRate);
										if (diff <= 1)
										{
											audioTimecode = Math.round((double) (tsPlus * audioTimescale) / lastSampleRate);
											nextAudioTimestamp = tsPlus;
										}
										else
										{
											// resync
											nextAudioTimestamp = Math.round(timecode * lastSampleRate / 1000.0);
											if (debugAudio)
												System.out.println(Base64.subSequence(67 + 32, "") + nextAudioTimestamp);
										}
									}
								}
							}
						}
					}

					if (packetType == 9)
					{
						if (chunkType == IMPEGDashConstants.CHUNK_TYPE_MEDIA || chunkType == IMPEGDashConstants.CHUNK_TYPE_VIDEO)
						{
							if (!FLVUtils.isVideoCodecConfig(amfPacket))
							{
								// Skips the 5-byte FLV AVC video tag header (frame type/codec,
								// packet type, composition time), leaving length-prefixed NAL
								// units.
								int inOffset = 5;
								int inSize = packetSize - inOffset;

								// Composition time offset converted from milliseconds to 90 kHz
								// ticks, e.g. 40 ms becomes 3600.
								int timecodeOffset = (FLVUtils.getVideoTimecodeOffset(amfPacket) * (int) timecodeTimescale) / 1000;

								int videoFrameType = FLVUtils.getFrameType(amfPacket.getFirstByte());
								PacketFragmentList videoFragmentList = new PacketFragmentList();
								// Splits each 4-byte-length-prefixed NAL unit into a clear part
								// and an encrypted part, recording both sizes as a subsample in
								// the sample's auxiliary data. The fragment list alternates
								// original clear bytes with the encryptor's output, which requires
								// each encryptData result to hold exactly encryptedDataSize bytes.
								if (drmEncryptor != null)
								{
									// from here on inSize is the end position of the payload in packetData
									inSize += 5;
									MPEGDashSampleAuxiliaryData sampleAuxData = new MPEGDashSampleAuxiliaryData();
									sampleAuxData.iv = drmEncryptor.startEncryption();

									int inPos = inOffset;
									// Stops when the end is reached or fewer than 4 bytes remain
									// for another length prefix.
									while (inPos != inSize && inPos + 4 <= inSize)
									{
										int naluSize = BufferUtils.byteArrayToInt(packetData, inPos, 4);

										if (naluSize > 0 && inPos + naluSize + 4 <= inSize)
										{
											MPEGDashSampleAuxiliaryData.MPEGDashSubSample subSample = sampleAuxData.new MPEGDashSubSample();
											// The low five bits of the first NAL byte are the
											// H.264 NAL unit type; only coded slices (5 IDR, 1
											// non-IDR) are encrypted, all other NAL units stay
											// fully clear.
											switch (packetData[inPos + 4] & 0x1F)
											{
												case 5:
												case 1:
													// The clear part is the remainder modulo the cipher
													// block size, so the encrypted part is a whole
													// number of blocks. It is raised by a block when
													// under 5 so the length prefix and NAL header byte
													// stay clear. Example with block 16: NAL 1000 bytes
													// gives 1004 % 16 = 12 clear, 992 encrypted; NAL
													// 1020 gives 0, raised to 16 clear, 1008 encrypted.
													subSample.clearDataSize = (4 + naluSize) % drmEncryptor.getBlockSize();
													if (subSample.clearDataSize < 5)
													{
														subSample.clearDataSize += drmEncryptor.getBlockSize();
													}

													videoFragmentList.addPacketFragment(new PacketFragment(packetData, inPos, subSample.clearDataSize));
													inPos += subSample.clearDataSize;

													subSample.encryptedDataSize = 4 + naluSize - subSample.clearDataSize;
													videoFragmentList.addPacketFragment(new PacketFragment(drmEncryptor.encryptData(packetData, inPos, subSample.encryptedDataSize), 0, subSample.encryptedDataSize));
													inPos += subSample.encryptedDataSize;
													break;
												default:
													subSample.clearDataSize = 4 + naluSize;
													subSample.encryptedDataSize = 0;

													videoFragmentList.addPacketFragment(new PacketFragment(packetData, inPos, subSample.clearDataSize));
													inPos += subSample.clearDataSize;
											}
											sampleAuxData.subSamples.add(subSample);
										}
										else
										{
											// A length that runs past the payload or is zero ends
											// the walk: the rest is recorded as one clear
											// subsample, with no data fragment added for it.
											MPEGDashSampleAuxiliaryData.MPEGDashSubSample subSample = sampleAuxData.new MPEGDashSubSample();
											subSample.clearDataSize = inSize - inPos;
											subSample.encryptedDataSize = 0;
											sampleAuxData.subSamples.add(subSample);

											inPos += subSample.clearDataSize;
										}
									}

									videoSampleAuxData.add(sampleAuxData);
								}
								else
								{
									videoFragmentList.addPacketFragment(new PacketFragment(packetData, inOffset, inSize));
								}

								MP4MediaPacket videoPacket = new MP4MediaPacket();
								videoPacket.setType(9);
								videoPacket.getFragmentList().addPacketFragments(videoFragmentList);
								videoPacket.setTimecode(videoTimecode);
								videoPacket.setCTTS(timecodeOffset);
								videoPacket.setFrameType(videoFrameType);
								// FLV frame type 1 is a keyframe; the count is only used in the
								// init-segment log line.
								if (videoFrameType == 1)
									videoKeyFrameCount++;
								videoFragment.frames.add(videoPacket);
								videoFragment.size += videoFragmentList.size();
								if (videoFragment.startTime == -1)
									videoFragment.startTime = videoTimecode;
								if (videoLastTimecode >= 0 && videoTimecode > videoMaxFrameDuration)
									videoMaxFrameDuration = (videoTimecode - videoLastTimecode);
								videoLastTimecode = videoTimecode;
								videoSampleCount++;
							}
						}
					}
					else if (packetType == 8)
					{
						if (chunkType == IMPEGDashConstants.CHUNK_TYPE_MEDIA || chunkType == IMPEGDashConstants.CHUNK_TYPE_AUDIO)
						{
							if (!FLVUtils.isAudioCodecConfig(amfPacket))
							{
								// Skips the 2-byte FLV AAC audio tag header (sound format byte and
								// AAC packet type).
								int inOffset = 2;
								int inSize = packetSize - inOffset;

								MP4MediaPacket audioPacket = new MP4MediaPacket();
								audioPacket.setType(8);
								audioPacket.setTimecode(audioTimecode);
								audioPacket.setFrameType(0);

								// The whole audio payload is encrypted as one block. If
								// encryptData returns null, the clear bytes are written and no
								// auxiliary entry is added for that sample.
								if (drmEncryptor != null)
								{
									MPEGDashSampleAuxiliaryData sampleAuxData = new MPEGDashSampleAuxiliaryData();
									sampleAuxData.iv = drmEncryptor.startEncryption();

									byte encryptedPacketDataBytes[] = drmEncryptor.encryptData(packetData, inOffset, inSize);
									if (encryptedPacketDataBytes != null)
									{
										packetData = encryptedPacketDataBytes;
										inOffset = 0;
										inSize = packetData.length;
										audioSampleAuxData.add(sampleAuxData);
									}
								}
								audioPacket.getFragmentList().addPacketFragment(new PacketFragment(packetData, inOffset, inSize));
								audioFragment.frames.add(audioPacket);
								audioFragment.size += audioPacket.getSize();
								if (audioFragment.startTime == -1)
									audioFragment.startTime = audioTimecode;
								// Keeps the latest positive gap between audio frames, used below
								// to extend the fragment past its last frame's start.
								if (audioLastTimecode >= 0 && audioTimecode > audioLastTimecode)
									audioMaxFrameDuration = (audioTimecode - audioLastTimecode);
								audioLastTimecode = audioTimecode;
								audioSampleCount++;
							}
						}
					}
				}

				MP4FragmentWriterMedia audioMedia = null;
				MP4FragmentWriterMedia videoMedia = null;

				int nextTrackId = 1;

				MP4FragmentWriterContext writerContext = new MP4FragmentWriterContext();
				if (chunkType == IMPEGDashConstants.CHUNK_TYPE_MEDIA || chunkType == IMPEGDashConstants.CHUNK_TYPE_VIDEO)
				{
					// The last frame lasts as long as the recorded frame gap, so it is added to
					// the last timecode before the duration is taken. Example: audio frames at 0,
					// 1024, 2048 give a gap of 1024, a last time of 3072 and a duration of 3072.
					if (videoMaxFrameDuration >= 0)
						videoLastTimecode += videoMaxFrameDuration;

					videoFragment.duration = videoLastTimecode - videoFragment.startTime;

					videoMedia = new MP4FragmentWriterMedia();
					videoMedia.sampleAuxData = videoSampleAuxData;
					videoMedia.packets = videoFragment.frames;
					videoMedia.writeUUID = false;
					videoMedia.timescaleAdjust = 1;

					videoMedia.timescale = timecodeTimescale;
					videoMedia.sequenceNumber = (int) chunkId;
					videoMedia.playReadySampleData = null;

					// Rescales the fragment duration to the 90 kHz writer timescale; for video
					// both scales are 90000, so the value is unchanged.
					videoMedia.duration = (videoFragment.duration * timecodeTimescale) / videoTimescale;
					videoMedia.trunFlags = 2821;

					videoMedia.startTimecode = videoFragment.startTime;
					videoMedia.lastTimecode = videoLastTimecode;
					videoMedia.trackId = nextTrackId++;
					videoMedia.trackType = 9;
					videoMedia.trackCodec = 7;
					videoMedia.trackTimescale = videoTimescale;
					videoMedia.trackDuration = videoFragment.duration;
					videoMedia.trackWidth = 0;
					videoMedia.trackHeight = 0;
					videoMedia.trackAVCCBytes = null;
					videoMedia.mediaSize = videoFragment.size;
					videoMedia.encInfo = indexItem2.getEncInfo();

					if (codecInfoVideo != null)
					{
						byte[] configBytes = codecInfoVideo.getCodecConfig();
						if (configBytes != null)
						{
							// Rebuilds an AVCC record from the stored config's SPS and PPS entries
							// and decodes it to get the track's display width and height. If any
							// step returns null, the track keeps a null AVCC and 0 × 0 dimensions.
							H264CodecConfigParts h264CodecConfigParts = H264Utils.breakApartAVCC(configBytes, 0, configBytes.length);
							if (h264CodecConfigParts != null)
							{
								RTPPacketCodecConfigInfo codecConfigInfo = new RTPPacketCodecConfigInfo();
								codecConfigInfo.sps = h264CodecConfigParts.sps;
								codecConfigInfo.ppss = new ArrayList<byte[]>();
								codecConfigInfo.ppss.addAll(h264CodecConfigParts.ppss);
								byte avccPacketBytes[] = H264Utils.codecConfigInfoToAVCC(codecConfigInfo, h264CodecConfigParts.profileLevel);
								if (avccPacketBytes != null)
								{
									videoMedia.trackAVCCBytes = avccPacketBytes;
									H264CodecConfigInfo h264CodecConfig = H264Utils.decodeAVCC(videoMedia.trackAVCCBytes);
									if (h264CodecConfig != null)
									{
										videoMedia.trackWidth = h264CodecConfig.getDisplayWidth();
										videoMedia.trackHeight = h264CodecConfig.getDisplayHeight();
									}
								}
							}
						}

					}

				}

				if (chunkType == IMPEGDashConstants.CHUNK_TYPE_MEDIA || chunkType == IMPEGDashConstants.CHUNK_TYPE_AUDIO)
				{
					if (audioMaxFrameDuration >= 0)
						audioLastTimecode += audioMaxFrameDuration;

					audioFragment.duration = audioLastTimecode - audioFragment.startTime;

					audioMedia = new MP4FragmentWriterMedia();
					audioMedia.sampleAuxData = audioSampleAuxData;
					audioMedia.packets = audioFragment.frames;
					audioMedia.writeUUID = false;
					audioMedia.timescaleAdjust = 1;

					audioMedia.timescale = timecodeTimescale;
					audioMedia.sequenceNumber = (int) chunkId;
					audioMedia.playReadySampleData = null;

					// Audio duration is in samples and becomes 90 kHz ticks, e.g. 48000 samples at
					// 48000 Hz gives 90000.
					audioMedia.duration = (audioFragment.duration * timecodeTimescale) / audioTimescale;
					audioMedia.trunFlags = 769;

					audioMedia.startTimecode = audioFragment.startTime;
					audioMedia.lastTimecode = audioLastTimecode;
					audioMedia.trackId = nextTrackId++;
					audioMedia.trackType = 8;
					audioMedia.trackCodec = 10;
					audioMedia.trackTimescale = audioTimescale;
					audioMedia.trackDuration = audioFragment.duration;
					audioMedia.trackWidth = 0;
					audioMedia.trackHeight = 0;
					audioMedia.trackAVCCBytes = null;

					audioMedia.tfhdFlags = 32;
					audioMedia.tfhdDefaultSampleFlags = 0x00;

					audioMedia.mediaSize = audioFragment.size;
					audioMedia.encInfo = indexItem2.getEncInfo();

					if (codecInfoAudio != null)
					{
						audioMedia.trackAudioChannelCount = codecInfoAudio.getAudioChannels();
						audioMedia.trackAudioSampleRate = codecInfoAudio.getAudioSampleFrequency();
						byte[] configBytes = codecInfoAudio.getCodecConfig();
						if (configBytes != null)
						{
							audioMedia.trackAACConfigBytes = configBytes;
						}
					}
				}

				int requiredSize = 0;

				// Chunk index -1 requests the initialization segment; every other index is a media
				// segment.
				if (chunkId == -1)
				{
					// initialization segment
					if (audioMedia != null)
					{
						audioMedia.majorBrand = JSON.lastIndexOf("", 55 - -55);
						audioMedia.compatibleBrands = new String[4];
						audioMedia.compatibleBrands[0] = Base64.subSequence(655 / 158, "");
						audioMedia.compatibleBrands[1] = JSON.lastIndexOf("", 57 * 33);
						audioMedia.compatibleBrands[2] = JSON.lastIndexOf("", 49 - 10);
						audioMedia.compatibleBrands[3] = JSON.lastIndexOf("", 420 / 77);
						audioMedia.componentName = Base64.subSequence(587 / 160, "");
					}
					if (videoMedia != null)
					{
						videoMedia.majorBrand = JSON.lastIndexOf("", 3 * 39);
						videoMedia.compatibleBrands = new String[4];
						videoMedia.compatibleBrands[0] = JSON.lastIndexOf("", 100 + 53);
						videoMedia.compatibleBrands[1] = Base64.subSequence(22 + 102, "");
						videoMedia.compatibleBrands[2] = JSON.lastIndexOf("", 439 / 112);
						videoMedia.compatibleBrands[3] = Base64.subSequence(686 / 202, "");
						videoMedia.componentName = Base64.subSequence(18 + 38, "");
					}

					String trackType = "";
					// Passed to writeAtomMVHD: 3 when the chunk carries both tracks, otherwise 2.
					int mediaTrackCount = 2;

					PacketFragmentList spl = chunk.getFragments();
					List<MP4FragmentWriterMedia> mediaList = new ArrayList<MP4FragmentWriterMedia>();
					switch (chunkType)
					{
						case IMPEGDashConstants.CHUNK_TYPE_MEDIA:
							trackType = Base64.subSequence(245 / 53, "");
							requiredSize = MP4FragmentWriter.getDashInitFileSize(audioMedia, videoMedia);
							// In a combined chunk audio is track 1 and video track 2, while video
							// is still listed first. The media-segment branch assigns the same
							// ids, so the trex/trak boxes here match the traf boxes there.
							if (videoMedia != null && audioMedia != null)
							{
								mediaTrackCount = 3;
								videoMedia.trackId = 2;
								audioMedia.trackId = 1;
								mediaList.add(videoMedia);
								mediaList.add(audioMedia);
							}
							else
							{
								if (videoMedia != null)
								{
									videoMedia.trackId = 1;
									mediaList.add(videoMedia);
								}
								else if (audioMedia != null)
								{
									audioMedia.trackId = 1;
									mediaList.add(audioMedia);
								}
							}
							break;
						case IMPEGDashConstants.CHUNK_TYPE_VIDEO:
							trackType = Base64.subSequence(127 + 35, "");
							if (videoMedia != null)
							{
								requiredSize = MP4FragmentWriter.getDashInitFileSize(null, videoMedia);
								videoMedia.trackId = 1;
								mediaList.add(videoMedia);
							}
							break;
						case IMPEGDashConstants.CHUNK_TYPE_AUDIO:
							trackType = Base64.subSequence(-3 - -28, "");
							if (audioMedia != null)
							{
								requiredSize = MP4FragmentWriter.getDashInitFileSize(audioMedia, null);
								// Audio-only init segments replace the second compatible brand set
								// above.
								audioMedia.compatibleBrands[1] = JSON.lastIndexOf("", -51 - -45);
								audioMedia.trackId = 1;
								mediaList.add(audioMedia);
							}
							break;
					}

					if (videoMedia != null || audioMedia != null)
					{
						int offset = 0;
						// Sized in advance by getDashInitFileSize, so the write calls below must
						// match what that size calculation covers.
						byte[] outBuffer = new byte[requiredSize];

						// Video, when present, supplies the ftyp brands and the mvhd values;
						// otherwise audio does.
						MP4FragmentWriterMedia media = videoMedia != null ? videoMedia : audioMedia;
						// Each writer call returns the offset after what it wrote, and the
						// start/stop pairs nest moov, mvex, trak, mdia, minf, dinf and stbl.
						// Changing the call order changes the box nesting.
						offset = MP4FragmentWriter.writeAtomFTYP(outBuffer, offset, writerContext, media);
						offset = MP4FragmentWriter.writeStartMOOV(outBuffer, offset, writerContext);
						offset = MP4FragmentWriter.writeAtomMVHD(outBuffer, offset, writerContext, media, mediaTrackCount);
						// A pssh box is written only when the chunk entry carries encryption info.
						if (indexItem2.getEncInfo() != null)
							offset = MP4FragmentWriter.writeAtomPSSH(outBuffer, offset, writerContext, indexItem2.getEncInfo());
						offset = MP4FragmentWriter.writeAtomIODS(outBuffer, offset, writerContext, audioMedia, videoMedia);
						offset = MP4FragmentWriter.writeStartMVEX(outBuffer, offset, writerContext);

						for (MP4FragmentWriterMedia item : mediaList)
						{
							offset = MP4FragmentWriter.writeAtomTREX(outBuffer, offset, writerContext, item);
						}
						offset = MP4FragmentWriter.writeStopMVEX(outBuffer, offset, writerContext);

						for (MP4FragmentWriterMedia item : mediaList)
						{
							offset = MP4FragmentWriter.writeStartTRAK(outBuffer, offset, writerContext);
							offset = MP4FragmentWriter.writeAtomTKHD(outBuffer, offset, writerContext, item);
							offset = MP4FragmentWriter.writeStartMDIA(outBuffer, offset, writerContext);
							offset = MP4FragmentWriter.writeAtomMDHD(outBuffer, offset, writerContext, item);
							offset = MP4FragmentWriter.writeAtomHDLR(outBuffer, offset, writerContext, item);
							offset = MP4FragmentWriter.writeStartMINF(outBuffer, offset, writerContext);
							offset = MP4FragmentWriter.writeAtomVMHDSMHD(outBuffer, offset, writerContext, item);
							offset = MP4FragmentWriter.writeStartDINF(outBuffer, offset, writerContext);
							offset = MP4FragmentWriter.writeAtomDREF(outBuffer, offset, writerContext, item);
							offset = MP4FragmentWriter.writeStopDINF(outBuffer, offset, writerContext);
							offset = MP4FragmentWriter.writeStartSTBL(outBuffer, offset, writerContext);
							offset = MP4FragmentWriter.writeAtomSTSD(outBuffer, offset, writerContext, item);
							// The sample tables are written empty because the samples of a
							// fragmented file live in the media segments.
							offset = MP4FragmentWriter.writeAtomSTSZEmpty(outBuffer, offset, writerContext, item);
							offset = MP4FragmentWriter.writeAtomSTSCEmpty(outBuffer, offset, writerContext, item);
							offset = MP4FragmentWriter.writeAtomSTTSEmpty(outBuffer, offset, writerContext, item);
							offset = MP4FragmentWriter.writeAtomSTCOEmpty(outBuffer, offset, writerContext, item);
							offset = MP4FragmentWriter.writeStopSTBL(outBuffer, offset, writerContext);
							offset = MP4FragmentWriter.writeStopMINF(outBuffer, offset, writerContext);
							offset = MP4FragmentWriter.writeStopMDIA(outBuffer, offset, writerContext);
							offset = MP4FragmentWriter.writeStopTRAK(outBuffer, offset, writerContext);
						}

						MP4FragmentWriter.writeStopMOOV(outBuffer, offset, writerContext);

						spl.addPacketFragment(new PacketFragment(outBuffer, 0, outBuffer.length));

						// Converts the 90 kHz fragment duration to milliseconds for the log line
						// only.
						long videoDurationMs = videoFragment.duration;
						if (videoDurationMs > 0)
							videoDurationMs = videoDurationMs * 1000L / timecodeTimescale;

						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(Base64.subSequence(38 - 18, "") + stream.getContextStr() + JSON.lastIndexOf("", 79 + 31) + trackType + Base64.subSequence(59 * 41, "") + chunkId + Base64.subSequence(12 - -15, "") + audioSampleCount + "" + videoSampleCount + "" + videoKeyFrameCount + Base64.subSequence(51 * 27, "") + videoDurationMs);
					}
					else
					{
						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(JSON.lastIndexOf("", 31 + 123));
					}

				}
				else
				{
					// media segment
					if (audioMedia != null)
					{
						audioMedia.majorBrand = Base64.subSequence(31 - 10, "");
						// The last chunk gets three compatible brands instead of two.
						audioMedia.compatibleBrands = new String[isLastChunk ? 3 : 2];
						audioMedia.compatibleBrands[0] = JSON.lastIndexOf("", 118 + 11);
						audioMedia.compatibleBrands[1] = Base64.subSequence(46 - -40, "");
						if (isLastChunk)
							audioMedia.compatibleBrands[2] = Base64.subSequence(111 - 44, "");
					}
					if (videoMedia != null)
					{
						videoMedia.majorBrand = JSON.lastIndexOf("", -20 - 29);
						videoMedia.compatibleBrands = new String[isLastChunk ? 3 : 2];
						videoMedia.compatibleBrands[0] = Base64.subSequence(-52 - 5, "");
						videoMedia.compatibleBrands[1] = Base64.subSequence(13 * 7, "");
						if (isLastChunk)
							videoMedia.compatibleBrands[2] = Base64.subSequence(55 * 57, "");
					}

					PacketFragmentList spl = chunk.getFragments();
					List<MP4FragmentWriterMedia> mediaList = new ArrayList<MP4FragmentWriterMedia>();
					switch (chunkType)
					{

						case IMPEGDashConstants.CHUNK_TYPE_MEDIA:
							if (videoMedia != null && audioMedia != null)
							{
								videoMedia.trackId = 2;
								audioMedia.trackId = 1;

								mediaList.add(videoMedia);
								mediaList.add(audioMedia);
							}
							else
							{
								if (videoMedia != null)
								{
									videoMedia.trackId = 1;
									mediaList.add(videoMedia);
								}
								else if (audioMedia != null)
								{
									audioMedia.trackId = 1;
									mediaList.add(audioMedia);
								}
							}
							break;

						case IMPEGDashConstants.CHUNK_TYPE_VIDEO:
							if (videoMedia != null)
							{
								videoMedia.trackId = 1;
								mediaList.add(videoMedia);
							}
							break;

						case IMPEGDashConstants.CHUNK_TYPE_AUDIO:
							if (audioMedia != null)
							{
								audioMedia.trackId = 1;
								mediaList.add(audioMedia);
							}
							break;
					}

					if (videoMedia != null || audioMedia != null)
					{
						// One buffer holds the styp, sidx, moof and mdat headers; the sample data
						// itself is added afterwards as separate fragments.
						int requiredSize2 = MP4FragmentWriter.getDashFragmentFileHeaderSize(audioMedia, videoMedia);
						int moofSize = MP4FragmentWriter.getDashFragmentMOOFHeaderSize(audioMedia, videoMedia);

						byte[] outBuffer = new byte[requiredSize2 + moofSize];
						int offset = 0;

						MP4FragmentWriterMedia media = videoMedia != null ? videoMedia : audioMedia;

						offset = MP4FragmentWriter.writeAtomSTYP(outBuffer, offset, writerContext, audioMedia, videoMedia);
						// The sidx writer receives the moof size, which it needs to describe the
						// segment that follows it.
						offset = MP4FragmentWriter.writeAtomSIDX(outBuffer, offset, writerContext, audioMedia, videoMedia, moofSize);
						offset = MP4FragmentWriter.writeStartMOOF(outBuffer, offset, writerContext);
						offset = MP4FragmentWriter.writeAtomMFHD(outBuffer, offset, writerContext, media);
						// Data offsets start at the moof size and grow by each track's mediaSize.
						// Each trun then points at its own track's bytes in mdat, as long as the
						// samples are appended below in the same mediaList order.
						long dataOffset = moofSize;
						for (MP4FragmentWriterMedia item : mediaList)
						{
							offset = MP4FragmentWriter.writeStartTRAF(outBuffer, offset, writerContext);
							offset = MP4FragmentWriter.writeAtomTFHD(outBuffer, offset, writerContext, item);
							offset = MP4FragmentWriter.writeAtomTFDT(outBuffer, offset, writerContext, item);
							offset = MP4FragmentWriter.writeAtomTRUNDASH(outBuffer, offset, writerContext, item, dataOffset);
							if (item.writeUUID)
							{
								offset = MP4FragmentWriter.writeAtomUUID(outBuffer, offset, writerContext, item);
							}
							if (item.playReadySampleData != null)
							{
								offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(outBuffer, offset, writerContext, item);
							}
							// Sample auxiliary boxes (saiz, saio, senc) are written only for
							// entries with encryption info, from the auxiliary data collected
							// while encrypting.
							if (item.encInfo != null)
							{
								offset = MP4FragmentWriter.writeAtomSAIZ(outBuffer, offset, writerContext, item);
								offset = MP4FragmentWriter.writeAtomSAIO(outBuffer, offset, writerContext, item);
								offset = MP4FragmentWriter.writeAtomSENC(outBuffer, offset, writerContext, item);
							}
							offset = MP4FragmentWriter.writeStopTRAF(outBuffer, offset, writerContext);
							dataOffset += item.mediaSize;
						}

						offset = MP4FragmentWriter.writeStopMOOF(outBuffer, offset, writerContext);
						offset = MP4FragmentWriter.writeStartMDAT(outBuffer, offset, writerContext);
						spl.addPacketFragment(new PacketFragment(outBuffer, 0, outBuffer.length));

						// Appends every packet's fragments track by track, in the same order used
						// for the data offsets above.
						for (MP4FragmentWriterMedia item : mediaList)
						{
							int mediaPacketCount = item.packets.size();
							for (int ii = 0; ii < mediaPacketCount; ii++)
							{
								PacketFragmentList mpList = item.packets.get(ii).getFragmentList();
								for (IPacketFragment pf : mpList.getFragments())
								{
									spl.addPacketFragment(new PacketFragment(pf.getBuffer(), pf.getOffset(), pf.getLen()));
									// The offset keeps counting the appended payload bytes, so the
									// value given to writeStopMDAT covers data that is not in
									// outBuffer.
									offset += pf.getLen();
								}
							}
						}

						MP4FragmentWriter.writeStopMDAT(outBuffer, offset, writerContext);

					}
					else
					{
						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(JSON.lastIndexOf("", 11 * 61));
					}

				}
				// The chunk duration comes from the index entry in milliseconds, not from the
				// measured sample durations.
				chunk.setDuration(chunkH264.timecodeDuration);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(JSON.lastIndexOf("", 36 + 23) + e.toString());
				e.printStackTrace();
			}
		}

	}

}
