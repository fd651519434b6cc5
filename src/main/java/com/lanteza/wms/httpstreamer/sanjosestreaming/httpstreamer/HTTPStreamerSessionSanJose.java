/*
 * Tracks one San Jose HTTP streaming client session. It caches the stream indexes it opens by file
 * path, records play position from the chunks it serves, and remembers which keys have had their
 * first ABST request. getIndex and getIndexLive build an index on the first request for a path and
 * return the cached one afterwards, and shutdown closes them all. indexTranscoderVOD builds an
 * index of transcoder output renditions keyed by bitrate for a VOD session. Module hooks are told
 * when sessions of this type are created and destroyed.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseTranscoderVODIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase implements IHTTPSessionNotify 
{
	/**
	 * Guarded by its own monitor; every read and write below synchronizes on the map.
	 */
	private Map<String, IHTTPStreamerSanJoseIndex> indexesByKey = new HashMap<String, IHTTPStreamerSanJoseIndex>();
	/**
	 * -1 means no VOD chunk has been logged yet, so the first one is never counted as a seek.
	 */
	private long lastChunkIndex = -1;
	/**
	 * Keys passed to addFirstABSTRequest, guarded by synchronizing on the set.
	 */
	private Set<String> firstABSTRequests = new HashSet<String>();

	public HTTPStreamerSessionSanJose()
	{
		super.connectionHolder.setConnectionType(4);
		setSessionProtocol(2);
		setSessionTimeout(20000);
	}
	
	private final void closeAllIndexes()
	{
		// Indexes are copied and the map cleared under the lock, then closed outside it, so a slow
		// close does not hold up other threads using the map.
		List<IHTTPStreamerSanJoseIndex> tmpCache = new ArrayList<IHTTPStreamerSanJoseIndex>();
		synchronized(indexesByKey)
		{
			tmpCache.addAll(indexesByKey.values());
			indexesByKey.clear();
		}
		
		for(IHTTPStreamerSanJoseIndex index : tmpCache)
		{
			index.close();
		}
	}

	@Override
	public void shutdown()
	{
		// Indexes are closed before the base shutdown runs.
		closeAllIndexes();
		
		super.shutdown();
		// The disconnect entry is logged only for a validated session, with logging values set
		// just for this entry and cleared after it.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.subSequence(260 / 77, ""), "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}

	public boolean containsIndex(String filePath)
	{
		synchronized(indexesByKey)
		{
			return indexesByKey.containsKey(filePath);
		}
	}

	
	/**
	 * Builds a fresh live index without caching it; on any failure the partial index is closed,
	 * errors from that close are ignored, and null is returned.
	 */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpStreamerSession, String appName, String appInstanceName, String filePath)
	{
		IHTTPStreamerSanJoseIndex index = null;
		boolean isLoaded = false;
		try
		{
			index = new HTTPStreamerSanJoseLiveIndex();
			// Live indexes are opened with play start 0, play duration -1 and no timed-text
			// request or range.
			index.init(appCtx, httpStreamerSession, appName, appInstanceName, filePath, 0, -1, null, null);
			index.open();
			index.indexFile(httpStreamerSession);
			isLoaded = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(JSON.lastIndexOf("", 657 / 106) + e.toString());
		}
		if (!isLoaded)
		{
			try
			{
				if (index != null)
					index.close();
			}
			catch(Exception e){}
			index = null;
		}
		
		return index;
	}
	
	

	public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpStreamerSession, String appName, String appInstanceName, String filePath)
	{
		IHTTPStreamerSanJoseIndex index = null;
		// Lookup and creation both happen under the map lock, so concurrent requests for one path
		// create at most one index.
		synchronized(indexesByKey)
		{
			index = indexesByKey.get(filePath);
			if (index != null)
			{
				// Only for an HTTP origin session is a cached index that reports its media list
				// needs reloading removed from the map and rebuilt; other sessions keep using it.
				if (httpStreamerSession != null && httpStreamerSession.isHTTPOrigin())
				{
					if (index.isReloadMediaList())
					{
						index = null;
						indexesByKey.remove(filePath);
					}
				}
			}
			if (index == null)
			{
				index = createIndexLive(appCtx, httpStreamerSession, appName, appInstanceName, filePath);
				// A failed build is not cached, so the next call tries again.
				if (index != null)
					indexesByKey.put(filePath, index);
			}
		}
		return index;
	}

	/**
	 * VOD counterpart of getIndexLive: playStart, playDuration, the timed-text request and range
	 * apply only when the index is first built, and later calls for the same path return the
	 * cached index unchanged.
	 */
	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpStreamerSession, String appName, String appInstanceName, String filePath, long playStart, long playDuration, TimedTextRequest timedTextRequest, String range)
	{
		IHTTPStreamerSanJoseIndex index = null;
		IApplicationInstance appInstance = appCtx.getAppInstance();
		
		synchronized(indexesByKey)
		{
			index = indexesByKey.get(filePath);
			if (index == null)
			{
				boolean isLoaded = false;
				try
				{
					index = new HTTPStreamerSanJoseIndex();
					index.init(appCtx, httpStreamerSession, appName, appInstanceName, filePath, playStart, playDuration, timedTextRequest, range);
					index.open();
					index.indexFile(httpStreamerSession);
					
					// Transcoder indexing runs before the index is cached, so if it throws, the
					// new index is closed and nothing is stored.
					TranscoderVODSession transcoderSession = httpStreamerSession.getTranscoderVODSession();
					if (transcoderSession != null)
						transcoderSession.index(appCtx, range);
					indexesByKey.put(filePath, index);
					isLoaded = true;
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.subSequence(1358 / 206, "") + e.toString());
				}
				if (!isLoaded)
				{
					try
					{
						if (index != null)
							index.close();
					}
					catch(Exception e){}
					index = null;
				}
				
			}
		}
		return index;
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Adds a fixed protocol label to the global log values after the base values are set.
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(686 / 196, ""), "http (sanjose)");
	}
	
	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
		{
    		synchronized (lock)
    		{
    			// Live chunks only move the position to the chunk's end; no seek is detected here.
    			setStreamPosition(chunk.getStartTimecode()+chunk.getDuration());
    		}
		}
	}

	public void logVODChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
		{
    		synchronized (lock)
    		{
    			long chunkNo = chunk.getChunkIndex();
    			long startTimecode = chunk.getStartTimecode();
    			long duration = chunk.getDuration();
    			// a chunk that does not follow the previous one is logged as a seek
    			if (lastChunkIndex >= 0)
    			{
    				// After chunk 4, chunk 5 counts as normal play, while chunk 7 or 3 logs a seek
    				// and first moves the position to that chunk's start.
    				if (chunkNo != lastChunkIndex+1)
    				{
    					setStreamPosition(startTimecode);
    					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.lastIndexOf("", 23 + 24), "seek", 200, stream.getName());
    				}
    			}
    			lastChunkIndex = chunkNo;
    			// The position always ends at the chunk's end, whether or not a seek was logged.
    			setStreamPosition(startTimecode+duration);
    		}
		}
	}

	/**
	 * True until addFirstABSTRequest has been called with the same key; the check and the add are
	 * separate locked steps.
	 */
	public boolean isFirstABSTRequest(String key)
	{
		synchronized(firstABSTRequests)
		{
			return !firstABSTRequests.contains(key);
		}
	}

	public void addFirstABSTRequest(String key)
	{
		synchronized(firstABSTRequests)
		{
			firstABSTRequests.add(key);
		}
	}
	
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession session)
	{
		// The session is cast to this class, so it must be a HTTPStreamerSessionSanJose.
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose)session);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession session)
	{
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionDestroy((HTTPStreamerSessionSanJose)session);
	}

	
	@Override
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext httpCtx, String key)
	{
		// Does nothing when the session has no transcoder VOD session.
		TranscoderVODSession transcoderVODSession = getTranscoderVODSession();
		if (transcoderVODSession == null)
			return;

		List<TranscoderVODDestination> destinations = transcoderVODSession.getVODDestinations();
		// Results go into the session's destination order list and map; this method appends to
		// them and does not clear them first.
		List<String> destinationsOrder = getTranscoderVODIndexDestinationsOrder();
		Map destinationsMap = getTranscoderVODIndexDestinationsMap();

		HTTPStreamerSanJoseTranscoderVODIndex transcoderVODIndex = new HTTPStreamerSanJoseTranscoderVODIndex();

		int transcoderDestinationAudioBitrate = transcoderVODSession.getAudioBitrate();
		int transcoderDestinationVideoBitrate = transcoderVODSession.getVideoBitrate();
		MediaCodecInfoAudio transcoderSourceCodecInfoAudio = transcoderVODSession.getCodecInfoAudio();
		MediaCodecInfoVideo transcoderSourceCodecInfoVideo = transcoderVODSession.getCodecInfoVideo();

		// Destinations are read under the transcoder session's lock, and the new index is set on
		// this session before it is filled.
		synchronized(transcoderVODSession.getLock())
		{

    		setTranscoderVODIndex(transcoderVODIndex);
    		
    		for(TranscoderVODDestination destination : destinations)
    		{
    			TranscoderStreamDestination streamDestination = destination.getStreamDestination();
    			if (streamDestination == null)
    				continue;

    			TranscoderStreamDestinationAudio destinationAudio = streamDestination.getAudio();
    			TranscoderStreamDestinationVideo destinationVideo = streamDestination.getVideo();
    			
    			HTTPStreamerSanJoseTranscoderVODDestinationIndex destinationIndex = new HTTPStreamerSanJoseTranscoderVODDestinationIndex();
    			destinationIndex.setTranscoderVODDestination(destination);
    			
    			int bitrate = 0;
    			// A pass-through audio track needs a positive source bitrate and audio codec info,
    			// and a transcoded one a positive bitrate and codec 10; otherwise the whole
    			// destination is skipped, video included.
    			if (destinationAudio != null && !destinationAudio.isDisable())
    			{
        			if (destinationAudio.isPassThrough())
        			{
        				if (transcoderDestinationAudioBitrate <= 0 || transcoderSourceCodecInfoAudio == null)
        					continue;
        				bitrate += transcoderDestinationAudioBitrate;
        				destinationIndex.isAudio = true;
        			}
        			else
        			{
        				if (destinationAudio.getBitrate() <= 0 || destinationAudio.getCodec() != 10)
        					continue;
        				bitrate += destinationAudio.getBitrate();
        				destinationIndex.isAudio = true;
        				destinationIndex.isAudioTranscode = true;
        			}
    			}

    			// Video is ignored for disabled tracks and audio-only destinations; the same skip
    			// rules apply, with codec 7 required for transcoded video.
    			if (destinationVideo != null && !destinationVideo.isDisable() && !destination.isAudioOnly())
    			{
        			if (destinationVideo.isPassThrough())
        			{
        				if (transcoderDestinationVideoBitrate <= 0 || transcoderSourceCodecInfoVideo == null)
        					continue;
        				bitrate += transcoderDestinationVideoBitrate;
        				destinationIndex.isVideo = true;
        				// Pass-through size is taken from the source display size only when both
        				// width and height are positive.
        				if (transcoderSourceCodecInfoVideo.getDisplayWidth() > 0 && transcoderSourceCodecInfoVideo.getDisplayHeight() > 0)
        				{
            				destinationIndex.width = transcoderSourceCodecInfoVideo.getDisplayWidth();
            				destinationIndex.height = transcoderSourceCodecInfoVideo.getDisplayHeight();
        				}
        			}
        			else
        			{
        				if (destinationVideo.getBitrate() <= 0 || destinationVideo.getCodec() != 7)
        					continue;
        				bitrate += destinationVideo.getBitrate();
        				destinationIndex.isVideo = true;
        				destinationIndex.isVideoTranscode = true;
        				destinationIndex.profile = TranscoderStreamUtils.videoProfileIdToNumber(TranscoderStreamUtils.videoProfileToId(destinationVideo.getProfile()));
        				// Frame rate falls back to the live transcoder's source rate when source
        				// codec info is missing or gives zero or less; a skip count divides it,
        				// e.g. 30 with a skip count of 2 gives 15.
        				destinationIndex.frameRate = transcoderSourceCodecInfoVideo == null ? 0 : transcoderSourceCodecInfoVideo.getFrameRate();
        				if (destinationIndex.frameRate <= 0)
        				{
        					LiveStreamTranscoder transcoder = transcoderVODSession.getLiveStreamTranscoder();
        					destinationIndex.frameRate = transcoder.getSourceStreamFrameRate();
        				}
        				int skipFrameCount = destinationVideo.getSkipFrameCount();
        				if (skipFrameCount > 0)
        					destinationIndex.frameRate /= skipFrameCount;
        				int levelId = TranscoderStreamUtils.videoProfileIdToNumber(TranscoderStreamUtils.videoProfileToId(destinationVideo.getProfile()));
        				// Transcoded size defaults to 640x360 unless the frame size holder reports
        				// a positive actual width and height.
        				destinationIndex.width = 640;
        				destinationIndex.height = 360;
        				TranscoderVideoFrameSizeHolder videoFrameSizeHolder = destination.getVideoFrameSizeHolder();
        				if (videoFrameSizeHolder != null && videoFrameSizeHolder.getActualWidth() > 0 && videoFrameSizeHolder.getActualHeight() > 0)
        				{
        					destinationIndex.width = (int)videoFrameSizeHolder.getActualWidth();
        					destinationIndex.height = (int)videoFrameSizeHolder.getActualHeight();
        				}
        				// The level uses this destination's video bitrate, not the combined audio
        				// and video bitrate.
        				destinationIndex.level = H264Utils.estimateLevel(destinationIndex.width, destinationIndex.height, destinationIndex.frameRate, destinationVideo.getBitrate());
        			}
    			}

    			// A destination with neither usable audio nor video ends at bitrate 0 and is
    			// skipped.
    			if (bitrate <= 0)
    				continue;
    			
    			// The largest rendition by pixel area sets the index's maximum size: 1280x720
    			// (921,600 pixels) replaces 640x360 (230,400), and a later rendition of equal area
    			// leaves the earlier one.
    			if (destinationIndex.width*destinationIndex.height > transcoderVODIndex.maxWidth*transcoderVODIndex.maxHeight)
    			{
    				transcoderVODIndex.maxWidth = destinationIndex.width;
    				transcoderVODIndex.maxHeight = destinationIndex.height;
    			}
    			
    			// bitrates are used as keys, so bump until unique
    			while(destinationsMap.containsKey(bitrate + ""))
    				bitrate++;
    			// By here the key is unique: two renditions that both sum to 800,000 are stored as
    			// 800000 and 800001.
    			destinationIndex.setBitrate(bitrate);
    			
    			// The order list keeps keys in the order destinations were accepted.
    			destinationsOrder.add(bitrate + "");
    			destinationsMap.put(bitrate + "", destinationIndex);
    		}
		}
	}
	

}
