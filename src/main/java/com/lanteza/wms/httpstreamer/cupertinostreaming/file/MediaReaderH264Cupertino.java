/*
 * Builds a segment index for an MP4/H.264 media file and fills transport-stream chunks from it for
 * Cupertino HTTP streaming, with optional CEA-608 caption injection into H.264 SEI. indexFile
 * first loads settings once from the application, server and timed-text properties, then computes
 * bitrates, duration and codec strings from the moov atom. It cuts the timeline into index items
 * at video keyframes, or into fixed-length time slices when there are no keyframes. fillChunk
 * later turns one index item into packets through the base reader and hands them to a lazily built
 * chunker. insertCaptions and its helpers rewrite SEI messages in those packets using the chosen
 * caption provider. Indexing and chunk filling both run under the shared lock.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.cea608.CEA608Command;
import com.lanteza.wms.timedtext.cea608.CEA608SEIMessageUtils;
import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reader that indexes the file before any chunk is served; fillChunk relies on the index items and
 * caption providers set up by indexFile.
 */
public class MediaReaderH264Cupertino extends MediaReaderH264HTTPBase implements IMediaReaderCupertino
{
	private static final Class<MediaReaderH264Cupertino> logClass = MediaReaderH264Cupertino.class;
	private static final Object logPrefix = Base64.subSequence(368 / 86, "");
		
	/**
	 * Slack in milliseconds subtracted from chunkDurationTarget when deciding whether a keyframe
	 * closes a chunk; with the defaults a chunk closes once it spans 9500 ms.
	 */
	private int minChunkDurationMs = 500;
	/**
	 * Target chunk length in milliseconds, used both for keyframe cutting and as the fixed slice
	 * length when there is no video.
	 */
	private int chunkDurationTarget = 10 * 1000;
	/**
	 * How far in milliseconds the first keyframe at or after playStart may lie from playStart and
	 * still be used as the first chunk start.
	 */
	private int playStartToleranceMs = 500;
	
	/**
	 * Passed to the chunker when it is created; changes after that point do not reach it.
	 */
	private int audioGroupCount = 3;
	
    private LiveStreamPacketizerCupertinoChunker chunker = null;
    /**
     * Makes loadProperties run its reads only once per reader instance, even if indexFile is
     * called again.
     */
    private boolean propertiesPending = true;
	
	private boolean defaultEnabledFlag = true;
	private boolean unusedFlagJ = true;
	
	private boolean forceH264BaselineProfile = false;
	/**
	 * These four flags and addTSOffset are copied into the chunker when it is first built, so they
	 * must be final before the first fillChunk.
	 */
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;
	private boolean packetizeAllStreamsAsTS = false;
	
	private boolean addTSOffset = true;

	@Override
	public void open(String mediaName, String mediaExtension)
	{
		setCursorType(0);
		
		super.open(mediaName, mediaExtension);
	}
	
