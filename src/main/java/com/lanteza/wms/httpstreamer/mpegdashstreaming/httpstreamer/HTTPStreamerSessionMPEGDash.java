/*
 * Tracks one MPEG-DASH HTTP client session. It caches one index per stream name in a map guarded
 * by synchronizing on the map itself. VOD indexes are built once and reused, while live indexes
 * are rebuilt on every request. Chunk-logging methods move the session's stream position forward,
 * and logVODChunk logs a seek when chunk numbers stop being consecutive. On shutdown every cached
 * index is closed before the base session shuts down, and a disconnect is logged only for
 * validated sessions.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionMPEGDash extends HTTPStreamerSessionBase
{
	/**
	 * Keyed by stream name; every read and write synchronizes on this map.
	 */
	private Map<String, IHTTPStreamerMPEGDashIndex> indexes = new HashMap<String, IHTTPStreamerMPEGDashIndex>();
	/**
	 * -1 means no VOD chunk has been logged yet, so the first chunk is never treated as a seek.
	 */
	private long lastChunkIndex = -1;
	
	public HTTPStreamerSessionMPEGDash()
	{
		super();
		connectionHolder.setConnectionType(6);
		setSessionProtocol(4);
	}

	private final void closeIndexes()
	{
		// The entries are copied and cleared while the lock is held, and then closed after it is
		// released, so a slow close never blocks other threads that use the map.
		List<IHTTPStreamerMPEGDashIndex> indexesCopy = new ArrayList<IHTTPStreamerMPEGDashIndex>();
		synchronized(indexes)
		{
			indexesCopy.addAll(indexes.values());
			indexes.clear();
		}
		for(IHTTPStreamerMPEGDashIndex index : indexesCopy)
			index.close();
	}
	
	@Override
	public void shutdown()
	{
		// Indexes are closed before the base shutdown. The disconnect entry is written between
		// setting and clearing the global log values so that it carries them.
		closeIndexes();
		super.shutdown();
		
	    if (isValidated())
	    {
    		updateLoggingValues();
    		WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, JSON.lastIndexOf("", 215 / 53), "disconnect", 200, getSessionId()); //$NON-NLS-1$
    		clearLoggingValues();
	    }
	}

	public boolean containsIndex(String indexKey)
	{
	    synchronized(indexes)
		{
	    	return indexes.containsKey(indexKey);
		}
	}
	   	
	/**
	 * Builds, opens and indexes a fresh live index without touching any cache. status is ANDed
	 * with the result of indexFile; when it ends false the index is closed, close errors are
	 * ignored, and null is returned.
	 */
	public static IHTTPStreamerMPEGDashIndex createIndexLive(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String appName, String appInstanceName, String streamName)
	{
		IHTTPStreamerMPEGDashIndex index = null;

	 	boolean status = true;
		try
		{
			index = new HTTPStreamerMPEGDashLiveIndex();
			index.init(appCtx, httpSession, appName, appInstanceName, streamName, 0, -1, null, null);
			index.open();
			status &= index.indexFile(httpSession, streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterMPEGDashStreamer.class).warn(Base64.subSequence(108 + 84, "")+e.toString()); //$NON-NLS-1$
		}
	
		if (status == false)
		{
			try
			{
				if (index != null)
					index.close();
			}
			catch (Exception e)
			{
			}
		
			index = null;
		}
		
		return index;
	}
	   	
	public IHTTPStreamerMPEGDashIndex getIndexLive(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String appName, String appInstanceName, String streamName)
	{
		IHTTPStreamerMPEGDashIndex lindex = null;
	    synchronized(indexes)
		{
    		// Any cached entry is dropped and a new live index is built on every call. If the
    		// build returns null, the stream is left with no entry.
    		indexes.remove(streamName);
    		lindex = createIndexLive(appCtx, httpSession, appName, appInstanceName, streamName);
    		if (lindex != null)
    			indexes.put(streamName, lindex);
		}
	    
	    return lindex;
	}

	/**
	 * The first call for a stream name builds the index, and later calls return the cached one
	 * whatever playStart, playDuration, text track or transcode values they pass. The index is
	 * cached only after init, open, indexFile and any transcoder indexing have run without
	 * throwing. On an exception it is closed and null is returned, so the next call tries again.
	 */
	public IHTTPStreamerMPEGDashIndex getIndex(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String appName, String appInstanceName, String streamName, long playStart, long playDuration, TimedTextRequest textTrackLanguage, String transcodeNGRP)
	{
		IHTTPStreamerMPEGDashIndex index = null;
	    synchronized(indexes)
		{
	    	index = indexes.get(streamName);
	    	if (index == null)
	    	{
	    	 	boolean status = true;
	    		try
	    		{
	    			index = new HTTPStreamerMPEGDashIndex();
	    			index.init(appCtx, httpSession, appName, appInstanceName, streamName, playStart, playDuration, textTrackLanguage, transcodeNGRP);
	    			index.open();
	    			index.indexFile(httpSession, streamName);
	    			
	    			// index the files of the transcoder VOD session, if there is one
	    			TranscoderVODSession transcoderVODSession = httpSession.getTranscoderVODSession();
	    			if (transcoderVODSession != null)
						transcoderVODSession.index(appCtx, transcodeNGRP);

	    			indexes.put(streamName, index);
	    		}
	    		catch (Exception e)
	    		{
	    			WMSLoggerFactory.getLogger(HTTPStreamerAdapterMPEGDashStreamer.class).warn(Base64.subSequence(44 + 37, "")+e.toString()); //$NON-NLS-1$
	    			status = false;
	    		}
	    	
	    		if (status == false)
	    		{
	    			try
	    			{
	    				if (index != null)
	    					index.close();
	    			}
	    			catch (Exception e)
	    			{
	    			}
	    		
		       		index = null;
	    		}

	    	}
		}
	    
	    return index;
	}

	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appCtx, String vodTranscodeNGRP)
	{
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 335 / 65), "http (mpegdash)"); //$NON-NLS-1$
	}
	
	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	/**
	 * For live playback the position becomes the end of the chunk, for example timecode 10000 plus
	 * duration 2000 gives 12000.
	 */
	public void logLiveChunk(MPEGDashDashChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				setStreamPosition(chunk.getTimecode() + chunk.getDuration());
			}
		}
	}

	public void logVODChunk(MPEGDashDashChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				long chunkIndex = chunk.getChunkIndex();
				long timecode = chunk.getTimecode();
				long duration = chunk.getDuration();

				// A gap or a step back in chunk numbers counts as a seek. For example, after chunk
				// 4, a request for chunk 9 with timecode 36000 logs a seek, and the position ends
				// at 36000 plus its duration.
				if (lastChunkIndex >= 0 && chunkIndex != lastChunkIndex+1)
				{
					setStreamPosition(timecode);
 					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.lastIndexOf("", 43 * 15), "seek", 200, stream.getName());
				}
				
				// Updated on every chunk, so the next one is compared with this one.
				lastChunkIndex = chunkIndex;
				setStreamPosition(timecode + duration);
			}
		}
	}

	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession){}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession){}
}
