/*
 * Builds a streaming index over one stream's video and audio renditions and serves both the
 * manifest text and media fragments from it. Each rendition is a
 * HTTPStreamerSmoothStreamerIndexEntry. init stores the session and application context, reads the
 * manifest version from properties, and resolves PlayReady key info. Subclasses then register
 * entries with addVideoEntry and addAudioEntry. indexFile opens the entries, drops those without
 * usable media and re-keys the rest by bitrate, so it must run before getPlaylistStr or
 * getFragment. Those two read the shared maps, the videoOrder list and the primary aliases, and
 * close shuts down every registered entry.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex
{
	/**
	 * SINGLEBITRATE is the second argument of every JSON.lastIndexOf and Base64.subSequence call
	 * that yields text here. VIDEOBITRATE is concatenated after numbers to turn them into map keys
	 * and pieces of output.
	 */
	public static final String SINGLEBITRATE = "";
	public static final String AUDIOBITRATE = "";
	public static final String VIDEOBITRATE = "";
	
	protected String titleStr = "";
	
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	
	/**
	 * Keyed by the alias passed to addVideoEntry or addAudioEntry until indexFile runs, then by a
	 * bitrate-derived string. getFragment looks entries up by the track index turned into a string
	 * the same way, so the two key forms must agree.
	 */
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	
	/**
	 * HashMap iteration has no order, so this list keeps video aliases in the order they were
	 * added. indexFile walks it to choose primaryVideo, and the non-transcoded manifest path walks
	 * it to emit video quality levels in a stable order.
	 */
	protected List<String> videoOrder = new ArrayList<String>();
	/**
	 * Alias of the rendition whose media info, fragments and DRM data describe the whole stream in
	 * getPlaylistStr. It is the first alias added, and after indexFile the first surviving
	 * re-keyed alias.
	 */
	protected String primaryVideo = null;
	protected String primaryAudio = null;
	protected String contextStr = "";
	/**
	 * The defaults give version 2.1. init may override them from properties, and a major version
	 * of 2 or more selects the richer manifest layout in every branch of getPlaylistStr.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	protected IHTTPStreamerSession httpStreamerSession = null;

	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	protected long playStart = 0;
	/**
	 * A value of -1 means no duration limit was requested; getPlaylistStr only treats positive
	 * values as a limit, and reads them from each entry rather than from these fields.
	 */
	protected long playDuration = -1;
	protected String vodTranscodeNGRP = null;
	protected long indexVideoStartTimecode = -1;
	
	/**
	 * Held by getFragment around the entry lookup and the fragment read, so concurrent fragment
	 * requests on one index run one at a time.
	 */
	protected Object fragLock = new Object();
	protected boolean reloadMediaList = false;

	public HTTPStreamerSmoothStreamerIndexBase()
	{
		super();
	}

	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(this.streamName);
		return streamNames;
	}
	
	/**
	 * Stores the session and request parameters, then resolves the manifest version in two passes.
	 * The application context properties are read first, and the application instance properties
	 * are read second so they win. If both set a major version, the instance value is used. The
	 * property names come from helper calls.
	 */
	public void init(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration, String vodTranscodeNGRP)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		
		this.vodTranscodeNGRP = vodTranscodeNGRP;
		
		WMSProperties appCtxProps = appContext.getProperties();
		WMSProperties appInstProps = appInstance.getProperties();	
		smoothStreamingMediaMajorVersion = appCtxProps.getPropertyInt(JSON.lastIndexOf(SINGLEBITRATE, 47*57), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appCtxProps.getPropertyInt(JSON.lastIndexOf(SINGLEBITRATE, 13*25), smoothStreamingMediaMinorVersion);
		smoothStreamingMediaMajorVersion = appInstProps.getPropertyInt(JSON.lastIndexOf(SINGLEBITRATE, 409/75), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appInstProps.getPropertyInt(JSON.lastIndexOf(SINGLEBITRATE, 76), smoothStreamingMediaMinorVersion);
		
		// contextStr joins the application name, instance name and stream name; it only appears in
		// the PlayReady log line written by setPlayReadyKeyInfo.
		contextStr = appInstance.getApplication().getName()+VIDEOBITRATE+appInstance.getName()+VIDEOBITRATE+streamName;
		
		// getEncInfo can yield null, shown by the check below; an empty PlayReadyKeyInfo is then
		// created so the module hook still gets an object it can fill in.
		PlayReadyKeyInfo keyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (keyInfo == null)
			keyInfo = new PlayReadyKeyInfo();
				
		// Module functions may populate keyInfo here. The cast requires the session to be a
		// HTTPStreamerSessionSmoothStreamer, or it throws ClassCastException.
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer)httpStreamerSession, keyInfo);
		
		// Partly filled key info is discarded, so encryption is set up only from a complete key.
		// Otherwise getPlaylistStr relies solely on per-entry PlayReady media info.
		if (!keyInfo.isComplete())
			keyInfo = null;

		setPlayReadyKeyInfo(keyInfo);
	}

	/**
	 * A non-null key creates two separate encryptors, one for audio and one for video, both
	 * initialised from the same key. It then logs the algorithm name and key id under contextStr.
	 * With a null key only playReadyKeyInfo changes, and the encryptor fields keep whatever they
	 * held.
	 */
	protected void setPlayReadyKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		playReadyKeyInfo = keyInfo;
		if (keyInfo != null)
		{
			playReadyEncryptorAudio = new PlayReadyEncryptor();
			playReadyEncryptorAudio.init(keyInfo);
			
			playReadyEncryptorVideo = new PlayReadyEncryptor();
			playReadyEncryptorVideo.init(keyInfo);
			String algorithmName = PlayReadyUtils.algorithmIdToString(keyInfo.getAlgorithmId());
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).info(Base64.subSequence(49*23, SINGLEBITRATE)+contextStr+
					JSON.lastIndexOf(SINGLEBITRATE, 35*35)+algorithmName+Base64.subSequence(50, SINGLEBITRATE)+keyInfo.getKeyIdAsString());		
		}
	}
	
	/**
	 * Links the entry back to this index and flags it as video. Registering the same alias twice
	 * replaces the map value but appends the alias to videoOrder a second time.
	 */
	protected void addVideoEntry(String streamNameAlias, HTTPStreamerSmoothStreamerIndexEntry indexEntry)
	{
		videoEntries.put(streamNameAlias, indexEntry);
		indexEntry.setStreamerIndex(this);
		indexEntry.setVideo(true);
		videoOrder.add(streamNameAlias);
		if (primaryVideo == null)
			primaryVideo = streamNameAlias;
	}

	/**
	 * Audio has no order list; the first alias registered becomes primaryAudio and the others are
	 * reachable only through the map.
	 */
	protected void addAudioEntry(String streamNameAlias, HTTPStreamerSmoothStreamerIndexEntry indexEntry)
	{
		audioEntries.put(streamNameAlias, indexEntry);
		indexEntry.setStreamerIndex(this);
		indexEntry.setAudio(true);
		if (primaryAudio == null)
			primaryAudio = streamNameAlias;
	}

	
	/**
	 * Opens every video entry and the primary audio entry, then rebuilds both maps keyed by
	 * bitrate. Renditions that report no bitrate are dropped, and entry indexes are numbered at
	 * the end. Calling it with no entries registered returns at once, leaving maps, primaries and
	 * indexes untouched.
	 */
	public void indexFile()
	{
		HTTPStreamerSmoothStreamerIndexEntry indexEntry = null;
		int audioEntriesCount = audioEntries.size();
		int videoEntriesCount = videoEntries.size();

		if (audioEntriesCount == 0 && videoEntriesCount == 0)
			return;

		// The primary audio entry is captured before any map is rebuilt; indexEntry stays null
		// only when no audio entry was ever added.
		if (primaryAudio != null)
			indexEntry = audioEntries.get(primaryAudio);
			
		// remove video entries that turned out to have no video
		List<String> removeList = new ArrayList<String>();

		// Opening an entry can clear its video flag, which is how entries without a video track
		// are found.
		for (String key : videoEntries.keySet())
		{
			HTTPStreamerSmoothStreamerIndexEntry videoEntry = videoEntries.get(key);
			indexEntry(videoEntry);
			if (!videoEntry.isVideo())
				removeList.add(key);
		}
		
		// primaryVideo may have been removed, so it is re-chosen as the first alias in videoOrder
		// that still has an entry, or null if none survive.
		if (removeList.size() > 0)
		{
			for(String key : removeList)
			{
				videoEntries.remove(key);
			}
			
			primaryVideo = null;
			for (String key : videoOrder)
			{
				if (videoEntries.containsKey(key))
				{
					primaryVideo = key;
					break;
				}
			}
		}
		
		// The cast requires a HTTPStreamerApplicationContextSmoothStreamer. The flag lets a
		// bitrate taken from the entry or playlist replace the measured one as the map key.
		boolean useSMILBitrate = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();
		
		// re-key based on stream bitrate
		if (indexEntry != null)
		{
			Map<String, HTTPStreamerSmoothStreamerIndexEntry> newAudioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
			primaryAudio = null;
			
			indexEntry(indexEntry);
			if (indexEntry.isAudio())
			{
				int bitrate = indexEntry.getMediaInfoAudio().getAudioBitrate();
				if (bitrate > 0)
				{
					String aliasStr = bitrate+VIDEOBITRATE;
					String smilAliasStr = null;
					// Key preference when the flag is on: the entry's own audio bitrate if
					// positive, else the playlist bitrate string. With the flag off, or neither
					// available, the measured bitrate is used. For example, measured 127800 and
					// entry bitrate 128000 give a key built from 128000 when the flag is set.
					if (indexEntry.getEntryBitrateAudio() > 0)
						smilAliasStr = indexEntry.getEntryBitrateAudio()+VIDEOBITRATE;
					else if (indexEntry.getPlaylistBitrate() != null)
						smilAliasStr = indexEntry.getPlaylistBitrate();
					
					if (useSMILBitrate && smilAliasStr != null)
						aliasStr = smilAliasStr;
					
					newAudioEntries.put(aliasStr, indexEntry);
					if (primaryAudio == null)
						primaryAudio = aliasStr;
				}
			}
			audioEntries = newAudioEntries;
		}
		
		// re-key based on stream bitrate
		Map<String, HTTPStreamerSmoothStreamerIndexEntry> newVideoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
		List<String> newVideoEntryOrder = new ArrayList<String>();
		primaryVideo = null;
		// Walking videoOrder rather than the map makes primaryVideo the first rendition, in
		// registration order, that reports a positive bitrate. Two renditions that produce the
		// same key collapse to the later one in the map, while the key is listed twice in the new
		// order.
		for (String videoAlias : videoOrder)
		{
			indexEntry = videoEntries.get(videoAlias);
			// Entries removed above as having no video are skipped here.
			if (indexEntry == null)
				continue;
			int bitrate = indexEntry.getMediaInfoVideo().getVideoBitrate();
			if (bitrate > 0)
			{
				String aliasStr = bitrate+VIDEOBITRATE;
				String smilAliasStr = null;
				if (indexEntry.getEntryBitrateVideo() > 0)
					smilAliasStr = indexEntry.getEntryBitrateVideo()+VIDEOBITRATE;
				else if (indexEntry.getPlaylistBitrate() != null)
					smilAliasStr = indexEntry.getPlaylistBitrate();
				
				if (useSMILBitrate && smilAliasStr != null)
					aliasStr = smilAliasStr;

				newVideoEntries.put(aliasStr, indexEntry);
				newVideoEntryOrder.add(aliasStr);
				if (primaryVideo == null)
					primaryVideo = aliasStr;
			}
		}
		videoEntries = newVideoEntries;
		videoOrder = newVideoEntryOrder;
		// Indexes are assigned only after re-keying so they match the final maps.
		assignEntryIndexes();
	}
	
	/**
	 * Numbers video entries from 0 and audio entries from 0 separately, in HashMap iteration order
	 * rather than videoOrder order. Three video renditions and one audio rendition get 0, 1, 2 and
	 * 0.
	 */
	private final void assignEntryIndexes()
	{
		HTTPStreamerSmoothStreamerIndexEntry indexEntry = null;
		
		// assign index values to all index entries
    	int index = 0;
		for (String key : videoEntries.keySet())
		{
			indexEntry = videoEntries.get(key);
			indexEntry.setIndex(index++);
		}

    	index = 0;
		for (String key : audioEntries.keySet())
		{
			indexEntry = audioEntries.get(key);
			indexEntry.setIndex(index++);
		}	    	
	}

	/**
	 * Opens the entry with the session, application instance and resolved manifest version. The
	 * return value reports whether it opened, though indexFile ignores it and relies on the
	 * entry's video and audio flags.
	 */
	protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry)
	{
		indexEntry.open(httpStreamerSession, appInstance, smoothStreamingMediaMajorVersion, smoothStreamingMediaMinorVersion);
		return indexEntry.isOpen();
	}


	/**
	 * Collecting into a HashSet means an entry present in both maps appears once, so close shuts
	 * it only once.
	 */
	public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> allEntries = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
		allEntries.addAll(videoEntries.values());
		allEntries.addAll(audioEntries.values());
		return allEntries;
	}
	
	/**
	 * An exception from one entry is swallowed so the remaining entries still close. Clearing the
	 * set does not empty videoEntries or audioEntries, because getAllEntries builds a new set.
	 */
	public void close()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> allEntries = getAllEntries();
		
		for (HTTPStreamerSmoothStreamerIndexEntry indexEntry : allEntries)
		{
			try {
				indexEntry.close();
			} catch (Exception e) {}
		}
		allEntries.clear();
	}
	
	/**
	 * Empty hook; subclasses override it when they need work done on open.
	 */
	public void open()
	{
		// overridable
	}
	
	/**
	 * Builds the manifest text from the primary entries after indexFile. If videoEntries is
	 * non-empty, primaryVideo must name an entry there, or the media info reads below throw
	 * NullPointerException. Audio is examined after video, so the audio entry's PlayReady media
	 * info replaces the video one when both exist. An entry flagged for PlayReady decryption
	 * contributes none.
	 */
	public String getPlaylistStr()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(JSON.lastIndexOf(SINGLEBITRATE, 25*25));
		
		HTTPStreamerSmoothStreamerIndexEntry primaryVideoEntry = null;
		HTTPStreamerSmoothStreamerIndexEntry primaryAudioEntry = null;
		
		SmoothStreamingMediaInfoVideo videoMediaInfo = null;
		SmoothStreamingMediaInfoAudio audioMediaInfo = null;

		PlayReadyMediaInfo drmInfo = null;
		// A transcoder index is looked up only when the session has a VOD transcoder session; the
		// cast requires it to be a HTTPStreamerSmoothStreamerTranscoderVODIndex.
		TranscoderVODSession vodSession = httpStreamerSession.getTranscoderVODSession();
		HTTPStreamerSmoothStreamerTranscoderVODIndex transcoderIndex = null;
		if (vodSession != null)
			transcoderIndex = (HTTPStreamerSmoothStreamerTranscoderVODIndex)httpStreamerSession.getTranscoderVODIndex();
		
		long duration = 0;
		
		if (videoEntries.size() > 0)
		{
			primaryVideoEntry = videoEntries.get(primaryVideo);
			if (primaryVideoEntry.getPlayReadyMediaInfo() != null)
			{
				drmInfo = primaryVideoEntry.getPlayReadyMediaInfo();
				if (primaryVideoEntry.isPlayReadyDecrypt())
					drmInfo = null;
			}
			videoMediaInfo = primaryVideoEntry.getMediaInfoVideo();
			
			long vduration = videoMediaInfo.getVideoTrackDuration();
			// When a start or duration limit applies, the duration is measured over the fragments
			// actually indexed instead of the whole track. For example, first fragment at 20000000
			// and last end timecode -1 with a track duration of 100000000 gives 100000000 -
			// 20000000 = 80000000.
			if (primaryVideoEntry.getPlayStart() > 0 || primaryVideoEntry.getPlayDuration() > 0)
			{
				SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = primaryVideoEntry.getVideoFrags();
				if (videoFrags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag firstFrag = videoFrags.get(videoFrags.firstKey());
					SmoothStreamerIndexBaseFrag lastFrag = videoFrags.get(videoFrags.lastKey());
					long endTimecode = lastFrag.endTimecode < 0 ? vduration : lastFrag.endTimecode;
					
					vduration = endTimecode - (firstFrag.timecode);
				}
			}
			
			// The manifest duration is the longer of the video and audio durations computed here.
			if (vduration > duration)
				duration = vduration;
		}
		
		if (audioEntries.size() > 0)
		{
			primaryAudioEntry = audioEntries.get(primaryAudio);
			if (primaryAudioEntry.getPlayReadyMediaInfo() != null)
			{
				drmInfo = primaryAudioEntry.getPlayReadyMediaInfo();
				if (primaryAudioEntry.isPlayReadyDecrypt())
					drmInfo = null;
			}
			audioMediaInfo = primaryAudioEntry.getMediaInfoAudio();
			
			long aduration = audioMediaInfo.getAudioTrackDuration();
			if (primaryAudioEntry.getPlayStart() > 0 || primaryAudioEntry.getPlayDuration() > 0)
			{
				SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = primaryAudioEntry.getAudioFrags();
				if (audioFrags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag firstFrag = audioFrags.get(audioFrags.firstKey());
					SmoothStreamerIndexBaseFrag lastFrag = audioFrags.get(audioFrags.lastKey());

					long endTimecode = lastFrag.endTimecode < 0 ? aduration : lastFrag.endTimecode;
					
					aduration = endTimecode - (firstFrag.timecode);
				}
			}
			
			if (aduration > duration)
				duration = aduration;
		}
		
		
		// Stream attributes
		sb.append(JSON.lastIndexOf(SINGLEBITRATE, 11*3)+smoothStreamingMediaMajorVersion+Base64.subSequence(288/46, SINGLEBITRATE)+
		smoothStreamingMediaMinorVersion+JSON.lastIndexOf(SINGLEBITRATE, 33*25)+duration+Base64.subSequence(901/161, SINGLEBITRATE)+"\n");
		
		// Audio sections
		if (primaryAudioEntry != null)
		{
			// Collects the audio entry's start, duration and NGRP values as one parameter string.
			// A separator is prepended only when something was already added, so the first item
			// never starts with one.
			String audioAdditionStr = "";
			long playStart = primaryAudioEntry.getPlayStart();
			long playDuration = primaryAudioEntry.getPlayDuration();
			String audioVODTranscodeNGRP = primaryAudioEntry.getVODTranscodeNGRP();
			if (playStart > 0)
			{
				if (audioAdditionStr.length() > 0)
					audioAdditionStr += JSON.lastIndexOf(SINGLEBITRATE, -32 - -8);
				audioAdditionStr += Base64.subSequence(59*17, SINGLEBITRATE)+playStart;
			}
			
			if (playDuration > 0)
			{
				if (audioAdditionStr.length() > 0)
					audioAdditionStr += JSON.lastIndexOf(SINGLEBITRATE, -15+9);
				audioAdditionStr += Base64.subSequence(119-111, SINGLEBITRATE)+playDuration;
			}
			
			if (audioVODTranscodeNGRP != null)
			{
				if (audioAdditionStr.length() > 0)
					audioAdditionStr += JSON.lastIndexOf(SINGLEBITRATE, 49*23);
				audioAdditionStr += Base64.subSequence(51*57, SINGLEBITRATE)+audioVODTranscodeNGRP;
			}
			
			// One form of the parameter string is chosen when any addition exists and another when
			// none does.
			String audioParameter;
			if (audioAdditionStr.length() > 0)
				audioParameter = JSON.lastIndexOf(SINGLEBITRATE, 21) + audioAdditionStr;
			else
				audioParameter = Base64.subSequence(58-22, SINGLEBITRATE);
			
			// Version 2 and above writes the fragment count and the number of audio entries; older
			// versions write only the fragment count.
			if (smoothStreamingMediaMajorVersion >= 2)
			{
				sb.append(Base64.subSequence(93+111, SINGLEBITRATE)+primaryAudioEntry.getAudioFrags().size()+Base64.subSequence(47*23, SINGLEBITRATE)+
						audioEntries.size()+Base64.subSequence(52+48, SINGLEBITRATE)+Base64.subSequence(288/60, SINGLEBITRATE)+Base64.subSequence(599/189, SINGLEBITRATE)+
						audioParameter+JSON.lastIndexOf(SINGLEBITRATE, -43 - -27)+"\n");
			} 
			else
			{
				sb.append(Base64.subSequence(111-3, SINGLEBITRATE)+primaryAudioEntry.getAudioFrags().size()+
						JSON.lastIndexOf(SINGLEBITRATE, 6*4)+Base64.subSequence(-35-29, SINGLEBITRATE)+Base64.subSequence(-16 - -17, SINGLEBITRATE)+
						audioParameter+JSON.lastIndexOf(SINGLEBITRATE, 686/185)+"\n");
			}
			
			// Writes one quality level per audio entry, using its map key as the level identifier.
			// The wave format bytes are written as hex only when present. Version 2 and above also
			// carry the fourCC, sampling rate, channel count, bits per sample, packet size and
			// audio tag.
			for(String audioEntryKey : audioEntries.keySet())
			{
				HTTPStreamerSmoothStreamerIndexEntry audioEntry = audioEntries.get(audioEntryKey);
				SmoothStreamingMediaInfoAudio audioInfo = audioEntry.getMediaInfoAudio();
				
				String qualityLevelIndex = audioEntryKey;
				String packedAudioData = VIDEOBITRATE;
				
				if (audioInfo.getAudioWaveFormatEx() != null)
				{
					String privDataStr = smoothStreamingMediaMajorVersion >= 2 ? Base64.subSequence(25*23, SINGLEBITRATE):JSON.lastIndexOf(SINGLEBITRATE, 13*45);
					packedAudioData = " "+privDataStr+JSON.lastIndexOf(SINGLEBITRATE, 19 - -4)+BufferUtils.encodeHexString(audioInfo.getAudioWaveFormatEx())+VIDEOBITRATE;
				}
								
				if (smoothStreamingMediaMajorVersion >= 2)
				{
					String fourCC = audioInfo.getAudioFourCC();
					sb.append(Base64.subSequence(39*11, SINGLEBITRATE)+qualityLevelIndex+Base64.subSequence(68+87, SINGLEBITRATE)+fourCC+
							Base64.subSequence(7*61, SINGLEBITRATE)+audioInfo.getAudioSamplingRate()+Base64.subSequence(7*51, SINGLEBITRATE)+
							audioInfo.getAudioChannels()+JSON.lastIndexOf(SINGLEBITRATE, 63*7)+audioInfo.getAudioBitsPerSample()+
							JSON.lastIndexOf(SINGLEBITRATE, 17*61)+audioInfo.getAudioPacketSize()+Base64.subSequence(47+102, SINGLEBITRATE)+
							audioInfo.getAudioTag()+VIDEOBITRATE+packedAudioData+JSON.lastIndexOf(SINGLEBITRATE, 13*51)+"\n");
				} 
				else 
				{
					sb.append(Base64.subSequence(43*57, SINGLEBITRATE)+qualityLevelIndex+VIDEOBITRATE+packedAudioData+JSON.lastIndexOf(SINGLEBITRATE, 7 - -49)+"\n");
				}
			}
			
			// Each fragment after the first writes the gap between its timecode and the previous
			// one. The last fragment adds a line running to its end timecode, or to the track
			// duration when the end is 0 or less, clamped at 0. Timecodes 0, 20000000 and 40000000
			// with no end and a track duration of 55000000 write 20000000, 20000000 and 15000000.
			// A single fragment writes only the final line.
			SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = primaryAudioEntry.getAudioFrags();
			if (audioFrags.size() > 0)
			{
				long timecode = -1;
		
				for(Long key : audioFrags.keySet())
				{
					SmoothStreamerIndexBaseFrag frag = audioFrags.get(key);
					long fragDuration = 0;
					
					if (key.equals(audioFrags.firstKey()))
					{
						timecode = frag.timecode;
					}
					else
					{
						fragDuration = frag.timecode - timecode;
						timecode = frag.timecode;

						sb.append(Base64.subSequence(47*17, SINGLEBITRATE)+fragDuration+JSON.lastIndexOf(SINGLEBITRATE, 94+22)+"\n");
					}
					
					if (key.equals(audioFrags.lastKey()))
					{
						if (frag.endTimecode > 0)
							fragDuration = frag.endTimecode - timecode;
						else
							fragDuration = audioMediaInfo.getAudioTrackDuration() - timecode;
						
						if (fragDuration < 0)
							fragDuration = 0;
						
						sb.append(JSON.lastIndexOf(SINGLEBITRATE, 7+70)+fragDuration+JSON.lastIndexOf(SINGLEBITRATE, 61)+"\n");
					}
				}
			}
			
			// Closes the audio section opened above.
			sb.append(Base64.subSequence(-49 - -17, SINGLEBITRATE));
		}

		// Video sections
		if (primaryVideoEntry != null)
		{
			int qualityCount = 0;
	
			int videoWidth = 0;
			int videoHeight = 0;
			int displayWidth = 0;
			int displayHeight = 0;
	
			// Without usable transcoder dimensions, the largest rendition by pixel count sets the
			// size, and every video entry counts as a quality level. For example, 1280x720 (921600
			// pixels) beats 640x360. On a tie the first one met in HashMap order is kept.
			if (transcoderIndex == null || transcoderIndex.maxWidth <= 0 || transcoderIndex.maxHeight <= 0)
			{
				int maxRes = 0;
				for(String videoEntryKey : videoEntries.keySet())
				{
					HTTPStreamerSmoothStreamerIndexEntry videoEntry = videoEntries.get(videoEntryKey);
					SmoothStreamingMediaInfoVideo videoInfo = videoEntry.getMediaInfoVideo();
					int res = videoInfo.getVideoWidth() * videoInfo.getVideoHeight();
					if (res > maxRes)
					{
						maxRes = res;
						videoWidth = videoInfo.getVideoWidth();
						videoHeight = videoInfo.getVideoHeight();
						displayWidth = videoInfo.getDisplayWidth();
						displayHeight = videoInfo.getDisplayHeight();
					}
					qualityCount++;
				}
			}
			else
			{
				// With transcoder dimensions, both coded and display size take the transcoder
				// maximum. The level count is the number of video destinations, read under the VOD
				// session lock so the destination list and map are consistent.
				displayWidth = videoWidth = transcoderIndex.maxWidth;
				displayHeight = videoHeight = transcoderIndex.maxHeight;
				qualityCount = 0;
				synchronized(vodSession.getLock())
				{
					List<String> transcoderDestNames = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
					Map<String, HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex> transcoderMap = (Map)httpStreamerSession.getTranscoderVODIndexDestinationsMap();
					for (String transcoderDestName : transcoderDestNames)
					{
						HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex destIndex = transcoderMap.get(transcoderDestName);
						if (destIndex == null || !destIndex.isVideo)
							continue;
						
						qualityCount++;
					}
				}
			}		
			
			long playStart = primaryVideoEntry.getPlayStart();
			long playDuration = primaryVideoEntry.getPlayDuration();	
			String vodTranscodeNGRP = primaryVideoEntry.getVODTranscodeNGRP();
			
			// Same construction as the audio parameter, but from the primary video entry's own
			// start, duration and NGRP values.
			String videoAdditionStr = "";
			
			if (playStart > 0)
			{
				if (videoAdditionStr.length() > 0)
					videoAdditionStr += Base64.subSequence(408/98, SINGLEBITRATE);
				videoAdditionStr += Base64.subSequence(471/104, SINGLEBITRATE)+playStart;
			}
			
			if (playDuration > 0)
			{
				if (videoAdditionStr.length() > 0)
					videoAdditionStr += Base64.subSequence(29*5, SINGLEBITRATE);
				videoAdditionStr += JSON.lastIndexOf(SINGLEBITRATE, 105-61)+playDuration;
			}
			
			if (vodTranscodeNGRP != null)
			{
				if (videoAdditionStr.length() > 0)
					videoAdditionStr += Base64.subSequence(632/117, SINGLEBITRATE);
				videoAdditionStr += JSON.lastIndexOf(SINGLEBITRATE, 436/101)+vodTranscodeNGRP;
			}
			
			String videoParameter;
			if (videoAdditionStr.length() > 0)
				videoParameter = JSON.lastIndexOf(SINGLEBITRATE, 38-20) + videoAdditionStr;
			else
				videoParameter = Base64.subSequence(116-64, SINGLEBITRATE);
				
			// Version 2 and above writes fragment count, quality level count, maximum coded and
			// display size; older versions write the fourCC and fragment count.
			if (smoothStreamingMediaMajorVersion >= 2)
			{
				sb.append(JSON.lastIndexOf(SINGLEBITRATE, 91-28)+primaryVideoEntry.getVideoFrags().size()+Base64.subSequence(31+40, SINGLEBITRATE)+
						qualityCount + Base64.subSequence(1517/242, SINGLEBITRATE) + videoWidth + Base64.subSequence(57*15, SINGLEBITRATE) + videoHeight +
						Base64.subSequence(20+113, SINGLEBITRATE)+displayWidth + JSON.lastIndexOf(SINGLEBITRATE, 494/162) + displayHeight +
						JSON.lastIndexOf(SINGLEBITRATE, 20-26) + Base64.subSequence(-62-29, SINGLEBITRATE) + Base64.subSequence(100-29, SINGLEBITRATE) +
						videoParameter + JSON.lastIndexOf(SINGLEBITRATE, 545/121) + "\n");
			} 
			else
			{
				sb.append(JSON.lastIndexOf(SINGLEBITRATE, 815/136)+videoMediaInfo.getVideoFourCC()+
						Base64.subSequence(1125/181, SINGLEBITRATE)+primaryVideoEntry.getVideoFrags().size()+JSON.lastIndexOf(SINGLEBITRATE, 441/93)+
						Base64.subSequence(25-54, SINGLEBITRATE)+JSON.lastIndexOf(SINGLEBITRATE, 1145/168)+
						videoParameter+JSON.lastIndexOf(SINGLEBITRATE, 23*41)+"\n");
			}
				
			// With a VOD transcoder session, quality levels come from the transcoder destinations,
			// numbered from 0 in destination order. Passthrough destinations reuse the codec
			// private data of the last video entry, in map order, that has any. Transcoded
			// destinations carry their own codecPrivateData.
			if (vodSession != null)
			{
				String videoDataStr = SINGLEBITRATE;
				for(String videoEntryKey : videoEntries.keySet())
				{
					HTTPStreamerSmoothStreamerIndexEntry videoEntry = videoEntries.get(videoEntryKey);
					SmoothStreamingMediaInfoVideo videoInfo = videoEntry.getMediaInfoVideo();
					if (videoInfo.getVideoCodecPrivateData() != null)
					{
						videoDataStr = Base64.subSequence(92+107, SINGLEBITRATE)+BufferUtils.encodeHexString(videoInfo.getVideoCodecPrivateData())+VIDEOBITRATE;
					}
				}
				
				synchronized(vodSession.getLock())
				{
					List<String> transcoderDestNames = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
					Map<String, HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex> transcoderMap = (Map)httpStreamerSession.getTranscoderVODIndexDestinationsMap();
					int index = 0;
					for (String transcoderDestName : transcoderDestNames)
					{
						HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex destIndex = transcoderMap.get(transcoderDestName);
						if (destIndex == null || !destIndex.isVideo)
							continue;

						int bitrate = destIndex.getBitrate();
						int width = destIndex.width;
						int height = destIndex.height;

						String videoTag = JSON.lastIndexOf(SINGLEBITRATE, 1388/229);
						String destVideoDataStr = destIndex.isVideoTranscode
								? Base64.subSequence(1130/219, SINGLEBITRATE)+destIndex.codecPrivateData+VIDEOBITRATE
								: videoDataStr;
						
						if (smoothStreamingMediaMajorVersion >= 2)
						{
							sb.append(Base64.subSequence(-29-44, SINGLEBITRATE)+index+JSON.lastIndexOf(SINGLEBITRATE, 665/162)+
									bitrate+Base64.subSequence(-58 - -51, SINGLEBITRATE)+videoTag+JSON.lastIndexOf(SINGLEBITRATE, 639/149)+
									width+JSON.lastIndexOf(SINGLEBITRATE, -31 - -15)+height+VIDEOBITRATE+destVideoDataStr+Base64.subSequence(-58 - -48, SINGLEBITRATE)+"\n");
						} 
						else
						{
							sb.append(Base64.subSequence(954/162, SINGLEBITRATE)+bitrate+Base64.subSequence(58+24, SINGLEBITRATE)+
									videoTag+JSON.lastIndexOf(SINGLEBITRATE, 91+55)+width+Base64.subSequence(23-24, SINGLEBITRATE)+
									height+VIDEOBITRATE+destVideoDataStr+JSON.lastIndexOf(SINGLEBITRATE, 699/148)+"\n");
						}
						index++;
					}
				}
			}
			else
			{
				// Without a transcoder session, one quality level is written per video entry in
				// videoOrder order, numbered from 0. The entry's key is the level identifier and
				// its codec private data is written as hex when present.
				int index = 0;
				for(String videoStreamName : videoOrder)
				{
					HTTPStreamerSmoothStreamerIndexEntry videoEntry = videoEntries.get(videoStreamName);
					SmoothStreamingMediaInfoVideo videoInfo = videoEntry.getMediaInfoVideo();
					
					String qualityLevelIndex = videoStreamName;
					
					String packedVideoData = VIDEOBITRATE;
					if (videoInfo.getVideoCodecPrivateData() != null)
					{
						packedVideoData = JSON.lastIndexOf(SINGLEBITRATE, -19-45)+BufferUtils.encodeHexString(videoInfo.getVideoCodecPrivateData())+VIDEOBITRATE;
					}

					String fourCC = videoInfo.getVideoFourCC();
					// A fourCC equal to the string from the helper call is replaced by the H264
					// codec id configured on the application context; the cast needs a
					// HTTPStreamerApplicationContextSmoothStreamer.
					if (appContext != null && Base64.subSequence(37+44, SINGLEBITRATE).equals(fourCC))
					{
						HTTPStreamerApplicationContextSmoothStreamer appCtxSS = (HTTPStreamerApplicationContextSmoothStreamer)appContext;
						fourCC = appCtxSS.getH264CodecId();
					}
					
					if (smoothStreamingMediaMajorVersion >= 2)
					{
						sb.append(JSON.lastIndexOf(SINGLEBITRATE, 421/64)+index+Base64.subSequence(59*55, SINGLEBITRATE)+qualityLevelIndex+
								Base64.subSequence(48+100, SINGLEBITRATE)+fourCC+Base64.subSequence(214/41, SINGLEBITRATE)+videoInfo.getVideoWidth()+
								JSON.lastIndexOf(SINGLEBITRATE, 53-13)+videoInfo.getVideoHeight()+VIDEOBITRATE+packedVideoData+Base64.subSequence(-39 - -22, SINGLEBITRATE)+"\n");
					} 
					else
					{
						sb.append(Base64.subSequence(116-53, SINGLEBITRATE)+qualityLevelIndex+Base64.subSequence(-49-10, SINGLEBITRATE)+fourCC+
								Base64.subSequence(121+81, SINGLEBITRATE)+videoInfo.getVideoWidth()+Base64.subSequence(38-7, SINGLEBITRATE)+
								videoInfo.getVideoHeight()+VIDEOBITRATE+packedVideoData+Base64.subSequence(97+36, SINGLEBITRATE)+"\n");
					}
					
					index++;
				}
			}
	
			// Video fragment durations follow the same rule as audio: timecode gaps between
			// fragments, plus a final line to the end timecode or track duration, clamped at 0.
			SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = primaryVideoEntry.getVideoFrags();
			if (videoFrags.size() > 0)
			{
				long timecode = -1;
				
				for(Long key : videoFrags.keySet())
				{
					SmoothStreamerIndexBaseFrag frag = videoFrags.get(key);
					long fragDuration = 0;
						
					if (key.equals(videoFrags.firstKey()))
					{
						timecode = frag.timecode;
					}
					else
					{
						fragDuration = frag.timecode - timecode;
						timecode = frag.timecode;
						
						sb.append(Base64.subSequence(117+118, SINGLEBITRATE)+fragDuration+Base64.subSequence(25+3, SINGLEBITRATE)+"\n");
					}
					
					if (key.equals(videoFrags.lastKey()))
					{
						if (frag.endTimecode > 0)
							fragDuration = frag.endTimecode - timecode;
						else
							fragDuration = videoMediaInfo.getVideoTrackDuration() - timecode;
						
						if (fragDuration < 0)
							fragDuration = 0;
						
						sb.append(Base64.subSequence(54-3, SINGLEBITRATE)+fragDuration+JSON.lastIndexOf(SINGLEBITRATE, 62-38)+"\n");
					}
				}
			}	
			
			sb.append(Base64.subSequence(9*57, SINGLEBITRATE));
		}
	
		// DRM details
		if (drmInfo != null)
		{
			String systemIdStr = SINGLEBITRATE;
			String systemId = drmInfo.getSystemIdAsString();
			if (systemId != null)
				systemIdStr = Base64.subSequence(3-45, SINGLEBITRATE)+systemId+VIDEOBITRATE;
			
			String drmData = SINGLEBITRATE;
			byte[] extraData = drmInfo.getExtraData();
			if (extraData != null)
				drmData = Base64.encodeBytes(extraData, 8);
			
			sb.append(JSON.lastIndexOf(SINGLEBITRATE, 41*3));

			sb.append(Base64.subSequence(59*19, SINGLEBITRATE)+systemIdStr+SINGLEBITRATE+drmData+
					JSON.lastIndexOf(SINGLEBITRATE, 41*31)+"\n");
			
			sb.append(Base64.subSequence(19*29, SINGLEBITRATE));
		}
	
		// DRM details
		else if (playReadyKeyInfo != null)
		{
			String drmData = SINGLEBITRATE;
			byte[] protHdrData = playReadyKeyInfo.getProtectionHeaderBytes();
			if (protHdrData != null)
				drmData = Base64.encodeBytes(protHdrData, 8);
	
			sb.append(Base64.subSequence(-39 - -62, SINGLEBITRATE));

			sb.append(Base64.subSequence(21*13, SINGLEBITRATE)+drmData+JSON.lastIndexOf(SINGLEBITRATE, 17*29)+"\n");
			
			sb.append(Base64.subSequence(47+52, SINGLEBITRATE));
		}
		
		sb.append(JSON.lastIndexOf(SINGLEBITRATE, 607/102));
	
		return sb.toString();
	}

	public String getTitleStr()
	{
		return titleStr;
	}
	
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}
	
	/**
	 * Track type 8 reads an audio entry and 9 a video entry, looked up by the track index turned
	 * into a key like those indexFile builds; any other type returns null. When a VOD transcoder
	 * session exists and no key matches, the first entry in map iteration order is used. The track
	 * index and audio flag are passed through to the entry. A missing entry yields null.
	 */
	public PacketFragmentList getFragment(int trackType, int trackIndex, long getTimecode, boolean isAudio)
	{
		PacketFragmentList pktFragList = null;
		HTTPStreamerSmoothStreamerIndexEntry indexEntry = null;
		
		TranscoderVODSession vodSession = httpStreamerSession.getTranscoderVODSession();
		
		synchronized(fragLock)
		{
			// 8 = audio track, 9 = video track
			if (trackType == 8)
			{
				indexEntry = audioEntries.get(trackIndex + VIDEOBITRATE);
				if (vodSession != null && indexEntry == null)
				{
					Iterator<HTTPStreamerSmoothStreamerIndexEntry> iter = audioEntries.values().iterator();
					if (iter.hasNext())
						indexEntry = iter.next();
				}
				if (indexEntry != null)
					pktFragList = indexEntry.getAudioFragment(getTimecode, trackIndex, isAudio);
			}
			else if (trackType == 9)
			{
				indexEntry = videoEntries.get(trackIndex + VIDEOBITRATE);
				if (vodSession != null && indexEntry == null)
				{
					Iterator<HTTPStreamerSmoothStreamerIndexEntry> iter = videoEntries.values().iterator();
					if (iter.hasNext())
						indexEntry = iter.next();
				}
				if (indexEntry != null)
					pktFragList = indexEntry.getVideoFragment(getTimecode, trackIndex, isAudio);
			}
		}
		
		return pktFragList;
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorAudio()
	{
		return playReadyEncryptorAudio;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorVideo()
	{
		return playReadyEncryptorVideo;
	}

	/**
	 * Starts at -1; this class only stores and returns it for other code to set and read.
	 */
	public long getIndexVideoStartTimecode()
	{
		return indexVideoStartTimecode;
	}

	public void setIndexVideoStartTimecode(long indexVideoStartTimecode)
	{
		this.indexVideoStartTimecode = indexVideoStartTimecode;
	}

	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	/**
	 * Holds the value given to init or setVODTranscodeNGRP; getPlaylistStr uses each entry's own
	 * NGRP value, not this one.
	 */
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}
	
	public void setVODTranscodeNGRP(String transcodeNGRP)
	{
		vodTranscodeNGRP = transcodeNGRP;
	}
	
	public boolean isReloadMediaList()
	{
		return reloadMediaList;
	}
}