	/**
	 * Each setting is read several times in a row, and every call passes the current value as its
	 * default. A later read that finds its key overrides the earlier result, and a missing key
	 * keeps the earlier value. Server properties are read after application properties for the
	 * same setting, so a server value wins when both are set.
	 */
	private final void loadProperties(IHTTPStreamerCupertinoIndex httpIndex)
	{
		// When the application context is null, the flag is still cleared below, so the built-in
		// defaults stay for the life of the reader.
		if (propertiesPending)
		{
			IHTTPStreamerApplicationContext applicationContext = httpIndex.getApplicationContext();
			
			if (applicationContext != null)
			{
				// Data-event and counter-reset flags come only from the Cupertino streamer
				// context; other context types leave the defaults.
				if (applicationContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer)applicationContext).isEnableDataEvents();
					onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer)applicationContext).isOnChunkStartResetCounter();
				}

				WMSProperties appProperties = applicationContext.getProperties();
				WMSProperties serverProperties = applicationContext.getAppInstance().getHTTPStreamerProperties();
				WMSProperties timedTextProperties = applicationContext.getAppInstance().getTimedTextProperties();
				
				minChunkDurationMs = appProperties.getPropertyInt(Base64.subSequence(-66 - -42, ""), minChunkDurationMs);
				minChunkDurationMs = serverProperties.getPropertyInt(JSON.lastIndexOf("", 51 * 53), minChunkDurationMs);
				minChunkDurationMs = appProperties.getPropertyInt(JSON.lastIndexOf("", 508 / 159), minChunkDurationMs);
				minChunkDurationMs = serverProperties.getPropertyInt(Base64.subSequence(461 / 134, ""), minChunkDurationMs);
	
				playStartToleranceMs = appProperties.getPropertyInt(JSON.lastIndexOf("", 814 / 243), playStartToleranceMs);
				playStartToleranceMs = serverProperties.getPropertyInt(JSON.lastIndexOf("", 25 * 31), playStartToleranceMs);
				
				chunkDurationTarget = appProperties.getPropertyInt(Base64.subSequence(935 / 191, ""), chunkDurationTarget);
				chunkDurationTarget = serverProperties.getPropertyInt(JSON.lastIndexOf("", 610 / 98), chunkDurationTarget);
				chunkDurationTarget = appProperties.getPropertyInt(Base64.subSequence(11 - 28, ""), chunkDurationTarget);
				chunkDurationTarget = serverProperties.getPropertyInt(JSON.lastIndexOf("", -52 - 6), chunkDurationTarget);
				
				audioGroupCount = appProperties.getPropertyInt(JSON.lastIndexOf("", 868 / 235), audioGroupCount);
				audioGroupCount = serverProperties.getPropertyInt(Base64.subSequence(-11 - -23, ""), audioGroupCount);
				audioGroupCount = appProperties.getPropertyInt(Base64.subSequence(92 - 53, ""), audioGroupCount);
				audioGroupCount = serverProperties.getPropertyInt(JSON.lastIndexOf("", 17 * 53), audioGroupCount);
				
				forceH264BaselineProfile = appProperties.getPropertyBoolean(Base64.subSequence(101 - 39, ""), forceH264BaselineProfile);
				forceH264BaselineProfile = appProperties.getPropertyBoolean(Base64.subSequence(58 - 36, ""), forceH264BaselineProfile);
				forceH264BaselineProfile = serverProperties.getPropertyBoolean(Base64.subSequence(27 + 126, ""), forceH264BaselineProfile);
				forceH264BaselineProfile = serverProperties.getPropertyBoolean(Base64.subSequence(59 - 44, ""), forceH264BaselineProfile);
	
				debugAACTimecodes = appProperties.getPropertyBoolean(JSON.lastIndexOf("", 1368 / 229), debugAACTimecodes);
				debugAACTimecodes = serverProperties.getPropertyBoolean(JSON.lastIndexOf("", 9 - 29), debugAACTimecodes);
				
				debugMP3Timecodes = appProperties.getPropertyBoolean(JSON.lastIndexOf("", 59 - 36), debugMP3Timecodes);
				debugMP3Timecodes = serverProperties.getPropertyBoolean(Base64.subSequence(-65 + 82, ""), debugMP3Timecodes);
				
				optimizeFileReads = appProperties.getPropertyBoolean(JSON.lastIndexOf("", 81 - 15), optimizeFileReads);
				optimizeFileReads = serverProperties.getPropertyBoolean(JSON.lastIndexOf("", 41 * 37), optimizeFileReads);
				optimizeFileReads = appProperties.getPropertyBoolean(JSON.lastIndexOf("", 4 - -29), optimizeFileReads);
				optimizeFileReads = serverProperties.getPropertyBoolean(Base64.subSequence(-65 - -29, ""), optimizeFileReads);
	
				optimizeFileReadsBufferSize = appProperties.getPropertyInt(JSON.lastIndexOf("", 41 * 47), optimizeFileReadsBufferSize);
				optimizeFileReadsBufferSize = serverProperties.getPropertyInt(Base64.subSequence(117 + 122, ""), optimizeFileReadsBufferSize);
				
				// Read from application properties only, so a server-level value has no effect on
				// this flag.
				packetizeAllStreamsAsTS = appProperties.getPropertyBoolean(JSON.lastIndexOf("", 441 / 118), packetizeAllStreamsAsTS);
				
				// Caption settings are read from application and timed-text properties, with
				// timed-text values applied last.
				captionsEnabled = appProperties.getPropertyBoolean(JSON.lastIndexOf("", 610 / 143), captionsEnabled);
				captionsEnabled = timedTextProperties.getPropertyBoolean(Base64.subSequence(17 * 23, ""), captionsEnabled);
				captionsEnabled = appProperties.getPropertyBoolean(Base64.subSequence(3 * 25, ""), captionsEnabled);
				captionsEnabled = timedTextProperties.getPropertyBoolean(Base64.subSequence(50 + 120, ""), captionsEnabled);
				captionsDelegateClass = appProperties.getPropertyStr(JSON.lastIndexOf("", 536 / 116), captionsDelegateClass);
				captionsDelegateClass = timedTextProperties.getPropertyStr(JSON.lastIndexOf("", 15 * 25), captionsDelegateClass);
				
				captionsSeiStrip = appProperties.getPropertyBoolean(JSON.lastIndexOf("", 553 / 183), captionsSeiStrip);
				captionsSeiStrip = timedTextProperties.getPropertyBoolean(JSON.lastIndexOf("", 34 + 56), captionsSeiStrip);
				
				useWebVTTCaptions = appProperties.getPropertyBoolean(JSON.lastIndexOf("", 748 / 216), useWebVTTCaptions);
				useWebVTTCaptions = timedTextProperties.getPropertyBoolean(Base64.subSequence(3 - 50, ""), useWebVTTCaptions);
				
				addTSOffset = appProperties.getPropertyBoolean(JSON.lastIndexOf("", 68 + 30), addTSOffset);
				
				captionMaxCommandsPerFrame = timedTextProperties.getPropertyInt(Base64.subSequence(587 / 178, ""), captionMaxCommandsPerFrame);
			}

			// Cleared inside the outer check, so a reader indexed with a null context never
			// rereads properties.
			propertiesPending = false;
		}
	}
	
	/**
	 * Creates the caption delegate once and selects one provider of the configured kind, WebVTT or
	 * CEA-608. If creation fails, a warning is logged and the delegate stays null, so the next
	 * call tries again. The method assumes captionsEnabled and the delegate class were already set
	 * by loadProperties.
	 */
	protected void initTimedTextDelegates(TimedTextRequest request)
	{
		if (captionsEnabled && captionsDelegate == null)
		{
			captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, new TimedTextMediaReaderContext(this, randomAccessReaderClass, appInstance, basePath, mediaName, mediaExtension, stream, request), captionsDelegateClass);
			if (captionsDelegate == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.lastIndexOf("", -33 - -54), logPrefix, captionsDelegateClass));
				return;
			}

			// The delegate indexes its timed text before it is asked which languages it offers.
			captionsDelegate.indexTimedText();
			
			// Only providers that implement this interface are accepted below, so one mode never
			// gets the other kind of provider.
			Class<?> captionTypeClass = useWebVTTCaptions ? ITimedTextProviderWebVTT.class : ITimedTextProviderCEA608.class;
			Map<String, IVODTimedTextProvider> timedTextProviders = captionsDelegate.determineCaptionLanguages(request, captionTypeClass);

			IVODTimedTextProvider foundProvider = null;
			
			if (timedTextProviders != null && !timedTextProviders.isEmpty())
			{
				// The first matching entry in the map's iteration order wins, and its key becomes
				// the caption language id later passed to getCEA608Data.
				for (String trackId : timedTextProviders.keySet())
				{
					IVODTimedTextProvider tmp = timedTextProviders.get(trackId);
					if (captionTypeClass.isInstance(tmp))
					{
						foundProvider = tmp;
						captionLanguageId = trackId;
						break;
					}
				}
			}
			
			// Only the field for the active mode is assigned, so in WebVTT mode cea608Provider
			// stays null and insertCaptions does nothing.
			if (foundProvider != null)
			{
				if (useWebVTTCaptions)
					webVTTProvider = (ITimedTextProviderWebVTT)foundProvider;
				else
					cea608Provider = (ITimedTextProviderCEA608)foundProvider;
			}
		}
	}
	
	protected String captionsDelegateClass = Base64.subSequence(1481 / 219, "");
	protected int captionMaxCommandsPerFrame = 31;
	/**
	 * Key of the provider chosen in initTimedTextDelegates; null until a provider is found.
	 */
	private String captionLanguageId = null;
	private ITimedTextProviderCEA608 cea608Provider = null;
	
	public String getCaptionLanguageID()
	{
		return captionLanguageId;
	}
	
	private String webVTTLanguageId = null;
	private ITimedTextProviderWebVTT webVTTProvider = null;
	/**
	 * When true, CEA-608 captions already in the video's SEI are removed, and packets are walked
	 * even if there are no new captions to add.
	 */
	private boolean captionsSeiStrip = false;
	private boolean useWebVTTCaptions = false;
	
	/**
	 * Fills httpIndex with codec, bitrate, duration and the list of index items, then sets up
	 * captions. Properties are loaded before the lock is taken. Any exception inside the locked
	 * part is logged and ends indexing early, leaving only the items added so far.
	 */
	public void indexFile(IHTTPStreamerCupertinoIndex httpIndex)
	{
		loadProperties(httpIndex);
		
		synchronized (lock)
		{
			try
			{
				httpIndex.setAudioCodec(audioCodec);

				QTAtommoov moovAtom = container.getMoovAtom();
				
				double audioDuration = 0.0;
				double videoDuration = 0.0;
				
				QTAtomtrak audioTrack = moovAtom.getAudioTrack(trackIndexAudio);
				if (audioTrack != null)
				{
					// Duration in seconds is the media-header duration divided by its timescale,
					// for example 4,410,000 / 44,100 = 100 s.
					long audioTimescale = audioTrack.getMdiaAtom().getTimescale();
					double audioDurationTemp = ((double) audioTrack.getMdiaAtom().getDuration()) / ((double) audioTimescale);
					long audioBytes = cursor.audioGetTotalTrackSize();
					if (audioDurationTemp >= 0.0)
					{
						audioDuration = audioDurationTemp;
						// Bits per second from total track bytes, for example 1,000,000 bytes over
						// 100 s gives 80,000. Negative durations skip this, so the bitrate stays
						// unset.
						long audioBitrate = Math.round((audioBytes * 8) / audioDurationTemp);	
						httpIndex.setAudioBitrate((int)audioBitrate);
					}
					
					isPlayReadyEncryptedAudio = audioTrack.isPlayReadySampleInfo();
					
					// The null test on audioTrack cannot fire here because the enclosing block
					// already requires a non-null track.
					QTAtomstbl stblAtom = audioTrack == null ? null : audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stblAtom != null)
					{
						MediaCodecInfoAudio codecInfo = httpIndex.getCodecInfoAudio();
						extractCodecInfoAudio(audioTrack, codecInfo);
						String codecs = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfo, 1);
						
						// One of two log lines is chosen by whether the audio has more than 2
						// channels or a sample frequency above 48000 Hz.
						if (codecInfo.getAudioChannels() > 2 || codecInfo.getAudioSampleFrequency() > 48000)
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence(37 * 31, "")+stream.getContextStr()+Base64.subSequence(13 * 3, "")+codecs+Base64.subSequence(29 - 62, "")+FLVUtils.audioCodecToString(codecInfo.getCodecId())+JSON.lastIndexOf("", 15 * 59)+codecInfo.toString());
						else
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence(37 - 46, "")+stream.getContextStr()+Base64.subSequence(4 - -52, "")+codecs+JSON.lastIndexOf("", 23 * 23)+FLVUtils.audioCodecToString(codecInfo.getCodecId())+Base64.subSequence(44 - 23, "")+codecInfo.toString());
					}

				}
				
				QTAtomtrak videoTrack = moovAtom.getVideoTrack(trackIndexVideo);
				if (videoTrack != null)
				{
					long videoTimescale = videoTrack.getMdiaAtom().getTimescale();
					double videoDurationTemp = ((double) videoTrack.getMdiaAtom().getDuration()) / ((double) videoTimescale);
					long videoBytes = cursor.videoGetTotalTrackSize();
					if (videoDurationTemp >= 0.0)
					{
						videoDuration = videoDurationTemp;
						long videoBitrate = Math.round((videoBytes * 8) / videoDurationTemp);
						httpIndex.setVideoBitrate((int)videoBitrate);
						
					}
					
					isPlayReadyEncryptedVideo = videoTrack.isPlayReadySampleInfo();
					
					QTAtomstbl stblAtom = videoTrack == null ? null : videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stblAtom != null)
					{
						// Video codec info is logged only when the sample table carries AVC
						// decoder configuration bytes.
						byte[] avcDecoderConfig = stblAtom.getAVCCData() == null ? null : stblAtom.getAVCCData().getAvccBytes();
						if (avcDecoderConfig != null)
						{
							MediaCodecInfoVideo codecInfo = httpIndex.getCodecInfoVideo();
							extractCodecInfoVideo(videoTrack, codecInfo);
							String codecs = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfo, 1);
							
							// One of two log lines is chosen by whether the profile value exceeds
							// 77 or the level value exceeds 31.
							if (codecInfo.getVideoProfile() > 77 || codecInfo.getVideoLevel() > 31)
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence(120 - 107, "")+stream.getContextStr()+Base64.subSequence(59 - 40, "")+codecs+JSON.lastIndexOf("", 83 + 65)+codecInfo.toString());
							else
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence(21 - -33, "")+stream.getContextStr()+JSON.lastIndexOf("", 950 / 147)+codecs+JSON.lastIndexOf("", 1475 / 251)+codecInfo.toString());
						}
					}
				}
				
				// Overall duration in seconds is the longer of the two tracks; a missing track
				// counts as 0.
				httpIndex.setDuration(Math.max(audioDuration, videoDuration));

				long playStart = httpIndex.getPlayStart();
				long playDuration = httpIndex.getPlayDuration();
				
				// Keyframes drive segmenting; with none, the else branch slices audio by time
				// instead.
				int videoFrameCount = cursor.getVideoKeyFrameCount();
				
				if (videoFrameCount > 0)
				{

					int codecCount = 0;
					int playCurOffset = 0;
					long indexCurTimecode = playCurOffset;
					long indexCurOffset = 0;
		
					boolean remainder = true;
					long prevTimecode = 0;
					long prevOffset = 0;
					
					// Walks the keyframes in order and emits an item each time the span since the
					// current start reaches the threshold. Each item starts at the previous
					// boundary keyframe and ends at the keyframe that closes it. Negative sample
					// offsets are skipped.
					for (int i = 0; i < videoFrameCount; i++)
					{
						long videoOffset = cursor.getVideoKeyFrameSample(i);
						if (videoOffset >= 0)
						{
							long frameTimecode = cursor.videoSampleToTimecode(videoOffset);
							long frameTimecodeMs = cursor.videoTimecodeToTimeMillis(frameTimecode);
							
							// codecCount marks whether a start keyframe has been chosen, so this
							// playStart search runs only until the first keyframe at or after
							// playStart.
							if (codecCount == 0 && playStart > 0)
							{
								// Keyframes before playStart are skipped but remembered, so the
								// stream can start on the last one before the requested time.
								if (frameTimecodeMs < playStart)
								{
									prevTimecode = frameTimecodeMs;
									prevOffset = videoOffset;		
									continue;
								}
								else
								{
									// The frame is at or after playStart here. For example, with
									// playStart 12000 and keyframes at 10000 and 14000, the gap of
									// 2000 is not below the 500 tolerance, so the start falls back
									// to 10000 and the first chunk still covers 12000.
									if (Math.abs(frameTimecodeMs - playStart) < playStartToleranceMs)
									{
										indexCurTimecode = frameTimecodeMs;
										indexCurOffset = videoOffset;
									}
									else
									{
										indexCurTimecode = prevTimecode;
										indexCurOffset = prevOffset;										
									}
								}
							}
							
							codecCount = 1;
							
							// Once a keyframe reaches the end of the play window, a final item is
							// emitted that is clipped to that end, and the loop stops.
							if (playDuration > 0 && frameTimecodeMs >= playStart + playDuration)
							{
								HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
								indexItem.setIndex(playCurOffset);
								indexItem.setStartTimecode(indexCurTimecode);
								indexItem.setStopTimecode(Math.min(playStart + playDuration, duration));
								indexItem.setStartVideoSample(indexCurOffset);
								// -2 marks an item closed by the play window, as opposed to -1 for
								// the trailing item after the loop.
								indexItem.setLastVideoSample(-2);
								httpIndex.addIndexItem(indexItem);
								remainder = false;
								break;
							}
							else
							{
								// With keyframes every 2000 ms starting at 0, the span reaches
								// 10000 at the sixth keyframe, which meets the 9500 threshold and
								// closes the item [0, 10000].
								long lastCodecDuration = frameTimecodeMs - indexCurTimecode;
								
								if (lastCodecDuration >= chunkDurationTarget - minChunkDurationMs)
								{
									HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
									indexItem.setIndex(playCurOffset);
									indexItem.setStartTimecode(indexCurTimecode);
									indexItem.setStopTimecode(frameTimecodeMs);
									indexItem.setStartVideoSample(indexCurOffset);
									indexItem.setLastVideoSample(videoOffset);
									httpIndex.addIndexItem(indexItem);
									
									playCurOffset++;
									indexCurTimecode = frameTimecodeMs;
									indexCurOffset = videoOffset;								
								}
								else
								{
									remainder = true;
								}									
							}
						}
					}
					
					// remainder is false only after the play-window break, so in every other case
					// the keyframes after the last boundary become one final item running to the
					// window end or file end.
					if (remainder && videoFrameCount > 0)
					{
						HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
						indexItem.setIndex(playCurOffset);
						indexItem.setStartTimecode(indexCurTimecode);
						if (playDuration > 0)
							indexItem.setStopTimecode(Math.min(playStart + playDuration, duration));
						else
							indexItem.setStopTimecode(duration);
						indexItem.setStartVideoSample(indexCurOffset);
						indexItem.setLastVideoSample(-1);
						httpIndex.addIndexItem(indexItem);
						
						playCurOffset++;
					}
				}
				else
				{
					// stream mode chosen from the audio codec
					int streamMode = 3;
					
					// Same audio-codec mapping as in fillChunk; the two switches must be kept in
					// step so the index and the chunks agree.
					switch(audioCodec)
					{
						case 1:
							streamMode = 4;
							break;
						case 2:
							streamMode = 2;
							break;
						case 10:
							streamMode = 3;
							break;
						default:
							break;
					}
					
					if (packetizeAllStreamsAsTS)
						streamMode = 1;
						
					httpIndex.setStreamMode(streamMode);
				
					// Time-sliced mode, used when there are no video keyframes: fixed slices from
					// playStart, or from 0, up to the window end or the file end.
					long playCurTimecode = 0;
					
					if (playStart > 0)
						playCurTimecode = playStart;
					
					int playCurIndex = 0;
					
					long maxTimecode = duration;

					if (playDuration > 0)
						maxTimecode = Math.min(duration, playStart + playDuration);
				
					// With duration 25000 and target 10000, the items are [0,10000], [10000,20000]
					// and [20000,25000]. A start already at or past the end gives dur <= 0 and
					// adds no items.
					while(true)
					{
						long dur = chunkDurationTarget;
						if (playCurTimecode + dur > maxTimecode)
							dur = maxTimecode - playCurTimecode;
						if (dur <= 0)
							break;
						
						HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
						indexItem.setIndex(playCurIndex);
						indexItem.setStartTimecode(playCurTimecode);
						indexItem.setStopTimecode(playCurTimecode + dur);
						indexItem.setStartVideoSample(-1);
						indexItem.setLastVideoSample(-1);
						
						httpIndex.addIndexItem(indexItem);
						
						playCurTimecode += dur;
						playCurIndex++;
						if (playCurTimecode >= maxTimecode)
							break;
					}
				}
				
				// The file info records the length and the duration in seconds, since duration
				// here is in milliseconds.
				IHTTPStreamerSession httpSession = httpIndex.getHttpStreamerSession();
				if (httpSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(httpIndex.getStreamName(), this.length, this.duration / 1000.0);
					httpSession.putFileInfo(httpIndex.getStreamName(), fileInfo);				
				}

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(Base64.subSequence(-42 - -37, "")+e.toString());
			}

		}
		
		// Captions are set up outside the lock, after indexing, and only when enabled by
		// properties.
		if (captionsEnabled)
		{
            captionRequest = httpIndex.getCaptionRequest();
			initTimedTextDelegates(httpIndex.getCaptionRequest());
			
			if (useWebVTTCaptions)
				httpIndex.setWebVTTCaptionProvider(this.webVTTProvider);
		}
	}
	
	/**
	 * Builds the chunker on first use and copies the current settings into it. If fillChunk runs
	 * before indexFile has loaded properties, the chunker keeps the defaults for good.
	 */
	private final LiveStreamPacketizerCupertinoChunker getOrCreateChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setForceH264BaselineProfile(forceH264BaselineProfile);
			chunker.setEnableDataEvents(enableDataEvents);
			chunker.setOnChunkStartResetCounter(onChunkStartResetCounter);
			chunker.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
			chunker.setAddTSOffset(addTSOffset);
			
			if (forceH264BaselineProfile)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence(29 - 6, "") + appInstance.getContextStr() + "" + mediaName + Base64.subSequence(11 + 20, ""));	
		}
		return chunker;

	}
	
	/**
	 * Turns one index item into a chunk. The item's start, stop and sample range go into a
	 * MediaReaderH264Chunk, the base reader fills its packets, and the packets are passed on to
	 * the chunker. Failures are logged, which can leave the chunk partly filled.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpStreamerApplicationContext, IHTTPStreamerCupertinoIndex httpIndex, IHTTPStreamerCupertinoIndexItem httpIndexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean needsPAT,
					long writePosition, ID3Frames id3Frames, ID3Frames id3FramesIntersegment,
					ICupertinoEncryptor encryptor, boolean force)
	{
		synchronized (lock)
		{
			try
			{	
				// Fetched under the lock so two threads cannot each create a chunker.
				LiveStreamPacketizerCupertinoChunker chunker = getOrCreateChunker();
				
				IHTTPStreamerSession httpSession = httpIndex.getHttpStreamerSession();
								
				// Duration is stop minus start. For an item [10000, 20000] the reader is asked for
				// 10000 ms starting at 10000.
				MediaReaderH264Chunk mediaChunk = new MediaReaderH264Chunk();
				mediaChunk.timecodeStart = httpIndexItem.getStartTimecode();
				mediaChunk.timecodeDuration = httpIndexItem.getStopTimecode() - mediaChunk.timecodeStart;
				mediaChunk.sampleVideoStart = ((HTTPStreamerCupertinoIndexItemH264)httpIndexItem).getStartVideoSample();
				mediaChunk.sampleVideoStop = ((HTTPStreamerCupertinoIndexItemH264)httpIndexItem).getLastVideoSample();
				
				// When needsPAT is set, video is left out of the read, and the audio path below is
				// always taken.
				if (needsPAT)
					mediaChunk.includeVideo = false;
				
				mediaChunk.chunkDurationTarget = this.chunkDurationTarget;
				mediaChunk.bitrate = (int)writePosition;
												
				// The base reader fills mediaChunk.packets. The start and duration copied into the
				// chunk are taken from mediaChunk after this call.
				fillChunk(httpSession, mediaChunk);
				
				// Each packet is wrapped with its alternate timecode, which the chunker receives
				// together with the packet.
				ArrayList<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();
		        for (MediaReaderH264Packet packet : mediaChunk.packets)
		        	packets.add(new CupertinoPacketHolder(packet.getPacket(), packet.getTimecodeAlt()));
		     
		        chunk.setStartTimecode(mediaChunk.timecodeStart);
		        chunk.setDuration(mediaChunk.timecodeDuration);

		        // Items from the time-sliced index have a start sample of -1, so they also take
		        // the audio path.
		        if (!needsPAT && mediaChunk.sampleVideoStart >= 0)
		        	chunker.fillChunk(httpStreamerApplicationContext, httpIndex, httpIndexItem, needsPAT, chunk, packets, videoCodec, audioCodec, id3Frames, id3FramesIntersegment, encryptor, force);
		        else
		        {
					// stream mode chosen from the audio codec
					int streamMode = 3;
					
					switch(audioCodec)
					{
						case 1:
							streamMode = 4;
							break;
						case 2:
							streamMode = 2;
							break;
						case 10:
							streamMode = 3;
							break;
						default:
							break;
					}
					
					if (packetizeAllStreamsAsTS)
						streamMode = 1;

					chunk.setStreamMode(streamMode);
					// -1 replaces the video codec so the chunker packetizes audio only.
					chunker.fillChunk(httpStreamerApplicationContext, httpIndex, httpIndexItem, needsPAT, chunk, packets, -1, audioCodec, id3Frames, id3FramesIntersegment, encryptor, force);

		        }
		     		        
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(Base64.subSequence(79 + 37, "")+e.toString());
			}
			
		}
		
	}

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
	
	/**
	 * Adds CEA-608 commands to SEI messages in the chunk's video packets and, if captionsSeiStrip
	 * is set, first removes existing CEA-608 captions. A caption whose command list is longer than
	 * captionMaxCommandsPerFrame is spread over several frames that follow one another.
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> packetsIn, MediaReaderH264Chunk chunk)
	{
		// SEI payload type used for the caption messages
		int seiPayloadType = 4;
		
		if (captionsDelegate == null)
			return;
		
		// Null in WebVTT mode or when no CEA-608 provider matched, so nothing is changed.
		if (cea608Provider == null)
			return;

		// Captions are requested for the chunk's span, from its start to start plus duration.
		long fromTimecode = chunk.timecodeStart;
		long toTimecode = chunk.timecodeStart + chunk.timecodeDuration;
		
		TreeMap<Long, TimedTextCEA608> filteredCaptions = new TreeMap<Long, TimedTextCEA608>();
		TimedTextCEA608Set timedTextCea608 = cea608Provider.getCEA608Data(captionLanguageId, fromTimecode, toTimecode);
		if (timedTextCea608 != null)
			filteredCaptions.putAll(timedTextCea608.getCEA608TimedText());

		// Without new captions the walk is needed only to strip existing ones.
		if (!captionsSeiStrip && filteredCaptions.isEmpty())
			return;
				
		// May move the last caption earlier so all of its commands fit before the chunk ends.
		alignCaptionsToPackets(packetsIn, captionMaxCommandsPerFrame, filteredCaptions);
		
		// commandStartIndex tracks how many commands of the current caption itr have already been
		// written.
		int commandStartIndex = 0;
		TimedTextCEA608 itr = null;
		
		for (MediaReaderH264Packet packetHolder : packetsIn)
		{
			// Stops early once all captions are written and no stripping is required.
			if (!captionsSeiStrip && itr == null && filteredCaptions.isEmpty())
				break;
			
			AMFPacket packet = packetHolder.getPacket();
			if (packet == null || packet.getSize() < 2)
				continue;
			int packetType = packet.getType();
			int secondByte = packet.getSecondByte();
			// Only packets of type 9, with videoCodec 7 and a non-zero second byte, are treated as
			// frames that can carry SEI.
			if (!((packetType == 9) && (videoCodec == 7 && secondByte != 0)))
				continue;

            int frameType = getPacketFrameType(packet);

            // Packets without extractable SEI messages are skipped, so they neither carry captions
            // nor get stripped.
            H264SEIMessages seiMessages = H264SEIMessages.extractSEIMessages(packet, nalUnitLen);
            if (seiMessages == null)
            	continue;
            
            // Stripping happens before new messages are added, so the captions inserted below are
            // not removed.
            if (captionsSeiStrip)
            	CEA608SEIMessageUtils.removeCEA608Captions(seiMessages);
            

			// Frames of type 3 are never given caption commands, though they can still be stripped
			// and reinjected.
			if (frameType != 3)
			{
				long timeCode = packet.getAbsTimecode();
				
				// A caption is taken only when this frame's timecode is strictly later than the
				// earliest pending caption time.
				if (itr == null && filteredCaptions.size() > 0)
				{
					Long tc = filteredCaptions.firstKey();
					if (timeCode > tc)
					{
						itr = filteredCaptions.remove(tc);
						commandStartIndex = 0;
					}
	            }

				if (itr != null)
				{
		            // Up to the cap is written per frame. For example, 70 commands with a cap of
		            // 31 are written as 31, 31 and 8 over three frames.
		            int commandCount = itr.getCEA608Commands().length - commandStartIndex;
		            if (commandCount > captionMaxCommandsPerFrame)
		            	commandCount = captionMaxCommandsPerFrame;
		            byte[] seiMessageBuffer = buildCea608SeiPayload(itr.getCEA608Commands(), commandStartIndex, commandCount);
		            if (seiMessageBuffer != null)
		            {
		            	// Advances only when a payload was built, so the same commands are retried
		            	// on the next frame otherwise.
		            	commandStartIndex += commandCount;
		            	seiMessages.setModified(true);
		            	seiMessages.addMessage(new H264SEIMessage(seiPayloadType, seiMessageBuffer, 0, seiMessageBuffer.length));
		            }

		            if (commandStartIndex >= itr.getCEA608Commands().length)
		            {
		            	commandStartIndex = 0;
		                itr = null;
		            }
				}
			}

			// Packets are rewritten only when their SEI set changed, either by stripping or by an
			// added message.
			if (seiMessages.isModified())
				seiMessages.injectSEIMessages(packet, nalUnitLen);
		}
	}
	
	/**
	 * Makes sure the last caption in the chunk has enough frames left to carry all its commands.
	 * It walks the packets backward, counting the qualifying frames that are not type 3, until it
	 * has as many as the caption needs. If the frame reached is earlier than the caption, the
	 * caption is moved to that frame's timecode. Captions whose times fall between the new time
	 * and the caption's own time are removed.
	 */
	private final void alignCaptionsToPackets(List<MediaReaderH264Packet> packetsIn, int maxCommands, TreeMap<Long, TimedTextCEA608> cea608)
	{
		if (cea608.isEmpty())
			return;
		
		// Despite the names, this is the latest caption in the map.
		Long firstSeiKey = cea608.lastKey();
		TimedTextCEA608 secondSei = cea608.get(firstSeiKey);
        long secondSeiTimecode = firstSeiKey;
        long nextIFrameTimecode = secondSeiTimecode;

        // Frames needed is the command count divided by the cap, rounded up; 70 commands with a
        // cap of 31 needs 3 frames.
        int targetIFrameCount = (int) Math.ceil(1.0 * secondSei.getCEA608Commands().length / maxCommands);
        // The zero check also runs for packets that are not counted, and the first packet at which
        // the count is zero gives the timecode.
        for (int i=packetsIn.size(); --i>=0;)
        {
        	MediaReaderH264Packet packetHolder = packetsIn.get(i);
        	AMFPacket packet = packetHolder.getPacket();
            
			if (packet.getSize() >= 2)
			{
	            int packetType = packet.getType();
	            int secondByte = packet.getSecondByte();

				if (packet != null && packetType == 9 && (videoCodec == 7 && secondByte != 0))
	            {				
					int frameType = getPacketFrameType(packet);
					if (frameType != 3)
						targetIFrameCount--;
	            }
			}
			
           	if (targetIFrameCount == 0)
           	{
                nextIFrameTimecode = packet.getAbsTimecode();
                break;
            }

        }

        // When the backward walk ends before the count reaches zero, nextIFrameTimecode keeps the
        // caption's own time, and nothing changes.
        if (nextIFrameTimecode < secondSeiTimecode)
        {
            // The range includes both ends, so the last caption's own entry is removed as well and
            // then reinserted under the earlier key.
            TreeMap<Long, TimedTextCEA608> sei608Align = TreeMapUtils.subMapCopy(cea608, nextIFrameTimecode, true, secondSeiTimecode, true);
            for (Long key : sei608Align.keySet())
            	cea608.remove(key);
            cea608.put(nextIFrameTimecode, secondSei);
        }
		
	}

	/**
	 * Reads the frame type from the FLV video header. When it is 2 and there is data past the
	 * first five bytes, the type is taken instead from the H.264 NAL units that start at offset 5,
	 * using the base class's NAL length size.
	 */
	private final int getPacketFrameType(AMFPacket packet)
	{
		int frameType = FLVUtils.getVideoFrameType(packet);
        if (frameType == 2 && packet.getSize() > 5)
        {
            byte[] packetData = packet.getData();
            frameType = H264Utils.extractFrameType(packetData, 5, packetData.length - 5, super.nalUnitLen);
        }
		return frameType;
	}
	
	/**
	 * Builds one SEI payload: the start code, a 3-byte header with the count in the second byte,
	 * three bytes per command, and a trailing 0xFF. For 2 commands the buffer is the start-code
	 * length plus 10 bytes.
	 */
	private final byte[] buildCea608SeiPayload(CEA608Command[] commands, int commandStart, int commandCount)
	{
		byte[] buffer = new byte[ClosedCaptionCEA608Utils.SEI_STARTCODE.length + 3 + commandCount * 3 + 1];
		int b = 0;
		System.arraycopy(ClosedCaptionCEA608Utils.SEI_STARTCODE, 0, buffer, b, ClosedCaptionCEA608Utils.SEI_STARTCODE.length);
		b+=ClosedCaptionCEA608Utils.SEI_STARTCODE.length;
		buffer[b++] = (byte)3;
		// The count shares this byte with the 0xC0 bits, so it has to fit in the low five bits;
		// the default cap of 31 uses exactly five.
		buffer[b++] = (byte)(0xC0 | commandCount);
		buffer[b++] = (byte)0xFF;
		for (int c=0; c<commandCount; c++)
		{
			// Each 16-bit command is split into high and low bytes, and calcParity is applied to
			// each before it is written.
			byte hi = (byte)((commands[commandStart + c].command >> 8) & 0xff);
			byte lo = (byte)((commands[commandStart + c].command) & 0xff);
			buffer[b++] = (byte)0xfc; // marker, cc_valid, cc_type
			buffer[b++] = ClosedCaptionCEA608Utils.calcParity(hi);
			buffer[b++] = ClosedCaptionCEA608Utils.calcParity(lo);
		}
		buffer[b++] = (byte)0xFF;
		return buffer;
	}}
