/*
 * Builds Smooth Streaming client manifests from DVR stream stores and serves the stored media
 * chunks those manifests point to. getAbsolutePlaylist describes a single store, and
 * getMultibitratePlaylist merges one audio index and several video quality levels from many
 * stores. Both turn manifest entries into shifted entries, then format stream-index, quality-level
 * and chunk-time text at a ten-million-per-second timescale. The two fragment methods fetch a
 * chunk by aligned playlist index or by time key. They optionally PlayReady-encrypt its packets
 * and rewrite its atom tree (sequence number, duration, read-ahead list) before returning the
 * bytes. timeToPlaylistIndex maps a time back to an aligned playlist index so that clients can
 * then fetch by index.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Player adapter for Smooth Streaming DVR playback. Track type 9 is used for video entries and 8
 * for audio entries throughout, matching the encryptVideo and encryptAudio calls below. Internal
 * times are multiplied by 10000 to reach the 10,000,000-per-second manifest timescale, so one
 * internal unit is a millisecond at that scale.
 */
public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase
{
	// class used for all logging from within here
    private final static Class<DvrPlayerAdapterSmoothStreaming> logClass = DvrPlayerAdapterSmoothStreaming.class;
    /**
     * Passed as the first argument to every log format call in this class, so all messages share
     * the same leading text.
     */
    private final static Object logPrefix = Base64.subSequence(133, "");
    /**
     * Handed to PlayReadyUtils.encryptVideo as its clear-size argument for every video packet that
     * is encrypted.
     */
    protected int dvrSmoothPlayReadyH264ClearSize = 5;
    /**
     * Tolerance passed to the store's getDvrChunkNearTime lookup when fragments are fetched by
     * time.
     */
    private long nearTimeTolerance = 50;
    /**
     * Monitor held around encryptor setup and per-packet encryption. Each fragment request assigns
     * a fresh object to this field before it synchronizes on it.
     */
    private Object encryptorLock = new Object();
    
    /**
     * Static counter shared by all instances. Error logging with stack traces for DRM failures
     * happens only while it is below 8, so at most eight such reports are written over the life of
     * the class.
     */
    private static int errorLogCount=0; 
    
    @Override
    protected boolean isDebug(IHTTPStreamerApplicationContext httpStreamerAppContext)
    {
    	// The base class decides the default. A boolean property in the streamer context's
    	// properties overrides it when present, and the inherited value is kept when the property
    	// is absent.
    	boolean debug = super.isDebug(httpStreamerAppContext);
    	
    	if (httpStreamerAppContext != null)
    		debug = httpStreamerAppContext.getProperties().getPropertyBoolean(JSON.lastIndexOf("", 664/102), debug);
    	
    	return debug;
    }
    
	/**
	 * Returns the UTF bytes of a full single-bitrate manifest for one store, or null when the
	 * store is null, has no video, has no video entries, yields no shifted entries, or any step
	 * throws. The video stream index always comes first, then the audio index if the store has
	 * audio, then an optional protection header, then the closing text.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpStreamerAppContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest)
    {
    	if (dvrStreamStore == null)
    		return null;
    	
    	boolean debug = isDebug(httpStreamerAppContext);
    	
    	if (debug)
    		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(27 * 23, ""), 
    				logPrefix, playlistRequest, dvrStreamStore.getContextStr()));
    		
    		// A new context is built for each request, so chunk count, chunk size and the enable
    		// flags always reflect the current DVR properties.
    		DvrPlayerAdapterContextSmooth context = createSmoothContext(httpStreamerAppContext);
    		try
    		{
    			// playlistStart stays 0 without a request or when the time-scale conversion
    			// returns null. In those cases the codec entry is looked up at time 0.
    			long playlistStart = 0;
    			boolean playlistLive = true;
    			if (playlistRequest != null)
    			{
    				DvrPlaylistRequest convertedRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, playlistRequest);
    				if (convertedRequest != null)
    					playlistStart = convertedRequest.getPlaylistStart();
    				
    				playlistLive = playlistRequest.isLiveRequest();
    			}
    			
    			// The manifest is treated as live only when the client asked for live and the
    			// store is still live. A live request on a finished recording gets the non-live
    			// header.
    			boolean live = playlistLive && dvrStreamStore.isLive();
    			// Read here for the live header. It is written there as this value minus one, e.g.
    			// a minimum of 3 available chunks is written as 2.
    			int minimumWindowChunks = dvrStreamStore.getDvrManager().getMinimumAvailableChunks();
    			
    			StringBuffer manifest = new StringBuffer();
    			// Opening text of the manifest, emitted before any early return below, although
    			// those returns discard the buffer.
    			String noString = JSON.lastIndexOf("", 462/113);			
    			manifest.append(noString).append("\n");
    			
    			if(!dvrStreamStore.hasVideo())
    			{
    				// we don't support Smooth Streaming for audio only streams so we don't build a manifest
    				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.lastIndexOf("", 1493/252), logPrefix, dvrStreamStore));
    				return null;
    			}
    			
    			// Video entries (track type 9) from the store for the requested range. Nothing is
    			// written when there are none.
    			List<DvrManifestEntry> dvrEntries = getEntries(9, dvrStreamStore, playlistRequest, true);
    			if (dvrEntries == null || dvrEntries.isEmpty())
    				return null;
    			IDvrManifest dvrManifest = dvrStreamStore.getManifest();
				// Codec entry in effect at the playlist start. It supplies dimensions and codec
				// config to both the video and the audio builders.
				DvrManifestCodecEntry codecEntry = dvrManifest.getCodecEntryForTime(playlistStart);
    			DvrManifestCodecEntry videoCodecEntry = null;
    			if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
    				videoCodecEntry = codecEntry;
    			
    			// Shifted entries carry the start and stop times that the manifest uses. Passing
    			// null as the alignment means no multi-bitrate alignment is applied for this
    			// single store.
    			List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpStreamerAppContext, dvrStreamStore, dvrEntries, playlistRequest, null);
    	    	if (CollectionUtils.isEmpty(shiftedEntries))
    	    	{
    	    		if (isMbrDebugOnEmptyShiftedEntries(httpStreamerAppContext))
    	    			logDetailsWhenShiftingFails(dvrStreamStore, dvrEntries, playlistRequest, null);
    	    		
    	    		return null;
    	    	}

    	    	// Playlist duration comes from the shifted entries. The window duration is the
    	    	// configured storage window converted from seconds to milliseconds.
    	    	long dvrPlaylistDuration = calculateDuration(shiftedEntries);
    	    	long dvrWindowDuration   = determineDvrWindowDuration(dvrStreamStore.getDvrStorageWindowSeconds());
    	    	// Both durations are scaled to manifest ticks. For example, a 60 second storage
    	    	// window becomes 60,000 ms and then 600,000,000 ticks.
    	    	long scaledRewindEnabledDuration = dvrPlaylistDuration * 10000L;
    	    	long scaledWindowDuration        = dvrWindowDuration   * 10000L;

    	    	// Ten million ticks per second, the unit that every time value written into the
    	    	// manifest uses.
    	    	long timeScale = 10000000L;
    			int chunkCount = context.chunkCount;	
    			int chunkSize = context.chunkSize;	
    			String dvrEnabled, liveEnabled, seekEnabled, pauseEnabled;
    					
    			// Live manifests write the DVR and live flags plus the lookahead count and window
    			// length. Non-live manifests write seek and pause flags plus the rewind duration.
    			if (live)
    			{   
    				dvrEnabled = (context.dvrEnabled) ? Base64.subSequence(41 * 57, "") : JSON.lastIndexOf("", -28 - -25);
    				liveEnabled = (context.liveEnabled) ? JSON.lastIndexOf("", 20 - -20) : Base64.subSequence(521 / 75, "");
    				manifest.append(String.format(Base64.subSequence(-21 - -43, ""),
    						chunkCount, chunkSize, timeScale, dvrEnabled, liveEnabled));
    				
    				// The second live line receives the chunk count minus one and the scaled
    				// storage window duration.
    				manifest.append(String.format(JSON.lastIndexOf("", 39 * 19), minimumWindowChunks - 1, scaledWindowDuration));
    			}
    			else
    			{
    				seekEnabled = (context.seekEnabled) ? JSON.lastIndexOf("", 1255 / 214) : Base64.subSequence(90 + 45, "");
    				pauseEnabled = (context.pauseEnabled) ? Base64.subSequence(343 / 112, "") : Base64.subSequence(27 + 94, "");
    				manifest.append(String.format(Base64.subSequence(9 - -22, ""),
    						chunkCount, chunkSize, timeScale, seekEnabled,pauseEnabled));
    				// The duration is written only when rewind is enabled in the context.
    				// Otherwise 0 is written.
    				manifest.append(String.format(JSON.lastIndexOf("", 5 - -2), (context.rewindEnabled) ? scaledRewindEnabledDuration : 0));
    			}
    			manifest.append("\n");
    			
    			// Bitrate is computed from the video entries. The 400000 fallback applies when the
    			// calculation yields zero or a negative value.
    			int totalVideoBitrate = calcBitrate(dvrEntries);
    			// fall back to a default when no bitrate could be calculated
    			if (totalVideoBitrate <= 0)
    				totalVideoBitrate = 400000;  
    			
    			// Null is passed as the alignment entry, and the string returned holds the
    			// stream-index line, one quality level and the chunk times.
    			String videoTrackName = buildVideoStreamIndex(dvrStreamStore, context, shiftedEntries, videoCodecEntry, totalVideoBitrate, null);
    			manifest.append(videoTrackName);
    			
    			if (dvrStreamStore.hasAudio())
    			{
    				// For audio, the entry list and shifted list are rebuilt from track type 8.
    				// These replace the video lists, so later steps in this method see the audio
    				// lists.
    				dvrEntries = getEntries(8, dvrStreamStore, playlistRequest, true);
    				shiftedEntries = dvrEntriesToShiftedEntries(httpStreamerAppContext, dvrStreamStore, dvrEntries, playlistRequest, null);
        			int totalAudioBitrate = calcBitrate(dvrEntries);
        			if (totalAudioBitrate <= 0)
        				totalAudioBitrate = 12500;
        			// The audio quality level reads the audio codec from the same codec entry that
        			// was chosen for video at the playlist start.
        			String audioTrackName = buildAudioStreamIndex(dvrStreamStore, context, shiftedEntries, videoCodecEntry, totalAudioBitrate, null);
        			manifest.append(audioTrackName);
    			}
    			
    			// The protection header is built from whichever shifted list was assigned last,
    			// which is the audio list when the store has audio.
    			String drmProtectionHeader = buildProtectionHeader(httpStreamerAppContext, dvrStreamStore, shiftedEntries);
    			if (!StringUtils.isEmpty(drmProtectionHeader))
    				manifest.append(drmProtectionHeader);
    			
    			// Closing text, appended after every stream index and the optional protection
    			// header.
    			noString = JSON.lastIndexOf("", -57 - 45);
    			manifest.append(noString);
    			
    			if (debug)
    				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(19 * 59, ""), 
    						logPrefix, dvrStreamStore.getContextStr(), manifest.toString()));
    			
    			// String.getBytes with no charset argument encodes with the platform default
    			// charset.
    			return manifest.toString().getBytes();
    		}
    		catch (Exception e)
    		{
    			// Any failure while building is logged with the store context. The method then
    			// falls through and returns null.
    			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(39 * 35, ""), 
    					logPrefix, dvrStreamStore.getContextStr()), e);
    			e.printStackTrace();
    		}
    		
    		return null;
    }

    /**
     * Gets the protection header used for DRM.
     *  
     * @param httpStreamerAppContext
     * @param dvrStreamStore
     * @param shiftedEntries
     * @return - the PlayReady protection header section, or an empty string
     */
    private final String buildProtectionHeader(IHTTPStreamerApplicationContext httpStreamerAppContext, IDvrStreamStore dvrStreamStore, List<DvrMbrShiftedEntry> shiftedEntries)
    {
    	// Stays empty, and is returned empty, when no encryption delegate exists, the shifted list
    	// is empty, the key info is absent or not PlayReady, or building the header throws.
    	StringBuffer drmHeader = new StringBuffer();
    	
    	// The delegate comes from the base class for this store. A null delegate means the store's
    	// chunks are not encrypted and no header is written.
    	DvrBaseEncryptionInfoDelegate delegate = getChunkEncryptionDelegate(dvrStreamStore);
        if (delegate == null || shiftedEntries.isEmpty())
        	return drmHeader.toString();

        // use the first index
        DvrManifestEntry entry = shiftedEntries.get(0).entry;
    	long index = entry.getIndex();

		// Encryption type 2 is requested. Only a PlayReadyKeyInfo result produces a header, and
		// any other type is logged and ignored.
		IDvrEncryptionInfo encryptionInfo = delegate.getEncryptionInfo(2, (int)index, entry, httpStreamerAppContext, dvrStreamStore);	
		if (encryptionInfo != null)
		{
			if (encryptionInfo instanceof PlayReadyKeyInfo)
			{
				PlayReadyKeyInfo keyInfo = (PlayReadyKeyInfo)encryptionInfo;
			    // If the key info has no protection header bytes, the header is still written but
			    // with an empty Base64 value between the fixed texts.
			    String protectionHeaderB64 = "";
			    try
			    {
			    	byte[] protectionHeaderBytes = keyInfo.getProtectionHeaderBytes();
				    if (protectionHeaderBytes != null)
				    	protectionHeaderB64 = Base64.encodeBytes(protectionHeaderBytes, 8);
				    
				    drmHeader.append(JSON.lastIndexOf("", 47 - -44));
				    drmHeader.append(Base64.subSequence(1308/252, "") + protectionHeaderB64 + Base64.subSequence(10 - -32, "") + "\n");
				    drmHeader.append(JSON.lastIndexOf("", 37 - -30));
			    }
			    catch (Exception e)
			    {
			    	// A failure here leaves any partially appended text in drmHeader, and that
			    	// partial text is returned.
			    	if (errorLogCount < 8){
                       WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.lastIndexOf("", 53 * 47), logPrefix, dvrStreamStore.getContextStr(), index, encryptionInfo, e.getMessage(), entry), e);
                       errorLogCount++;
                       e.printStackTrace();
			    	}
			    }
			}
			else
			{
				// Non-PlayReady encryption info cannot be written into a Smooth manifest here, so
				// only a warning is logged.
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(-3 - -35, ""), logPrefix, encryptionInfo));
				encryptionInfo=null;
			}
		}

    	return drmHeader.toString();
    }

    /**
     * Converts the configured DVR storage window from seconds to milliseconds. Zero or a negative
     * value yields 0. For example, 30 seconds gives 30000.
     */
    protected long determineDvrWindowDuration(int dvrDuration)
	{
		long result = 0;
		if (dvrDuration > 0)
		{
			result = dvrDuration * 1000;
		}
		return result;
	}

    
	/**
	 * Builds one manifest from the stores behind every bitrate of a Smooth live playlist. There is
	 * a single audio stream index taken from a seed store, and one video stream index whose
	 * quality levels come from each bitrate store that has entries. It returns "" if anything
	 * throws. The first usable video store also sets the session's first chunk index.
	 */
	public String getMultibitratePlaylist(IHTTPStreamerApplicationContext httpStreamerAppContext, 
			 Map<String, String> queryMap,
			 IApplicationInstance appInstance,
			 DvrSessionInfo sessionInfo,
			 String playlistID, 
			boolean useNewDvr,
			SmoothStreamingLivePlaylist smoothStreamingPlaylist,
			DvrPlaylistRequest defaultPlaylistRequest, 
			IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment
			)
	{
		try
		{
			StringBuffer manifest = new StringBuffer(); 
			boolean debug = isDebug(httpStreamerAppContext);
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(19 - 8, ""), 
						logPrefix, defaultPlaylistRequest, appInstance.getName(), sessionInfo, playlistID));
					
			
			// Every store for this session is looked up under the same DVR manager id taken from
			// the session.
			String dvrManagerID = sessionInfo.getDvrManagerId();
			long firstChunkIndex = -1;
			
			// The context holds the chunk count, chunk size, codec id and the flags used in the
			// header and quality levels.
			DvrPlayerAdapterContextSmooth context = createSmoothContext(httpStreamerAppContext);
					
			String videoStreamName = null;
			String seedStreamName = null;
			String audioStreamName = smoothStreamingPlaylist.getAudioStreamName();
			int seedBitrate = 12500; // default
			// Chooses the stream used for audio. The first named bitrate entry becomes the seed
			// along with its bitrate. If some entry's stream name equals the playlist's audio
			// stream name, that stream is used instead. Bitrate keys are parsed as integers, so a
			// non-numeric key throws and the whole method returns "".
			for (String bitrateStr : smoothStreamingPlaylist.getBitrates())
			{
				int bitrate = Integer.parseInt(bitrateStr);
				String streamName = smoothStreamingPlaylist.get(bitrateStr).getStreamName();
				if (streamName == null)
					continue;
				
				if (seedStreamName == null)
				{
					seedStreamName = streamName; // just get the first one
					seedBitrate = bitrate;
				}
				
				if (streamName.equals(audioStreamName))
				{
					videoStreamName = streamName; // use the same stream as the audio
				}
			}
			
			// With no stream matching the audio name, the first named stream is used. If every
			// entry is unnamed, this stays null and the stream manager lookup below gets a null
			// name.
			if (videoStreamName == null)
				videoStreamName = seedStreamName;

			// get the stream manager
			IDvrStreamStore seedDvrStreamStore = null;
			// The seed store is resolved through the stream manager and the version chosen by
			// determineStreamVersion. If either step fails, the seed may still be filled in by the
			// bitrate loop below.
			IDvrStreamManager streamManager =  DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerID, videoStreamName, true);
			if (streamManager == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.lastIndexOf("", 63 * 13), 
						logPrefix, appInstance == null ? "" : appInstance.getContextStr(), videoStreamName));
			}
			else
			{
				String streamUniqueName = determineStreamVersion(streamManager, videoStreamName);
				seedDvrStreamStore = streamManager.getStreamStore(streamUniqueName);
				if (seedDvrStreamStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(96 + 38, ""), 
							logPrefix, appInstance == null ? "" : appInstance.getContextStr(), videoStreamName,
							streamUniqueName));
				}					
			}

			List<String> bitrateList = smoothStreamingPlaylist.getBitrates();
			// Maps each bitrate key to its resolved store so that the video loop later reuses
			// these lookups. Bitrates whose manager or store cannot be found are logged and left
			// out.
			Map<String, IDvrStreamStore> storeByBitrateMap = new HashMap<String, IDvrStreamStore>();
			
			// A single non-live store makes the whole manifest non-live.
			boolean allStoresAreLive = true;
			for (String bitrateStr : bitrateList)
			{
				SmoothStreamingLivePlaylistEntry playlistEntry = smoothStreamingPlaylist.get(bitrateStr);
				IDvrStreamStore dvrStreamStore = null;
				String streamName = playlistEntry.getStreamName();
				streamManager =  DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerID, streamName, true);
				if (streamManager == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.lastIndexOf("", 45 * 49), 
							logPrefix, appInstance == null ? "" : appInstance.getContextStr(), streamName));
					continue;
				}
				
				String streamUniqueName = determineStreamVersion(streamManager, streamName);
				
				dvrStreamStore = streamManager.getStreamStore(streamUniqueName);
				if (dvrStreamStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.lastIndexOf("", -19 - 57), 
							logPrefix, appInstance == null ? "" : appInstance.getContextStr(), streamName, streamUniqueName));
					continue;
				}
					
				// Lines below run only for stores that resolved, so the live flag and the audio
				// fallback ignore missing stores.
				storeByBitrateMap.put(bitrateStr, dvrStreamStore);
				
				if (!dvrStreamStore.isLive())
					allStoresAreLive = false;
				
				// fall back to the first store that has audio
				if (seedDvrStreamStore == null && dvrStreamStore.hasAudio())
					seedDvrStreamStore = dvrStreamStore;
			}
			
			// Live also requires the default request to ask for live. With no request, the stores
			// alone decide.
			boolean live = allStoresAreLive;
			
			if (defaultPlaylistRequest != null)
			{
				live = live && defaultPlaylistRequest.isLiveRequest();
			}
					
			long dvrPlaylistDuration = 0;
			long dvrWindowDuration = 0;
			long timeScale = 10000000L;
			int dvrMinimumAvailableChunks = -1;
			
			String audioBitrateIndex = "";
			
			// The audio index is built only when the seed store has audio. Otherwise
			// audioBitrateIndex stays "" and the manifest has no audio stream index.
			if (seedDvrStreamStore != null && seedDvrStreamStore.hasAudio())
			{
    			IDvrManifest manifest2 = seedDvrStreamStore.getManifest();
                // The request is converted into this store's own time scale using its time map.
                // Each store converts separately because the maps can differ.
                DvrPlaylistRequest scaledPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest2 .getTimeMap(),defaultPlaylistRequest);
                
                DvrManifestCodecEntry audioCodecEntry = manifest2.getCodecEntryForTime(scaledPlaylistRequest.getPlaylistStart());
    			DvrManifestCodecEntry videoCodecEntry = null;
    			if (audioCodecEntry != null && audioCodecEntry instanceof DvrManifestCodecEntry)
    				videoCodecEntry = audioCodecEntry;
    			
    			// The minimum available chunks value is taken from the first store that reaches
    			// this point, which is the seed store when audio is present.
    			if (dvrMinimumAvailableChunks == -1)
    				dvrMinimumAvailableChunks = seedDvrStreamStore.getDvrManager().getMinimumAvailableChunks();
    			

    			List<DvrManifestEntry> dvrEntries = getEntries(8, seedDvrStreamStore, scaledPlaylistRequest, false);
    			if (dvrEntries == null || dvrEntries.isEmpty())
    			{
    				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.lastIndexOf("", 113 + 71), logPrefix, seedDvrStreamStore.getContextStr()));
    			}
    			else
    			{
	    			// Without the new DVR, the playlist's entry audio bitrate wins when positive,
	    			// then its audio bitrate string, then the seed bitrate. With the new DVR, the
	    			// bitrate computed from the entries is used and this value is only a fallback.
	    			int defaultAudioBitrate = seedBitrate;
	                if (!useNewDvr){
	    				if (smoothStreamingPlaylist.getEntryBitrateAudio() > 0)
	    					defaultAudioBitrate = smoothStreamingPlaylist.getEntryBitrateAudio();
	    				else if ( smoothStreamingPlaylist.getAudioBitrate() != null )
	    				      defaultAudioBitrate = Integer.parseInt(smoothStreamingPlaylist.getAudioBitrate());
	                }
					
					DvrPlaylistAlignmentEntry seedPlaylistAlignmentEntry = null; 
					if (dvrMbrPlaylistAlignment != null)
						seedPlaylistAlignmentEntry = dvrMbrPlaylistAlignment.get(seedDvrStreamStore.getStreamName());
					
					// Shifting uses the unconverted default request together with the playlist
					// alignment. An empty result is only logged when debug for that case is on,
					// and building continues with the empty list.
					List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpStreamerAppContext, seedDvrStreamStore, dvrEntries, defaultPlaylistRequest, dvrMbrPlaylistAlignment);
		            if (CollectionUtils.isEmpty(shiftedEntries) && isMbrDebugOnEmptyShiftedEntries(httpStreamerAppContext))
		            {
		            	logDetailsWhenShiftingFails(seedDvrStreamStore, dvrEntries, defaultPlaylistRequest, dvrMbrPlaylistAlignment);
		            }
		            
		            
					int totalBitrateAudio = defaultAudioBitrate;
					if (useNewDvr)
					{
						totalBitrateAudio = calcBitrate(dvrEntries);
						if (totalBitrateAudio <= 0)
							totalBitrateAudio = defaultAudioBitrate;
					}
					
					// An empty shifted list makes buildAudioStreamIndex return "", so no audio
					// index is written.
					audioBitrateIndex = buildAudioStreamIndex(seedDvrStreamStore, context, shiftedEntries, videoCodecEntry, totalBitrateAudio, seedPlaylistAlignmentEntry);
    			}
			}
			
			// The protection header, stream header and chunk times are filled only from the first
			// store whose entries are non-empty.
			String protectionHeader = "";
			StringBuffer videoBitrateIndex = new StringBuffer();
			String chunkTimes = "";
			
			// Set once the first store with entries has supplied the shared stream-index parts.
			boolean onceFlag = false;
			
			// Quality levels are numbered 0, 1, 2 in loop order, counting only stores that had
			// entries. Skipped stores leave no gap in the numbering.
			int qualityLevel = 0;
			for (String bitrateStr : bitrateList)
			{
				int bitrate = Integer.parseInt(bitrateStr);
				
				// get the store from preloaded map.
				IDvrStreamStore dvrStreamStore = storeByBitrateMap.get(bitrateStr);
				if (dvrStreamStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.lastIndexOf("", 11 * 33), 
							logPrefix, appInstance == null ? "" : appInstance.getContextStr(), bitrateStr));
					continue;
				}

				// Used only when the audio path did not already set this value.
				if (dvrMinimumAvailableChunks == -1)
					dvrMinimumAvailableChunks = dvrStreamStore.getDvrManager().getMinimumAvailableChunks();
				

    			IDvrManifest manifest2 = dvrStreamStore.getManifest();
    			// Each store converts the default request with its own time map before its entries
    			// and its codec entry are read.
    			DvrPlaylistRequest scaledPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest2 .getTimeMap(),defaultPlaylistRequest);
				
				List<DvrManifestEntry> dvrEntries = getEntries(9, dvrStreamStore, scaledPlaylistRequest, false);
    			DvrManifestCodecEntry codecEntry = manifest2.getCodecEntryForTime(scaledPlaylistRequest.getPlaylistStart());
    			DvrManifestCodecEntry videoCodecEntry = null;
    			if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
    				videoCodecEntry = codecEntry;
				
				
				// Stores with no video entries add no quality level and cannot become the source
				// of the shared parts.
				if (dvrEntries.size() > 0)
				{

					DvrPlaylistAlignmentEntry playlistAlignmentEntry = null;		
					if (dvrMbrPlaylistAlignment != null)
						playlistAlignmentEntry = dvrMbrPlaylistAlignment.get(dvrStreamStore.getStreamName());
										
					List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpStreamerAppContext, dvrStreamStore, dvrEntries, defaultPlaylistRequest, dvrMbrPlaylistAlignment);

            		// The first non-empty shifted list sets the session's first chunk index,
            		// namely the index of its first entry. Later stores do not change it.
            		if (firstChunkIndex == -1 && !CollectionUtils.isEmpty(shiftedEntries))
            		{
                		firstChunkIndex = getFirstChunkIndex(shiftedEntries);
                		sessionInfo.setFirstChunkIndex(firstChunkIndex);
            		}

					// the first usable store supplies the stream index header, durations and chunk times
					if (!onceFlag)
					{
						protectionHeader = buildProtectionHeader(httpStreamerAppContext, dvrStreamStore, shiftedEntries);
						
						// The stream-index line counts every store in the map as a quality level.
						// The chunk times for all levels come from this first store's entries.
						videoBitrateIndex.append(buildVideoFragmentInfo(dvrStreamStore, storeByBitrateMap.size(), shiftedEntries, videoCodecEntry));
						
						videoBitrateIndex.append("\n");
						
						dvrPlaylistDuration = calculateDuration(shiftedEntries);
						dvrWindowDuration = determineDvrWindowDuration(dvrStreamStore.getDvrStorageWindowSeconds());
						
						chunkTimes = buildChunkTimes(context, shiftedEntries);

						onceFlag = true;
					}
					// Every level reuses the context codec id and the dimensions from this store's
					// codec entry, with the bitrate taken from the playlist key.
					videoBitrateIndex.append(buildVideoQualityLevel(context, qualityLevel++, shiftedEntries, videoCodecEntry, bitrate));	
					videoBitrateIndex.append("\n");
				}
			}
			
			// The chunk times are written after all quality levels and are followed by the text
			// that closes the video stream index. When no store had entries, the video section
			// holds neither chunk times nor a closing text.
			if (!StringUtils.isEmpty(chunkTimes))
			{
				videoBitrateIndex.append(chunkTimes);
				
				String noString = Base64.subSequence(-22 - -44, "");
				videoBitrateIndex.append(noString);
				videoBitrateIndex.append("\n");
			}
			
			// Durations are scaled from milliseconds to manifest ticks, multiplying by 10000.
			long scaledDvrPlaylistDuration = dvrPlaylistDuration * 10000L;
			long scaledDvrWindowDuration = dvrWindowDuration  * 10000L;

			int chunkCount = context.chunkCount;	
			int chunkSize = context.chunkSize;	
			
			String dvrEnabled, liveEnabled, seekEnabled, pauseEnabled;
					
			if (live)
			{   
				dvrEnabled = (context.dvrEnabled) ? Base64.subSequence(5 * 17, "") : Base64.subSequence(18 - 11, "");
				liveEnabled = (context.liveEnabled) ? JSON.lastIndexOf("", 63 * 61) : JSON.lastIndexOf("", 321 / 75);
				manifest.append(String.format(Base64.subSequence(-57 - -29, ""),
						chunkCount, chunkSize, timeScale, dvrEnabled, liveEnabled));
				
				// dvrMinimumAvailableChunks stays -1 when no store reached either loop, so -2 is
				// written in that case.
				manifest.append(String.format(JSON.lastIndexOf("", 33 * 45), dvrMinimumAvailableChunks - 1, scaledDvrWindowDuration));
			}
			else
			{
				seekEnabled = (context.seekEnabled) ? JSON.lastIndexOf("", -50 - 13) : Base64.subSequence(2 + 75, "");
				pauseEnabled = (context.pauseEnabled) ? JSON.lastIndexOf("", 1 - -41) : Base64.subSequence(28 - 17, "");
				manifest.append(String.format(JSON.lastIndexOf("", 150 / 35),
						chunkCount, chunkSize, timeScale, seekEnabled,pauseEnabled));
				manifest.append(String.format(Base64.subSequence(116 + 21, ""), (context.rewindEnabled) ? scaledDvrPlaylistDuration : 0));
			}
		
			manifest.append("\n");
			
			// Output order is header, audio stream index, video stream index, optional protection
			// header, then closing text.
			manifest.append(audioBitrateIndex);
			
			manifest.append(videoBitrateIndex.toString());
			
			if (!StringUtils.isEmpty(protectionHeader))
				manifest.append(protectionHeader);
			
			String noString = Base64.subSequence(113 + 4, "");
			manifest.append(noString);
			
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.lastIndexOf("", 115 / 37), logPrefix, manifest.toString()));
			
			return manifest.toString();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(15 * 13, ""), logPrefix, playlistID), e);
			e.printStackTrace();
		}
		
		// Reached only after an exception, which the caller receives as an empty manifest.
		return "";
	}



	/**
	 * Writes one audio stream index holding a single quality level, numbered 0. It returns "" for
	 * an empty shifted list. The chunk count in the header line is the number of shifted entries.
	 * The store's Smooth random string sits between the two fixed URL parts.
	 */
	private final String buildAudioStreamIndex(IDvrStreamStore dvrStreamStore, DvrPlayerAdapterContextSmooth context, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry codecEntry, int totalBitrateAudio, DvrPlaylistAlignmentEntry playlistAlignmentEntry)
	{
		StringBuffer audioBitrateIndex = new StringBuffer(); 
		
		int entrySize = shiftedEntries.size();
		
		String randomString = getRandomStringFor(dvrStreamStore);			
			
		if (entrySize > 0)
		{
			int chunksToIndex = entrySize;
			
			String url = Base64.subSequence(259 / 85, "") + randomString + Base64.subSequence(454 / 144, "");
			audioBitrateIndex.append(String.format(JSON.lastIndexOf("", 423 / 85), chunksToIndex, 1, url))
				.append("\n");
			audioBitrateIndex.append(buildAudioQualityLevel(context, 0, shiftedEntries, codecEntry, totalBitrateAudio)).append("\n");
			audioBitrateIndex.append(buildChunkTimes(context, shiftedEntries)).append(Base64.subSequence(-26 + 110, "")).append("\n");
		}
		return audioBitrateIndex.toString();
	}

	/**
	 * Index of the first shifted entry. The list must not be empty, which the caller checks before
	 * calling.
	 */
	private final long getFirstChunkIndex(List<DvrMbrShiftedEntry> shiftedEntries)
	{
		DvrMbrShiftedEntry dvrMbrShiftedEntry = shiftedEntries.get(0);
		return dvrMbrShiftedEntry.index;
	}
	
	/**
	 * Formats one audio quality level line. The tag and codec text default to generic values and
	 * switch for codec id 10 (AAC) or 2 (MP3). The codec config bytes are hex-encoded as the
	 * private data. The codec entry must carry audio codec info.
	 */
	private final String buildAudioQualityLevel(DvrPlayerAdapterContextSmooth context, int index, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry codecEntry, int totalAudioBitrate)
	{
		String qualityLevel = "";
		MediaCodecInfoAudio audioCodecInfo = codecEntry.getAudioCodec();
		int codecID = audioCodecInfo.getCodecId();
		int sampleRate = audioCodecInfo.getAudioSampleFrequency();
		String privateData = BufferUtils.encodeHexString(audioCodecInfo.getCodecConfig());
		
		String tagName = JSON.lastIndexOf("", 99 + 23);
		String codec = JSON.lastIndexOf("", 89 + 22);
		
		if (codecID == 10)	// AAC
		{
			tagName = JSON.lastIndexOf("", 31 * 61);
			codec = JSON.lastIndexOf("", -2 - -36);
		}
		else
		if (codecID == 2)	// MP3
		{
			tagName = JSON.lastIndexOf("", 9 * 47);
			codec = Base64.subSequence(75 + 59, "");
		}
		
		// Format arguments in order: level index, bitrate, tag, sample rate, channel count, codec
		// text and hex private data.
		qualityLevel = qualityLevel + String.format(JSON.lastIndexOf("", 27 + 108),
			index, 
			totalAudioBitrate, 
			tagName, 
			sampleRate, 
			audioCodecInfo.getAudioChannels(), 
			codec,
			privateData);
		
		qualityLevel = qualityLevel + Base64.subSequence(899 / 196, "");
		return qualityLevel;
	}
	
	/**
	 * Writes a video stream index holding exactly one quality level, numbered 0, for the
	 * single-store manifest. Display width and height fill both the maximum and the display size
	 * fields. The string returned already contains the chunk times and closing text.
	 */
	private final String buildVideoStreamIndex(IDvrStreamStore dvrStreamStore, DvrPlayerAdapterContextSmooth context, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry codecEntry, int totalBitrateVideo, DvrPlaylistAlignmentEntry playlistAlignmentEntry)
	{
		StringBuffer videoBitrateIndex = new StringBuffer(); 
		
		int entrySize = shiftedEntries.size();

		String randomString = getRandomStringFor(dvrStreamStore);			
		
		if (entrySize > 0)
		{
			MediaCodecInfoVideo videoCodecInfo = codecEntry.getVideoCodec();
			int maxHeight =  videoCodecInfo.getDisplayHeight();
			int maxWidth = videoCodecInfo.getDisplayWidth();
			String url = Base64.subSequence(24 + 14, "") + randomString + JSON.lastIndexOf("", -65 - -28);
			videoBitrateIndex.append(String.format(Base64.subSequence(-13 - 17, ""), 
					shiftedEntries.size(), 1, maxWidth , maxHeight, maxWidth, maxHeight, url))
				.append("\n");
			videoBitrateIndex.append(buildVideoQualityLevel(context, 0, shiftedEntries, codecEntry, totalBitrateVideo)).append("\n");
			videoBitrateIndex.append(buildChunkTimes(context, shiftedEntries)).append(Base64.subSequence(928 / 189, "")).append("\n");
		}
		return videoBitrateIndex.toString();
	}

	/**
	 * Returns only the opening stream-index line for the multi-bitrate manifest, with the caller's
	 * quality-level count. The caller appends the quality levels, chunk times and closing text.
	 * For example, three resolved stores give a count of 3.
	 */
	private final String buildVideoFragmentInfo(IDvrStreamStore dvrStreamStore, int qualityLevelCount, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry codecEntry)
	{
		String fragmentInfo = "";
		
		int entrySize = shiftedEntries.size();
		String randomString = getRandomStringFor(dvrStreamStore);			

		if (entrySize > 0)
		{
			MediaCodecInfoVideo videoCodecInfo = codecEntry.getVideoCodec();
			int maxHeight =  videoCodecInfo.getDisplayHeight();
			int maxWidth = videoCodecInfo.getDisplayWidth();
			String url = Base64.subSequence(89 + 85, "") + randomString + Base64.subSequence(39 * 37, "");
			fragmentInfo = String.format(Base64.subSequence(39 * 15, ""), 
								shiftedEntries.size(), qualityLevelCount, maxWidth , maxHeight, maxWidth, maxHeight, url);	
		}
		return fragmentInfo;
	}

	/**
	 * Formats one video quality level. It returns "" for a null or empty shifted list. The private
	 * data is set only when the AVCC config splits into parts, and it is then the hex of the
	 * Smooth private-data form with a fixed prefix. Otherwise the private data is left empty.
	 */
	private final String buildVideoQualityLevel(DvrPlayerAdapterContextSmooth context, int index, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry codecEntry, int totalVideoBitrate)
	{
		String qualityLevel = "";
		
		if (CollectionUtils.isEmpty(shiftedEntries))
		{
			return qualityLevel;
		}
		
		int entrySize = shiftedEntries.size();
		if (entrySize > 0)
		{
			MediaCodecInfoVideo videoCodecInfo = codecEntry.getVideoCodec();
			int maxHeight =  videoCodecInfo.getDisplayHeight();
			int maxWidth = videoCodecInfo.getDisplayWidth();
			byte[] codecConfig = videoCodecInfo.getCodecConfig();
			String privateDataStr = "";
			// The whole codec config array is parsed starting at offset 0.
			H264CodecConfigParts codecConfigParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
			if (codecConfigParts != null)
			{
				byte[] privateData = H264Utils.configPartsToSmoothPrivateData(codecConfigParts);
				privateDataStr = Base64.subSequence(52 + 110, "") + BufferUtils.encodeHexString(privateData) + "";
			}
			
			// The codec id text comes from the context properties rather than from the codec
			// entry.
			String codecId = context.codecId;
			
			qualityLevel = qualityLevel + String.format(JSON.lastIndexOf("", -12 - -25),
									index, totalVideoBitrate, codecId, maxWidth , maxHeight, privateDataStr);
			qualityLevel = qualityLevel + JSON.lastIndexOf("", 23 * 19);
		}
		return qualityLevel;
	}

	/**
	 * Writes one chunk-time line per shifted entry, with the start in manifest ticks. A duration
	 * is added to every line only when the context asks for all durations, and otherwise only to
	 * the last line.
	 */
	private final String buildChunkTimes(DvrPlayerAdapterContextSmooth context, List<DvrMbrShiftedEntry> shiftedEntries)
	{
		StringBuffer chunkTimes = new StringBuffer();
		for (int i = 0; i < shiftedEntries.size(); i++)
		{
			DvrMbrShiftedEntry shiftedEntry = shiftedEntries.get(i);
			String durationStr = "";
			// the last chunk always carries its duration
			if (context.includeAllChunkDurations || i + 1 == shiftedEntries.size())
			{
				long duration = shiftedEntry.stop - shiftedEntry.start;
				// For example, an entry from 2000 to 4000 ms has a duration of 2000, written as
				// 20,000,000 ticks.
				durationStr = String.format(Base64.subSequence(9 * 9, ""), duration * 10000L);
			}
			// Start times are absolute shifted times, so an entry starting at 2000 ms is written
			// as 20,000,000.
			long startTime = shiftedEntry.start * 10000L;
			chunkTimes.append(String.format(JSON.lastIndexOf("", 13 * 29), startTime, durationStr)).append("\n");
		}
		return chunkTimes.toString();
	}
	
	/**
	 * Properties come from the base class's DVR property lookup for this streamer context.
	 */
	private final DvrPlayerAdapterContextSmooth createSmoothContext(IHTTPStreamerApplicationContext httpStreamerAppContext)
	{
		WMSProperties properties = getDvrProperties(httpStreamerAppContext);
		return new DvrPlayerAdapterContextSmooth(properties, httpStreamerAppContext); 
	}

	/**
	 * Serves one chunk for an aligned playlist index. The alignment resolves the store and index
	 * that actually hold the chunk, plus a time delta. It returns null for a null store, a failed
	 * alignment, or an encryption failure. The result is a single fragment with the final chunk
	 * bytes, or null when no chunk was found.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByIndex(IHTTPStreamerApplicationContext httpStreamerAppContext, IDvrStreamStore dvrStreamStore, int trackType, long playlistIndex, IDvrMbrPlaylistAlignment playlistAlignment)
	{
    	if (dvrStreamStore == null)
    		return null;
    	
    	boolean debug = isDebug(httpStreamerAppContext);
    	if (debug)
    		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.lastIndexOf("", 100 - 45), logPrefix, dvrStreamStore.getContextStr(), trackType, playlistIndex));
    	

    	PacketFragmentList output = null;
    	DvrManifestEntry dvrManifestEntry = null;
    	
    	long delta = 0;
    	
    	// The alignment is asked about the requested store. The entry it returns can point at a
    	// different actual store and index.
    	DvrMbrAlignedEntry alignedEntry = playlistAlignment.getAlignedEntryByIndex(dvrStreamStore, playlistIndex);
    	if (alignedEntry == null)
    	{
    		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.lastIndexOf("", 50 - -40), 
    				logPrefix, playlistIndex, dvrStreamStore.getStreamName()));
    		return output;
    	}
    	
    	if (alignedEntry.actualStore == null)
    	{
    		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(11 * 59, ""), 
    				logPrefix, playlistIndex, dvrStreamStore.getStreamName(), alignedEntry.actualStore));
    		return output;
    	}
	
    	// Number of following chunks to list in the read-ahead data, which is minimum available
    	// chunks minus one. A minimum of 4 gives 3.
    	int minimumWindowChunks =getWindowChunkCount(dvrStreamStore);

    	
    	// The chunk and its manifest entry are both read from the actual store at the aligned
    	// index, not from the requested store.
    	DvrChunk dvrChunk = alignedEntry.actualStore.getDvrChunkByIndex(trackType, (int)alignedEntry.actualStoreIndex);
    	dvrManifestEntry = alignedEntry.actualStore.getManifest().getRecordedEntryByIndex(trackType, (int)alignedEntry.actualStoreIndex);
    	// Offset later added to the read-ahead start times and to the chunk's duration field.
    	delta = alignedEntry.delta;
    	
    	if (debug)
    		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.lastIndexOf("", 36 + 100), logPrefix, dvrStreamStore.getContextStr(), dvrManifestEntry, dvrChunk));
    	
    	if (dvrChunk != null && dvrManifestEntry != null)
    	{
	    	// Version comes from the base class's chunk header parser. Chunks below version 3 have
	    	// codec config packets removed in place before any further use.
	    	int version = getChunkHeader(dvrChunk).version;
			if (version < 3)
			{
		   		// older chunk versions still carry codec config packets
		   		DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);
			}
	
	    	DvrEncryptionInfoHolder encryptionHolder = null;
	       	// Only chunk entries carry encryption info. Any other entry type is served
	       	// unencrypted.
	       	if (dvrManifestEntry instanceof DvrManifestChunkEntry)
	       	{
	       		DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry)dvrManifestEntry;
	       		encryptionHolder = chunkEntry.getEncryptions();
	       	}
	
	       	PlayReadyEncryptor playReadyEncryptor = null;
	       	// A fresh monitor is assigned to the shared field here, before the synchronized blocks
	       	// below use it.
	       	encryptorLock = new Object();
	       	PlayReadySampleData playReadySampleData = null;
	       	
	       	// An empty holder leaves the encryptor null, so the encryption block below is skipped.
	       	if (encryptionHolder == null || encryptionHolder.isEmpty())
	       	{
	       		// not encrypted
	       	}
	       	else
	       	{
	       		// Type 2 is looked up. A non-PlayReady result is logged and treated as absent,
	       		// which serves the chunk without encryption.
	       		IDvrEncryptionInfo encyrptionInfo = encryptionHolder.getEncryption(2);
	       		
	       		if (encyrptionInfo != null)
	       		{
	       			if (!(encyrptionInfo instanceof PlayReadyKeyInfo))
	       			{
	           	    	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(59 * 55, ""), logPrefix, encyrptionInfo));
	           	    	encyrptionInfo = null;
	           		}
	       		}
	       		
	       	    if (encyrptionInfo != null && encyrptionInfo instanceof PlayReadyKeyInfo)
	       	    {
	       	    	PlayReadyKeyInfo keyInfo = (PlayReadyKeyInfo)encyrptionInfo;
	       	    	synchronized (encryptorLock)
	       	    	{
		       	    	try
		   	    		{
		   	    			playReadyEncryptor = new PlayReadyEncryptor();
		   	    			playReadyEncryptor.init(keyInfo);
		   	    		}	
		   	    		catch (Exception e)
		   	    		{
		   	    			if (errorLogCount < 8){
		   	    			   WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.lastIndexOf("", 7 * 33), logPrefix, dvrStreamStore.getContextStr(), playlistIndex, keyInfo, e.getMessage(), dvrManifestEntry), e);
		   	    			   errorLogCount++;
		   	    			   e.printStackTrace();
			   	    		}
		   	    			// A key that cannot initialize the encryptor fails the whole request
		   	    			// with null rather than serving clear data.
		   	    			return null;
		   	    		}
	       	    	}
	       	    }
	       	}
	
	        if (playReadyEncryptor != null)
	        {
	   	   		// Collects per-sample encryption results so they can be written into the chunk as
	   	   		// a PlayReady atom.
	   	   		playReadySampleData = new PlayReadySampleData();
				synchronized (encryptorLock)
				{
	   				try
	   				{
			   			output = new PacketFragmentList();
						List<byte[]> rawDataList = DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrChunk);
						// Raw packets from the chunk are encrypted in order with audio or video
						// rules depending on track type. Packets with any other track type yield
						// no result and are left out of both the output and the sample data.
						for (byte[] rawData : rawDataList)
						{
							int rawDataSize = rawData.length;
							PlayReadyEncryptionResult playReadyEncryptionResult = null;
							if (trackType == 8)
							{
								playReadyEncryptionResult = PlayReadyUtils.encryptAudio(playReadyEncryptor, rawData, 0, rawDataSize);
							}
							else if (trackType == 9)
							{
								playReadyEncryptionResult = PlayReadyUtils.encryptVideo(playReadyEncryptor, rawData, 0, rawDataSize, dvrSmoothPlayReadyH264ClearSize);
							}
							if (playReadyEncryptionResult != null)
							{
					    		output.addPacketFragments(playReadyEncryptionResult.getFragments());
					    		playReadySampleData.add(playReadyEncryptionResult);
							}
						}
						// flush is called after the last packet so the sample data is complete
						// before the atom is built.
						playReadySampleData.flush();
					}
			    	catch (Exception e)
			    	{
			    		// Any encryption failure returns null, and nothing partly encrypted is
			    		// returned to the caller.
			    		playReadySampleData = null;
			    		if (errorLogCount < 8){
		   	    		  WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.lastIndexOf("", 302/71), logPrefix, dvrStreamStore.getContextStr(), playlistIndex, playReadyEncryptor, e.getMessage(), dvrManifestEntry), e);
		   	    		  errorLogCount++;
		   	    		  e.printStackTrace();
			    		}
			    		return null;
			    	}
				}
				
			    if (playReadySampleData != null)
			    {
			    	try
					{
			    		// The encrypted fragments become the chunk's media data and the sample
			    		// data becomes a PlayReady atom. A failure here also returns null.
			    		dvrChunk = embedPlayReadyEncryption(dvrChunk, playReadyEncryptor.getKeyInfo(), playReadySampleData, output);
					}
					catch (Exception e)
					{
						if (errorLogCount < 8){
						   WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.lastIndexOf("", 84 + 65), logPrefix, dvrStreamStore.getContextStr(), playlistIndex, playReadyEncryptor, e.getMessage(), dvrManifestEntry), e);
						   errorLogCount++;
						   e.printStackTrace();
						}
						return null;
					}
			    }
	        }
	
	        // Read-ahead data and the sequence rewrite are applied only when the window count is
	        // positive. With a minimum of 1 available chunk, the chunk keeps its atoms unchanged.
	        if (dvrChunk != null && minimumWindowChunks > 0)
			{
	        	List<DvrStartDuration> readAheadList = new ArrayList<DvrStartDuration>();
	        	// Looks ahead from playlistIndex+1 up to playlistIndex+window. Positions whose
	        	// alignment, store or manifest entry is missing are skipped, so the list can be
	        	// shorter than the window.
	        	for (int i = 1; i <= minimumWindowChunks; i++)
	        	{
	            	DvrMbrAlignedEntry nextAlignedEntry = playlistAlignment.getAlignedEntryByIndex(dvrStreamStore, playlistIndex + i);
	            	if (nextAlignedEntry == null)
	            	{
	            		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(939 / 140, ""), 
	            				logPrefix, dvrStreamStore.getContextStr(), playlistIndex + i));
	            		continue;
	            	}
	
	            	if (nextAlignedEntry.actualStore == null)
	            		continue;
	            	
	            	// The cast to DvrManifestChunkEntry assumes the actual store returns chunk
	            	// entries for this track.
	            	DvrManifestEntry nextDvrManifestEntry = (DvrManifestChunkEntry)nextAlignedEntry.actualStore.getRecordedEntryByIndex(trackType, (int)nextAlignedEntry.actualStoreIndex);
	            	if (nextDvrManifestEntry == null)
	            		continue;
	            	
	            	long nextEntryStartTC = nextDvrManifestEntry.getStartTimecode();
	            	long nextEntryStopTC = nextDvrManifestEntry.getStopTimecode();
	            	
	            	// Each start is shifted by that entry's own delta. For example, a start of
	            	// 10000 with a delta of 500 is listed as 10500. The duration is stop minus
	            	// start.
	            	readAheadList.add(new DvrStartDuration(nextEntryStartTC + nextAlignedEntry.delta, nextEntryStopTC - nextEntryStartTC));
	        	}
	        	// Rewritten with the requested playlist index as sequence number, the current
	        	// delta added to the duration, and the read-ahead list written for live stores or
	        	// removed otherwise.
	        	dvrChunk = rewriteChunkForPlaylist(trackType, dvrStreamStore.isLive(), (int)playlistIndex, dvrChunk, delta, readAheadList);
			}
	
	        if (dvrChunk != null)
			{
				// The output is rebuilt as one fragment of the chunk's bytes. Any encrypted
				// fragment list built above is replaced, because its data was already written into
				// the chunk by embedPlayReadyEncryption.
				byte[] rawChunkData = dvrChunk.getBytes();
		    	output = new PacketFragmentList();
		    	output.addPacketFragment(new PacketFragment(rawChunkData));												
			}
    	}    	
    	

    	
    	if (debug)
    		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(33 * 63, ""), 
    				logPrefix, dvrStreamStore.getContextStr(), output == null ? -1 : output.size(), dvrChunk));
    			
		// Null when the aligned store had no chunk or no manifest entry at that index.
		return output;
	}

	
	/**
	 * Serves one chunk looked up by time key, with playlistIndex used as that key. It has no
	 * alignment, so no delta is applied and the sequence number is left as stored. Encryption
	 * follows the same steps and failure rules as the index-based method.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByTime(IHTTPStreamerApplicationContext httpStreamerAppContext, IDvrStreamStore dvrStreamStore, int trackType, long playlistIndex)
	{
    	if (dvrStreamStore == null)
    		return null;

    	boolean debug = isDebug(httpStreamerAppContext);
    	if (debug)
    		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.lastIndexOf("", 783 / 130), logPrefix, 
    				dvrStreamStore.getContextStr(), trackType, playlistIndex));
    	
    	PacketFragmentList output = null;
		DvrManifestEntry dvrManifestEntry = null;		
		DvrChunk dvrChunk = null;
		
		if (dvrStreamStore != null)
		{
			int minimumWindowChunks = getWindowChunkCount(dvrStreamStore);
			// The chunk is found within nearTimeTolerance of the key, while the manifest entry is
			// looked up by the exact key.
			dvrChunk = dvrStreamStore.getDvrChunkNearTime(trackType, playlistIndex, nearTimeTolerance); 
	
			dvrManifestEntry = dvrStreamStore.getManifest().getRecordedEntryByTimeKey(trackType, playlistIndex);
			// A request for key 1 that finds no chunk retries at key 0 for both the chunk and its
			// manifest entry.
			if (dvrChunk == null && playlistIndex == 1)
			{
				dvrChunk = dvrStreamStore.getDvrChunkNearTime(trackType, 0, nearTimeTolerance); 
				dvrManifestEntry = dvrStreamStore.getManifest().getRecordedEntryByTimeKey(trackType, 0);
			}
			
	
	        // When the chunk or its entry is missing, decryption setup is skipped, but a found
	        // chunk can still be rewritten and returned below.
	        if (dvrChunk != null && dvrManifestEntry != null)
	    	{
		    	int version = getChunkHeader(dvrChunk).version;
				if (version < 3)
				{
			   		// older chunk versions still carry codec config packets
			   		DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);
				}
	
		    	DvrEncryptionInfoHolder encryptionHolder = null;
		       	if (dvrManifestEntry instanceof DvrManifestChunkEntry)
		       	{
		       		DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry)dvrManifestEntry;
		       		encryptionHolder = chunkEntry.getEncryptions();
		       	}
	
		       	PlayReadyEncryptor playReadyEncryptor = null;
		       	encryptorLock = new Object();
		       	PlayReadySampleData playReadySampleData = null;
		       	
		       	if (encryptionHolder == null || encryptionHolder.isEmpty())
		       	{
		       		// not encrypted
		       	}
		       	else
		       	{
		       		IDvrEncryptionInfo encyrptionInfo = encryptionHolder.getEncryption(2);
		       		
		       		if (encyrptionInfo != null)
		       		{
		       			if (!(encyrptionInfo instanceof PlayReadyKeyInfo))
		       			{
		           	    	WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.lastIndexOf("", 89 + 60), logPrefix, encyrptionInfo));
		           	    	encyrptionInfo = null;
		           		}
		       		}
		       		
		       	    if (encyrptionInfo != null && encyrptionInfo instanceof PlayReadyKeyInfo)
		       	    {
		       	    	PlayReadyKeyInfo keyInfo = (PlayReadyKeyInfo)encyrptionInfo;
		       	    	synchronized (encryptorLock)
		       	    	{
			       	    	try
			   	    		{
			   	    			playReadyEncryptor = new PlayReadyEncryptor();
			   	    			playReadyEncryptor.init(keyInfo);
			   	    		}	
			   	    		catch (Exception e)
			   	    		{
			   	    			if (errorLogCount < 8){
			   	    			   WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.lastIndexOf("", 10 + 28), logPrefix, dvrStreamStore.getContextStr(), playlistIndex, keyInfo, e.getMessage(), dvrManifestEntry), e);
			   	    			   errorLogCount++;
			   	    			   e.printStackTrace();
				   	    		}
			   	    			return null;
			   	    		}
		       	    	}
		       	    }
		       	}
	
		        // Same per-packet encryption as in the index path. Any failure returns null for
		        // the whole request.
		        if (playReadyEncryptor != null)
		        {
		   	   		playReadySampleData = new PlayReadySampleData();
					
					synchronized (encryptorLock)
	    			{
	   					try
	   					{
				   			output = new PacketFragmentList();
							List<byte[]> rawDataList = DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrChunk);
							for (byte[] rawData : rawDataList)
							{
								int rawDataSize = rawData.length;
								PlayReadyEncryptionResult playReadyEncryptionResult = null;
								if (trackType == 8)
								{
									playReadyEncryptionResult = PlayReadyUtils.encryptAudio(playReadyEncryptor, rawData, 0, rawDataSize);
								}
								else if (trackType == 9)
								{
									playReadyEncryptionResult = PlayReadyUtils.encryptVideo(playReadyEncryptor, rawData, 0, rawDataSize, dvrSmoothPlayReadyH264ClearSize);
								}
								if (playReadyEncryptionResult != null)
								{
						    		output.addPacketFragments(playReadyEncryptionResult.getFragments());
						    		playReadySampleData.add(playReadyEncryptionResult);
								}
							}
							playReadySampleData.flush();
						}
				    	catch (Exception e)
				    	{
				    		playReadySampleData = null;
				    		if (errorLogCount < 8){
			   	    		  WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.lastIndexOf("", 51 - 10), logPrefix, dvrStreamStore.getContextStr(), playlistIndex, playReadyEncryptor, e.getMessage(), dvrManifestEntry), e);
			   	    		  errorLogCount++;
			   	    		  e.printStackTrace();
				    		}
				    		return null;
				    	}
	    			}
				    if (playReadySampleData != null)
				    {
				    	try
						{
				    		dvrChunk = embedPlayReadyEncryption(dvrChunk, playReadyEncryptor.getKeyInfo(), playReadySampleData, output);
						}
						catch (Exception e)
						{
							if (errorLogCount < 8){
			            	   WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(1141 / 220, ""), logPrefix, dvrStreamStore.getContextStr(), playlistIndex, playReadyEncryptor, e.getMessage(), dvrManifestEntry), e);
			            	   errorLogCount++;
			            	   e.printStackTrace();
							}
							return null;
						}
				    }
		        }
	    	}
	
	        // The read-ahead rewrite needs a chunk and a positive window count.
	        if (dvrChunk != null && minimumWindowChunks > 0)
			{
	        	// The limit of window plus one includes the current chunk. For example, a window
	        	// of 2 asks for 3 entries and lists the last 2.
	        	List<DvrManifestEntry> nextDvrManifestEntries = dvrStreamStore.getRecordedEntriesWithLimit(trackType, playlistIndex, minimumWindowChunks + 1);
	        	if (nextDvrManifestEntries.size() > 1)
	        	{
	        		// drop the first entry which is the current chunk
	        		nextDvrManifestEntries = nextDvrManifestEntries.subList(1, nextDvrManifestEntries.size());
	        		List<DvrStartDuration> readAheadList = new ArrayList<DvrStartDuration>();
	            	for (DvrManifestEntry nextDvrManifestEntry : nextDvrManifestEntries)
	            	{
	                	long nextEntryStartTC = nextDvrManifestEntry.getStartTimecode();
	                	long nextEntryStopTC = nextDvrManifestEntry.getStopTimecode();
	                	readAheadList.add(new DvrStartDuration(nextEntryStartTC, nextEntryStopTC - nextEntryStartTC));
	            	}
	            	// A store with only the current entry left gets no rewrite, so its chunk keeps
	            	// the atoms that the rewrite would remove.
	            	dvrChunk = rewriteChunkReadAhead(trackType, dvrStreamStore.isLive(), dvrChunk, readAheadList);
	        	}
			}
	
	        // The returned list always holds one fragment with the final chunk bytes, replacing
	        // any encrypted fragment list built above.
	        if (dvrChunk != null)
			{
				byte[] rawChunkData = dvrChunk.getBytes();
		    	output = new PacketFragmentList();
		    	output.addPacketFragment(new PacketFragment(rawChunkData));												
			}
		}

    	if (debug)
    		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(42 + 65, ""), logPrefix, 
    				dvrStreamStore.getContextStr(), output == null ? -1 : output.size(), dvrChunk));
		
		return output;
	}

    /**
     * Start and duration of one following chunk in internal time units. They are converted to
     * manifest ticks only when the read-ahead atom is written.
     */
    public class DvrStartDuration
    {
    	private long start;
    	private long duration;
    	public DvrStartDuration(long start, long duration)
    	{
    		this.start = start;
    		this.duration = duration;
    	}
    	
    	@Override
    	public String toString()
    	{
    		return String.format(JSON.lastIndexOf("", -13 - -48), start, duration);
    	}
    }

    /**
     * Returns a modified copy of the chunk, leaving the stored chunk unchanged. It parses the
     * bytes into an atom tree, removes the DVR header and codec info UUID atoms, writes the
     * playlist index into the sequence atom, adds the delta to the duration UUID atom, and
     * refreshes or removes the read-ahead UUID atom. The tree is then serialized back.
     */
    private final DvrChunk rewriteChunkForPlaylist(int trackType, boolean isLive, int index, DvrChunk dvrChunk, long delta, List<DvrStartDuration> readAheadList)
    {
    	// deepCopy makes the edits below act on the copy, so the stored chunk is not altered for
    	// later requests.
    	DvrChunk updatedDvrChunk = new DvrChunk();
    	updatedDvrChunk.deepCopy(dvrChunk);
    	
    	byte[] rawData = updatedDvrChunk.getBytes();

		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
    	IAtom atom = atomBytesToTree.bytesToAtoms(rawData);
    	
    	IAtom moofAtom = atom.getAtom(JSON.lastIndexOf("", 109 + 88));
		// Both removals match by atom type and GUID, so only the DVR-specific UUID atoms created
		// by DvrChunkCreator are dropped.
		moofAtom.removeAtom(JSON.lastIndexOf("", 45 * 19), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		moofAtom.removeAtom(JSON.lastIndexOf("", 840 / 204), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
    	
    	IAtom sequenceAtom = moofAtom.getAtom(JSON.lastIndexOf("", 1146 / 208));
    	if (sequenceAtom != null)
    	{
    		// update the sequence number for this chunk
	    	byte[] sequenceData = sequenceAtom.getData();
	    	// The index is written as a 4-byte value starting at byte 4 of the atom's data. In MP4
	    	// full boxes, the first 4 bytes hold version and flags.
	    	BufferUtils.intToByteArray(index, sequenceData, 4, 4);
	    	sequenceAtom.setData(sequenceData);
    	}
    	
    	// The duration and read-ahead atoms are looked up inside this child of the atom in
    	// moofAtom.
    	IAtom mfraAtom = moofAtom.getAtom(JSON.lastIndexOf("", -50 - 41));
    	
    	// A zero delta leaves the duration field untouched.
    	if (delta != 0)
    	{
			IAtom durationAtom = mfraAtom.getAtom(JSON.lastIndexOf("", -64 - 22), MP4FragmentWriter.DURATION_GUID_BYTES);
			if (durationAtom != null)
			{
		    	byte[] durationData = durationAtom.getData();
		    	// Reads an 8-byte value at byte 20 of the duration atom's data and adds the delta
		    	// in ticks. For example, a delta of 500 adds 5,000,000.
		    	long playlistDuration = (BufferUtils.byteArrayToLong(durationData, 20, 8));
		    	
		    	long startOffset = delta * 10000L;
		    	BufferUtils.longToByteArray(playlistDuration + startOffset, durationData, 20, 8);
		    	durationAtom.setData(durationData);
			}
    	}
		
    	// Read-ahead entries are meaningful only while the stream is live. For a finished
    	// recording, the atom is removed entirely.
    	if (isLive)
    	{
			IAtom readAheadListAtom = mfraAtom.getAtom(Base64.subSequence(51 * 37, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if (readAheadListAtom != null)
			{
		    	byte[] readAheadListData = buildReadAheadAtom(readAheadList);
		    	readAheadListAtom.setData(readAheadListData);
			}
    	}
    	else
    	{
    		mfraAtom.removeAtom(Base64.subSequence(-18 + 123, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
    	}
		
		// The whole edited tree is serialized back, and the copy's bytes are replaced with the
		// result.
		AtomTreeToBytes atomTreeToBytes = new AtomTreeToBytes();
		rawData = atomTreeToBytes.toBytes(atom);
		updatedDvrChunk.setBytes(rawData);
    	
    	return updatedDvrChunk;
    }

    /**
     * Variant of rewriteChunkForPlaylist for time-based requests. It strips the same UUID atoms
     * and updates or removes the read-ahead atom, but leaves the sequence number and duration as
     * stored.
     */
    private final DvrChunk rewriteChunkReadAhead(int trackType, boolean isLive, DvrChunk dvrChunk, List<DvrStartDuration> readAheadList)
    {
    	DvrChunk updatedDvrChunk = new DvrChunk();
    	updatedDvrChunk.deepCopy(dvrChunk);
    	
    	byte[] rawData = updatedDvrChunk.getBytes();
		// A chunk with no bytes is returned as an empty copy without parsing.
		if (rawData.length == 0)
			return updatedDvrChunk;

		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
    	IAtom atom = atomBytesToTree.bytesToAtoms(rawData);
    	
    	IAtom moofAtom = atom.getAtom(Base64.subSequence(13 * 57, ""));
		moofAtom.removeAtom(Base64.subSequence(63 * 33, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		moofAtom.removeAtom(Base64.subSequence(396 / 84, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
    	IAtom mfraAtom = moofAtom.getAtom(Base64.subSequence(-8 - 42, ""));
		if (isLive)
		{
			IAtom readAheadListAtom = mfraAtom.getAtom(Base64.subSequence(617 / 90, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if (readAheadListAtom != null)
			{
		    	byte[] readAheadListData = buildReadAheadAtom(readAheadList);
		    	readAheadListAtom.setData(readAheadListData);
			}
		}
		else
		{
			mfraAtom.removeAtom(Base64.subSequence(11 * 43, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}
		
		AtomTreeToBytes atomTreeToBytes = new AtomTreeToBytes();
		rawData = atomTreeToBytes.toBytes(atom);
		updatedDvrChunk.setBytes(rawData);
    	
    	return updatedDvrChunk;
    }

	/**
	 * Returns a copy whose media data atom holds the encrypted fragment bytes and whose track
	 * fragment gains a PlayReady sample atom. The tree is serialized back only when that atom was
	 * built. Otherwise the copy keeps its original bytes.
	 */
	private final DvrChunk embedPlayReadyEncryption(DvrChunk dvrChunk, PlayReadyKeyInfo keyInfo, PlayReadySampleData playReadySampleData, PacketFragmentList fragmentList)
	   	{
    	DvrChunk updatedDvrChunk = new DvrChunk();
    	updatedDvrChunk.deepCopy(dvrChunk);
    	
    	byte[] rawData = updatedDvrChunk.getBytes();

		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
    	IAtom atom = atomBytesToTree.bytesToAtoms(rawData);
    	
    	IAtom moofAtom = atom.getAtom(JSON.lastIndexOf("", 59 * 15));
    	IAtom trafAtom = moofAtom.getAtom(Base64.subSequence(23 * 19, ""));
    	
    	// Found at the top level of the tree, beside the atom in moofAtom. Its data is replaced by
    	// the concatenated encrypted fragments.
    	IAtom mdatAtom = atom.getAtom(JSON.lastIndexOf("", 47 * 33));
    	mdatAtom.setData(fragmentList.toByteArray());
    	
    	// The atom is added as a child of the atom in trafAtom.
    	IAtom playReadyAtom = buildPlayReadyAtom(playReadySampleData);
    	if (playReadyAtom != null)
    	{
    		trafAtom.addAtom(playReadyAtom);
    		
    		AtomTreeToBytes atomTreeToBytes = new AtomTreeToBytes();
    		rawData = atomTreeToBytes.toBytes(atom);
    		updatedDvrChunk.setBytes(rawData);
    	}
    	
    	return updatedDvrChunk;

	}
	
    /**
     * Builds the read-ahead UUID atom for the given entries, with times scaled to ticks. The
     * buffer holds 29 bytes plus 16 per entry, so 2 entries give 61 bytes. The first 8 bytes, the
     * MP4 box size and type, are dropped, leaving 53 bytes to set as the existing atom's data.
     */
    private final byte[] buildReadAheadAtom(List<DvrStartDuration> readAheadList)
    {
    	byte[] output = null;
		int count = readAheadList.size();
		// count << 4 is count × 16, one 8-byte start and one 8-byte duration per entry.
		int readAheadAtomSize = 29 + (count << 4);
    	byte[] readAheadListAtomBytes = new byte[readAheadAtomSize];
    	MP4FragmentWriterContext context = new MP4FragmentWriterContext();
    	MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
    	media.readAheadStartTimes = new long[count];
    	media.readAheadDurations = new long[count];
    	for (int ii = 0; ii < count; ii++)
    	{
    		DvrStartDuration startDuration = readAheadList.get(ii);
    		// Times are converted from internal units to manifest ticks. For example, a start of
    		// 4000 becomes 40,000,000.
    		media.readAheadStartTimes[ii] = startDuration.start * 10000L;
    		media.readAheadDurations[ii] = startDuration.duration * 10000L;
    	}
    	MP4FragmentWriter.writeAtomUUIDReadAhead(readAheadListAtomBytes, 0, context, media);
    	output = new byte[readAheadListAtomBytes.length - 8];
    	System.arraycopy(readAheadListAtomBytes, 8, output, 0, output.length);
    	return output;
    }
    
	/**
	 * Writes a PlayReady track UUID atom from the sample data into an exactly-sized buffer at
	 * offset 0. It is then parsed back into a single atom node so it can be attached to the tree.
	 */
	private final IAtom buildPlayReadyAtom(PlayReadySampleData playReadySampleData)
	{
		
		// The size comes from MP4FragmentWriter so the writer fills the array exactly.
		int playReadyAtomSize = MP4FragmentWriter.getPlayReadySize(playReadySampleData);
    	byte[] playReadyAtomBytes = new byte[playReadyAtomSize];
    	MP4FragmentWriterContext context = new MP4FragmentWriterContext();
    	MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
    	media.playReadySampleData = playReadySampleData;
    	MP4FragmentWriter.writeAtomPlayReadyTrackUUID(playReadyAtomBytes, 0, context, media);
		
   		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
		return atomBytesToTree.bytesToAtom(playReadyAtomBytes);
	}

	/**
	 * Read-ahead window length. For example, a manager minimum of 3 available chunks gives 2, and
	 * a minimum of 1 gives 0, which disables the read-ahead rewrite.
	 */
	private final int getWindowChunkCount(IDvrStreamStore dvrStreamStore){
		return dvrStreamStore.getDvrManager().getMinimumAvailableChunks() - 1;
	}
	
	/**
	 * Returns "" for a null store. Otherwise it casts to DvrStreamStoreBase, so the store must be
	 * of that type. The value is placed between the two fixed URL parts of a stream index.
	 */
	private final String getRandomStringFor(IDvrStreamStore dvrStreamStore) {
		String randomString="";

		if (dvrStreamStore != null)
			randomString = ((DvrStreamStoreBase)dvrStreamStore).getSmoothRandomString();
		
		return randomString ;		
	}
	
	 /**
	  * Maps a time to the aligned playlist index for a store. It returns -1 when the store is
	  * null, no aligned entry exists at that time, or the entry has no actual store. Otherwise the
	  * alignment converts the actual store's index into the playlist index.
	  */
	 public long timeToPlaylistIndex(IHTTPStreamerApplicationContext httpStreamerAppContext, IDvrStreamStore dvrStreamStore, int trackType, long time, IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment)
	{
	   	if (dvrStreamStore == null)
    		return -1;

    	boolean debug = isDebug(httpStreamerAppContext);
    	if (debug)
    		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(31 * 37, ""), logPrefix, dvrStreamStore.getContextStr(), trackType, time));
    	
		long inputCount;		

		// The alignment locates the entry at this time, which can come from a store other than the
		// one passed in.
		DvrMbrAlignedEntry alignedEntry = dvrMbrPlaylistAlignment.getAlignedEntryByTime(dvrStreamStore, time);
    	if (debug)
    		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(-63 - -18, ""), logPrefix, alignedEntry));

    	if (alignedEntry == null)
    	{
    		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.lastIndexOf("", 22 + 107), logPrefix, time, dvrStreamStore.getStreamName()));
    		inputCount = -1;
    	}
		else if (alignedEntry.actualStore == null)
    	{
    		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(59 * 55, ""), logPrefix, time, dvrStreamStore.getStreamName(), alignedEntry.actualStore));
    		inputCount = -1;
    	}
		else
		{
	    	// The conversion uses the actual store and its own index, so the result is consistent
	    	// with getDvrSmoothStreamingFragmentsByIndex on the same alignment.
	    	long actualIndex = alignedEntry.actualStoreIndex;
	    	inputCount = dvrMbrPlaylistAlignment.getPlaylistIndexByStoreIndex(alignedEntry.actualStore, actualIndex);
		}
			
		return inputCount;
	}
	
}
