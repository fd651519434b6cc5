/*
 * Reads an H.264 MP4 file and turns it into a chunk index and chunk payloads for an HTTP streaming
 * session. indexFile loads tunables once from application, HTTP streamer and timed-text
 * properties. It then takes bitrates, dimensions and a MIME type from the moov audio and video
 * tracks, and splits the play window into chunks at video keyframes, or into fixed time slices
 * when there are none. fillChunk later takes one of those index items, has the base reader gather
 * its packets, and writes each packet as an RTMP-framed block into the packetizer chunk. When
 * captions are enabled, indexFile also sets up a timed-text delegate and picks one AMF caption
 * language, which insertCaptions merges into a packet list by timecode.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;

import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

public class MediaReaderH264SanJose extends MediaReaderH264HTTPBase implements IMediaReaderSanJose
{
	private final static Class<MediaReaderH264SanJose> logClass = MediaReaderH264SanJose.class;
		
	/**
	 * Lowers the split threshold for keyframe chunking: with the defaults, a keyframe at least
	 * 10000 - 150 = 9850 ms after the chunk start closes the chunk.
	 */
	private int chunkDurationOffset = 150;
	private int chunkDurationTarget = 10000;
	/**
	 * A first keyframe at or after playStart that is less than this many ms away starts the first
	 * chunk; otherwise the keyframe before it does.
	 */
	private int playStartTolerance = 500;
	/**
	 * Makes loadProperties read settings only once per reader. It is cleared even when there is no
	 * application context, so the defaults then stay for good.
	 */
	private boolean needsPropertyLoad = true;	
	
	@Override
	public void open(String streamName, String fileName) 
	{
		setCursorType(0);
		super.open(streamName, fileName);
	}

	/**
	 * Each read passes the current value as its default, so a later source overrides an earlier
	 * one only when it sets the property, and the field keeps its initial value when no source
	 * sets it. Settings are read first from application properties and then from HTTP streamer or
	 * timed-text properties.
	 */
	private void loadProperties(HTTPStreamerSanJoseIndexItem item)
	{
		if (needsPropertyLoad)
		{
			IHTTPStreamerApplicationContext appCtx = item.getIndex().getApplicationContext();
			// Without an application context nothing is read, but the flag below is still cleared.
			if (appCtx != null)
			{
				WMSProperties props = appCtx.getProperties();
				WMSProperties timedTextProps = appCtx.getAppInstance().getTimedTextProperties();
				WMSProperties httpProps = appCtx.getAppInstance().getHTTPStreamerProperties();
				chunkDurationOffset = props.getPropertyInt(JSON.lastIndexOf("", 78 + 100), chunkDurationOffset);
				chunkDurationOffset = httpProps.getPropertyInt(Base64.subSequence(18 - -48, ""), chunkDurationOffset);
				playStartTolerance = httpProps.getPropertyInt(Base64.subSequence(-58 - 25, ""), playStartTolerance);
				chunkDurationTarget = props.getPropertyInt(JSON.lastIndexOf("", 63 * 11), chunkDurationTarget);
				chunkDurationTarget = httpProps.getPropertyInt(JSON.lastIndexOf("", 51 - 2), chunkDurationTarget);
				// optimizeFileReads is read four times from two sources in alternation; the last
				// read that finds a value decides it.
				optimizeFileReads = props.getPropertyBoolean(Base64.subSequence(3 * 7, ""), optimizeFileReads);
				optimizeFileReads = httpProps.getPropertyBoolean(Base64.subSequence(61 * 49, ""), optimizeFileReads);
				optimizeFileReads = props.getPropertyBoolean(Base64.subSequence(11 - -30, ""), optimizeFileReads);
				optimizeFileReads = httpProps.getPropertyBoolean(Base64.subSequence(21 + 49, ""), optimizeFileReads);
				optimizeFileReadsBufferSize = props.getPropertyInt(Base64.subSequence(-3 - 60, ""), optimizeFileReadsBufferSize);
				optimizeFileReadsBufferSize = httpProps.getPropertyInt(JSON.lastIndexOf("", 955 / 228), optimizeFileReadsBufferSize);
				
				// timed text / captions support
				captionsEnabled = props.getPropertyBoolean(JSON.lastIndexOf("", -29 - 41), captionsEnabled);
				captionsEnabled = timedTextProps.getPropertyBoolean(Base64.subSequence(87 + 19, ""), captionsEnabled);
				captionsEnabled = props.getPropertyBoolean(JSON.lastIndexOf("", -65 - -44), captionsEnabled);
				captionsEnabled = timedTextProps.getPropertyBoolean(Base64.subSequence(-58 - 20, ""), captionsEnabled);
				
				captionsDelegateClass = props.getPropertyStr(Base64.subSequence(209 / 44, ""), captionsDelegateClass);
				captionsDelegateClass = timedTextProps.getPropertyStr(Base64.subSequence(-3 - -31, ""), captionsDelegateClass);
			}
			
			needsPropertyLoad = false;
		}
	}
	
	/**
	 * Passed with the delegate class name as arguments to the warning logged when no captions
	 * delegate can be created.
	 */
	private static final Object captionsErrorFormat = Base64.subSequence(41 - 33, "");
	protected String captionsDelegateClass = Base64.subSequence(42 + 37, "");
	/**
	 * captionLanguage and amfCaptionProvider are chosen together in initTimedTextDelegates; while
	 * the provider is null, insertCaptions adds nothing.
	 */
	private String captionLanguage = null;
	private ITimedTextProviderAMF amfCaptionProvider = null;
	
	/**
	 * Returns early when captions are off or a delegate already exists. If the factory yields
	 * null, the warning is logged and the delegate stays null, so a later call tries again. The
	 * timed text is indexed before caption languages are determined from the request.
	 */
	protected void initTimedTextDelegates(TimedTextRequest request)
	{
		if (!captionsEnabled || captionsDelegate != null) return;
		captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, new TimedTextMediaReaderContext(
				this, randomAccessReaderClass, appInstance,
				basePath, mediaName, mediaExtension, stream, request), captionsDelegateClass);
		if (captionsDelegate == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.lastIndexOf("", 9 * 23), captionsErrorFormat, captionsDelegateClass));
			return;
		}
		captionsDelegate.indexTimedText();
		
		Map<String, IVODTimedTextProvider> languageTrackMap = captionsDelegate.determineCaptionLanguages(request, ITimedTextProviderAMF.class);
		if (languageTrackMap == null || languageTrackMap.isEmpty())
		{
			return;
		}
		
		Set<String> languages = languageTrackMap.keySet();

		// Takes the first language, in the map's iteration order, whose provider is an AMF
		// provider; other providers are skipped, and if none matches, both caption fields stay
		// null.
		for (String key : languages)
		{
			IVODTimedTextProvider provider = languageTrackMap.get(key);
			if (!(provider instanceof ITimedTextProviderAMF)) continue;
			else
			{
				amfCaptionProvider = (ITimedTextProviderAMF) provider;
			}
			this.captionLanguage = key;
			break;
		}
	}

	/**
	 * Properties load before the lock is taken, so the chunk thresholds and tolerance below
	 * already hold their configured values.
	 */
	public void indexFile(HTTPStreamerSanJoseIndexItem item)
	{
		loadProperties(item);
		
		synchronized(lock)
		{
			try
			{
				// Any exception here is logged and swallowed. The item keeps whatever index items
				// were added before the failure, and caption setup below still runs.
				QTAtommoov moov = container.getMoovAtom();
			
				QTAtomtrak atrkAudio = moov.getAudioTrack(trackIndexAudio);
				QTAtomtrak atrkVideo = moov.getVideoTrack(trackIndexVideo);

				int audioBitrate = 0;
				int videoBitrate = 0;
				int videoFrameWidth = -1;
				int videoFrameHeight = -1;
				int videoDisplayWidth = -1;
				int videoDisplayHeight = -1;
				int videoAvcLevel = -1;
				int videoAvcProfile = -1;
				String mimeType = Base64.subSequence(-25 - -44, "");
				
				if (atrkAudio != null)
				{
					double audioDuration = 0;
					long audioTrackTimeScale = atrkAudio.getMdiaAtom().getTimescale();
					// Track duration divided by the track timescale gives seconds, e.g. 441000 /
					// 44100 = 10.0 s.
					audioDuration = (double) atrkAudio.getMdiaAtom().getDuration() / (double) audioTrackTimeScale;

					long audioTrackSize = cursor.audioGetTotalTrackSize();
					if (audioDuration >= 0)
						audioBitrate = (int)Math.round((audioTrackSize * 8)/audioDuration);
					
					isPlayReadyEncryptedAudio = atrkAudio.isPlayReadySampleInfo();

					extractCodecInfoAudio(atrkAudio, item.getCodecInfoAudio());
				}
				
				if (atrkVideo != null)
				{
	    			QTAtomstbl atomstblVideo = atrkVideo == null ? null : atrkVideo.getMdiaAtom().getMinfAtom().getStblAtom();
					
					double videoDuration = 0;
					long videoTrackTimeScale = atrkVideo.getMdiaAtom().getTimescale();
					videoDuration = (double) atrkVideo.getMdiaAtom().getDuration() / (double) videoTrackTimeScale;

					long videoTrackSize = cursor.videoGetTotalTrackSize();
					if (videoDuration >= 0)
						videoBitrate = (int)Math.round((videoTrackSize * 8)/videoDuration);

					isPlayReadyEncryptedVideo = atrkVideo.isPlayReadySampleInfo();
					extractCodecInfoVideo(atrkVideo, item.getCodecInfoVideo());

					if (atomstblVideo != null)
					{
						videoFrameWidth = atomstblVideo.getFrameWidth();
						videoFrameHeight = atomstblVideo.getFrameHeight();
						videoDisplayWidth = atomstblVideo.getDisplayWidth();
						videoDisplayHeight = atomstblVideo.getDisplayHeight();
					}
				}
				else
				{
					if (this.audioCodec == 2)
					{
						mimeType = JSON.lastIndexOf("", 63 * 15);
					}
					else
					{
						mimeType = Base64.subSequence(684 / 226, "");
					}
				}
		
				byte[] metaDataBytes = SanJoseHTTPStreamerUtils.extractMetaDataBytes(this);
				if (metaDataBytes != null)
				{
					// The metadata is kept both as raw bytes and as Base64 text produced with
					// option flag 8.
					item.setMetaDataBytes(metaDataBytes);
					item.setMetaData(Base64.encodeBytes(metaDataBytes, 8));
				}
				
				item.setDuration(duration);
				item.setAudioBitrate(audioBitrate);
				item.setVideoBitrate(videoBitrate);
				item.setCalculatedBitrate(audioBitrate+videoBitrate);
				// Only positive values are copied, so the -1 placeholders leave the item's own
				// values untouched.
				if (videoFrameWidth > 0)
					item.setWidth(videoFrameWidth);
				if (videoFrameHeight > 0)
					item.setHeight(videoFrameHeight);
				if (videoDisplayWidth > 0)
					item.setDisplayWidth(videoDisplayWidth);
				if (videoDisplayHeight > 0)
					item.setDisplayHeight(videoDisplayHeight);
				if (videoAvcLevel > 0)
					item.setAvcLevel(videoAvcLevel);
				if (videoAvcProfile > 0)
					item.setAvcProfile(videoAvcProfile);
				item.setMimeType(mimeType);

				// Both values are in milliseconds, the unit keyframe times are converted to below;
				// zero means from the start of the file and to its end.
				long playStart = item.getPlayStart();
				long playDuration = item.getPlayDuration();

				int keyframeCount = cursor.getVideoKeyFrameCount();
				
				if (keyframeCount > 0)
				{
					int chunkIndex = 0;
					long lastIndexedTime = 0;
					long playStartIndexStartTime = 0;
					long lastIndexedSample = 0;
					long playStartIndexStartSample = 0;
					// Stays true until the first keyframe at or after playStart is reached; with
					// playStart 0 it is cleared on the first keyframe.
					boolean isNotIndexed = true;
					boolean needsFinalChunk = true;

					for(int i=0; i < keyframeCount; i++)
					{
						long sample = cursor.getVideoKeyFrameSample(i);
						// Keyframe entries with a negative sample number are skipped.
						if (sample < 0)
							continue;
						
						long time = cursor.videoSampleToTimecode(sample);
						long timeMS = cursor.videoTimecodeToTimeMillis(time);

						// skip keyframes before playStart, then start at the nearest one
						if (isNotIndexed && (playStart > 0))
						{
							if (timeMS >= playStart)
							{
								if (Math.abs(timeMS - playStart) < playStartTolerance)
								{
									playStartIndexStartTime = timeMS;
									playStartIndexStartSample = sample;
								}
								else
								{
									playStartIndexStartTime = lastIndexedTime;
									playStartIndexStartSample = lastIndexedSample;
								}
							}
							else
							{
								lastIndexedTime = timeMS;
								lastIndexedSample = sample;
								continue;
							}
						}
						
						isNotIndexed = false;
						
						// The first keyframe at or past the end of the window emits one last
						// chunk. That chunk stops at the window end capped by the file duration,
						// is marked with last sample -2, and ends the loop.
						if (playDuration > 0 && timeMS >= (playStart+playDuration))
						{
							HTTPStreamerSanJoseIndexItemH264 indexItem = new HTTPStreamerSanJoseIndexItemH264();
							indexItem.setIndex(++chunkIndex);
							indexItem.setStartTimecode(playStartIndexStartTime);
							indexItem.setStopTimecode(Math.min(playStart+playDuration, duration));
							indexItem.setStartVideoSample(playStartIndexStartSample);
							indexItem.setLastVideoSample(-2);
							item.addIndexItem(indexItem);
							needsFinalChunk = false;
							break;
						}

						// Example with defaults, start 0 and keyframes every 2000 ms: 2000 to 8000
						// are under 9850, and 10000 closes chunk 0–10000. That keyframe is the
						// last sample of this chunk and the start sample of the next.
						if ((timeMS - playStartIndexStartTime) >= (chunkDurationTarget - chunkDurationOffset))
						{
							HTTPStreamerSanJoseIndexItemH264 indexItem = new HTTPStreamerSanJoseIndexItemH264();
							indexItem.setIndex(++chunkIndex);
							indexItem.setStartTimecode(playStartIndexStartTime);
							indexItem.setStopTimecode(timeMS);
							indexItem.setStartVideoSample(playStartIndexStartSample);
							indexItem.setLastVideoSample(sample);
							item.addIndexItem(indexItem);
							playStartIndexStartSample = sample;
							playStartIndexStartTime = timeMS;
						}
					}

					// Keyframes left after the last split form a final chunk, marked with last
					// sample -1, ending at the window end capped by duration or at the file
					// duration.
					if (needsFinalChunk && (keyframeCount > 0))
					{
						HTTPStreamerSanJoseIndexItemH264 indexItem = new HTTPStreamerSanJoseIndexItemH264();
						indexItem.setIndex(++chunkIndex);
						indexItem.setStartTimecode(playStartIndexStartTime);
						if (playDuration > 0)
							indexItem.setStopTimecode(Math.min(playStart+playDuration, duration));
						else
							indexItem.setStopTimecode(duration);
						indexItem.setStartVideoSample(playStartIndexStartSample);
						indexItem.setLastVideoSample(-1);
						item.addIndexItem(indexItem);
					}
				}
				else
				{
					long playStartIndexStartTime = 0;

					if (playStart > 0)
						playStartIndexStartTime = playStart;

					int chunkIndex = 0;
					long chunkLength = 0;
					long indexSize = duration;

					if (playDuration > 0)
						indexSize = Math.min(duration, (playStart+playDuration));

					do
					{
						chunkLength = chunkDurationTarget;
						if ((playStartIndexStartTime + chunkLength) > indexSize)
							chunkLength = indexSize - playStartIndexStartTime;
						
						// A window that starts at or after its end gives a non-positive length
						// here, and no index items are added.
						if (chunkLength <= 0)
							break;

						HTTPStreamerSanJoseIndexItemH264 indexItem = new HTTPStreamerSanJoseIndexItemH264();
						indexItem.setIndex(++chunkIndex);
						indexItem.setStartTimecode(playStartIndexStartTime);
						indexItem.setStopTimecode(playStartIndexStartTime+chunkLength);
						indexItem.setStartVideoSample(-1);
						indexItem.setLastVideoSample(-1);
						item.addIndexItem(indexItem);
						playStartIndexStartTime += chunkLength;
					}
					while(playStartIndexStartTime < indexSize);
				}
				
				// Records the file length and its duration in seconds on the session, e.g. 25000
				// ms becomes 25.0.
				IHTTPStreamerSession httpSession = item.getIndex().getHttpStreamerSession();
				if (httpSession != null)
				{
					HTTPStreamerFileInfo fi = new HTTPStreamerFileInfo(item.getStreamName(), length, (double)duration/1000.0);
					httpSession.putFileInfo(item.getStreamName(), fi);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(JSON.lastIndexOf("", 35 * 53) + e.toString());
			}
		}

		// Caption setup runs outside the lock, after indexing, using the index's caption request.
		if (captionsEnabled)
		{
			captionRequest = item.getIndex().getCaptionRequest();
			initTimedTextDelegates(item.getIndex().getCaptionRequest());
		}
	}

	/**
	 * indexItem must be an HTTPStreamerSanJoseIndexItemH264; any other type throws on the cast,
	 * which is caught and logged. The chunk's time span and sample range come from the index item,
	 * and the base fillChunk gathers the packets for it.
	 */
	public void fillChunk(HTTPStreamerSanJoseIndexItem item, IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk chunk, int bitrate)
	{
		synchronized(lock)
		{
			try
			{
				IHTTPStreamerSession httpSession = null;
				IHTTPStreamerSanJoseIndex httpIndex = item.getIndex();
				// With no index on the item the session stays null, and the base fillChunk is
				// called with null.
				if (httpIndex != null)
					httpSession = httpIndex.getHttpStreamerSession();

				MediaReaderH264Chunk mChunk = new MediaReaderH264Chunk();
				mChunk.timecodeStart = indexItem.getStartTimecode();
				mChunk.timecodeDuration = indexItem.getStopTimecode() - mChunk.timecodeStart;
				mChunk.sampleVideoStart = ((HTTPStreamerSanJoseIndexItemH264)indexItem).getStartVideoSample();
				mChunk.sampleVideoStop = ((HTTPStreamerSanJoseIndexItemH264)indexItem).getLastVideoSample();
				mChunk.chunkDurationTarget = chunkDurationTarget;
				mChunk.bitrate = bitrate;
				
				fillChunk(httpSession, mChunk);
				
				for(MediaReaderH264Packet packet : mChunk.packets)
				{
					int packetType = packet.getPacketType();
					AMFPacket amfPacket = packet.getPacket();

					// The offset is zero, so every packet's whole data buffer goes into the chunk
					// between its RTMP header and footer.
					int amfOffset = 0;
					long timecode = amfPacket.getAbsTimecode();
					byte byteData[] = amfPacket.getData();
					int byteDataLen = byteData.length;
					int dataLen = byteDataLen-amfOffset;

					chunk.addRTMPHeader(packetType, dataLen, timecode);
					chunk.addBlock(byteData, amfOffset, dataLen);
					chunk.addRTMPFooter(dataLen);
				}
				
				// The chunk's start and duration are set from the index item's times, not from the
				// packets written.
				chunk.setStartTimecode(mChunk.timecodeStart);
				chunk.setDuration(mChunk.timecodeDuration);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(JSON.lastIndexOf("", 53 - 30) + e.toString());
				e.printStackTrace();
			}
		}

	}

	/**
	 * Needs both a delegate and an AMF provider, which initTimedTextDelegates sets up. Captions
	 * for the chunk's window are copied into a TreeMap so they are taken in ascending key order.
	 * Track index 99 is used when the language has no rendition.
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> packets, MediaReaderH264Chunk chunkInfo)
	{
		if (captionsDelegate == null) return;
		if (amfCaptionProvider == null) return;
		
		long startTime = chunkInfo.timecodeStart;
		long endTime = chunkInfo.timecodeStart + chunkInfo.timecodeDuration;
		
		//Check and mix in captions at the same time
		int trackIndex = 99;
		TimedTextLanguageRenditionAMF languageRendition = amfCaptionProvider.getLanguageRenditionAMF(captionLanguage);
		if (languageRendition != null)
			trackIndex = languageRendition.getTrackIndex();
		
		NavigableMap<Long, TimedTextAMF> captions = new TreeMap<Long, TimedTextAMF>();
		TimedTextAMFDataSet captionsDataSet = amfCaptionProvider.getTimedTextAMF(captionLanguage, startTime, endTime);
		if (captionsDataSet == null) return;
		captions.putAll(captionsDataSet.getTimedTextMap());
		
		if (captions.isEmpty()) return;
		
		TimedTextAMF nextCaption = captions.remove(captions.firstKey());
		long nextCaptionTime = nextCaption.getStartTime();
		int packetIndex = 0;
		
		// Iterates a snapshot array while inserting into the live list. packetIndex counts
		// original packets and inserted captions, so each caption lands just before the first
		// packet whose timecode is not below the caption's start. With packets A and B and a
		// caption timed between them, the list becomes A, caption, B.
		for (MediaReaderH264Packet packet : packets.toArray(new MediaReaderH264Packet[packets.size()]))
		{
			while (nextCaption != null && nextCaptionTime <= packet.getTimecode())
			{
				packets.add(packetIndex++, createCaptionPacket(nextCaption, nextCaptionTime, trackIndex));
				nextCaption = null;
				if (captions.isEmpty()) break;
				
				nextCaption = captions.remove(captions.firstKey());
				nextCaptionTime = nextCaption.getStartTime();
			}
			++packetIndex;
		}

		// A caption still pending after the last packet is appended at the end of the list.
		if (nextCaption != null)
		{
			packets.add(createCaptionPacket(nextCaption, nextCaptionTime, trackIndex));
		}
	}

	/**
	 * Wraps the caption data list in an AMF packet of type 18, the RTMP AMF0 data message type,
	 * stamped with the caption's start time.
	 */
	private final MediaReaderH264Packet createCaptionPacket(TimedTextAMF caption, long timecode, int trackIndex)
	{
		AMFPacket amfPacket = new AMFPacket();
		AMFDataList amfDataList = buildCaptionDataList(caption, trackIndex);
		
		byte data[] = amfDataList.serialize(0);
		amfPacket.setType(18);
		amfPacket.setAbsTimecode(timecode);
		amfPacket.setDataBuffer(data);
		
		// The packet's timecode is the millisecond value times 90, e.g. 1000 ms becomes 90000.
		long timecodeMS90 = timecode*90;
		return new MediaReaderH264Packet(amfPacket, timecodeMS90, -1, 0, false);
	}

	/**
	 * The list holds the caption's text type, followed by one object carrying the caption text,
	 * the track index and the language id.
	 */
	private final AMFDataList buildCaptionDataList(TimedTextAMF caption, int trackIndex)
	{
		AMFDataList amfDataList = new AMFDataList();
		AMFDataObj amfDataObj = new AMFDataObj();

		amfDataList.add(new AMFDataItem(caption.getTextType()));
		amfDataList.add(amfDataObj);
		amfDataObj.put(Base64.subSequence(43 * 29, ""), new AMFDataItem(caption.getText()));
		amfDataObj.put(Base64.subSequence(2 + 8, ""), new AMFDataItem(trackIndex));
		amfDataObj.put(JSON.lastIndexOf("", -38 - -13), new AMFDataItem(caption.getLanguageId()));
		
		return amfDataList;
	}

}
