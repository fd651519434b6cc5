/*
 * Builds and caches the per-session state for Cupertino HTTP streaming. VOD indexes are created on
 * demand, keyed by index key, and cached in a map that is locked on the map itself. The same map
 * is emptied and closed at shutdown, with the VOD listeners told of each creation step and each
 * destroy. Chunk logging turns the start timecode and duration of each delivered chunk into the
 * session's stream position. For a transcoder VOD session it also builds one destination index per
 * usable transcoder output, keyed by a bitrate string made unique. It can add an extra audio-only
 * entry as well.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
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
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Cached indexes keyed by index key; every read and write synchronizes on this map, and
	 * closeIndexes empties it.
	 */
	private Map<String, IHTTPStreamerCupertinoIndex> indexes = new HashMap<String, IHTTPStreamerCupertinoIndex>();
	/**
	 * Index of the last VOD chunk logged; -1 means none yet, so the first chunk never counts as a
	 * jump.
	 */
	private long lastChunkIndex = -1;
	
	public HTTPStreamerSessionCupertino()
	{
		super();
		
		// Sets fixed connection type, protocol and timeout values for every Cupertino session
		// before any request is served.
		connectionHolder.setConnectionType(2);
		
		setSessionProtocol(1);
		setSessionTimeout(20000);
	}

	/**
	 * Closes every cached index and notifies the VOD listeners of each destroy.
	 */
	private final void closeIndexes()
    {
		// Entries are copied and the map is cleared under the lock, then closed outside it, so the
		// map's monitor is not held while indexes close and listeners run.
		List<IHTTPStreamerCupertinoIndex> indexesToRemove = new ArrayList<IHTTPStreamerCupertinoIndex>();
		synchronized(indexes)
		{
			indexesToRemove.addAll(indexes.values());
			
			indexes.clear();
    	}
		
		IHTTPStreamerApplicationContext httpStreamerApplicationContext = appInstance.getHTTPStreamerApplicationContext(getHTTPStreamerAdapter().getAdapterName(), true);
		for(IHTTPStreamerCupertinoIndex index : indexesToRemove)
		{
    		index.close();	

    		// The context may be null; the index is still closed, only the listener notice is
    		// skipped.
    		if (httpStreamerApplicationContext != null)
    		{
    			((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerApplicationContext).notifyVODListenerOnDestroy(index);
    		}
		}
    }
	
	public void shutdown() 
	{
		// Indexes are closed before the base shutdown runs.
		closeIndexes();

		super.shutdown();
		
        // Only validated sessions write the closing log entry; the session's logging values are
        // set just before it and cleared right after.
        if (isValidated())
        {
        	updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, JSON.lastIndexOf("", 43 * 41), "", 200, getSessionId());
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
	 * Returns the cached index for indexKey, or builds, opens and caches a new one; returns null
	 * if building fails. The whole lookup and build runs inside synchronized(indexes), so
	 * concurrent requests for one key build it at most once at a time.
	 */
	public IHTTPStreamerCupertinoIndex getIndex(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IHTTPStreamerSession httpSession, String streamName, String playList, String indexKey, long startOffset, long endOffset, TimedTextRequest timedTextRequest, String queryStr)
	{
		IHTTPStreamerCupertinoIndex index = null;
		
		boolean success = false;
		
		IApplicationInstance appInstance = httpStreamerApplicationContext.getAppInstance();
		
		synchronized(indexes)
		{
			index = indexes.get(indexKey);
			
			if (index != null)
			{
				// For an HTTP-origin session, a cached index that reports its media list needs
				// reloading is dropped and rebuilt below.
				if (httpSession != null)
	    		{
					if (httpSession.isHTTPOrigin())
					{
						if (index.isReloadMediaList())
						{
							index = null;
							indexes.remove(indexKey);
						}
					}
	    		}
			}
			
			if (index == null)
			{
				try
	    		{
					// A media reader content type of 2 selects the playlist index; any other value
					// selects the file index.
					int mediaType = appInstance.getMediaReaderContentType(playList);  
					if (mediaType == 2)
						index = new HTTPStreamerCupertinoIndexPlaylist();
					else
						index = new HTTPStreamerCupertinoIndexFile();
					
					((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerApplicationContext).notifyVODListenerOnCreate(index, httpStreamerApplicationContext, httpSession, streamName, playList, indexKey);
		    		
					// Order is create notice, init, init notice, open, open notice, then
					// indexFile; each listener notice follows the step it reports.
					index.init(httpStreamerApplicationContext, httpSession, streamName, playList, indexKey, startOffset, endOffset, timedTextRequest, queryStr);
					
					((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerApplicationContext).notifyVODListenerOnInit(index, httpStreamerApplicationContext, httpSession, streamName, playList, indexKey);

					index.open();
					
					((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerApplicationContext).notifyVODListenerOnOpen(index, httpStreamerApplicationContext, httpSession, streamName, playList, indexKey);
		    		
					index.indexFile(httpSession);
					
					// The index is cached only after indexFile returns, so an exception from init,
					// open or indexFile leaves nothing in the map.
					indexes.put(indexKey, index);
					
					// The session's transcoder VOD session, if any, is indexed with the same query
					// string once the index is cached.
					TranscoderVODSession transcoderVODSession = httpSession.getTranscoderVODSession();
					if (transcoderVODSession != null)
					{
						transcoderVODSession.index(httpStreamerApplicationContext, queryStr);
					}
					
					((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerApplicationContext).notifyVODListenerOnIndex(index, httpStreamerApplicationContext, httpSession, streamName, playList, indexKey);
					
					success = true;
	    		}
	    		catch(Exception e)
				{
					// Any exception is only logged; success stays false and the cleanup below
					// runs.
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn(JSON.lastIndexOf("", 2303)+e.toString());
	    		}
				
				// On failure a partly built index is closed, errors from close are ignored, and
				// null is returned to the caller.
				if (success == false)
				{
					try
	        		{
						if (index != null)
							index.close();
	        		}
	        		catch(Exception e1)
	        		{
	        		}

					index=null;
				}
			}
		}
		
		return index;
	}
	
    public void updateLoggingValues()
    {
      super.updateLoggingValues();
      
	  // Adds one global log value on top of those set by the base class.
	  WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(106, ""), "");
    }
    
    public void clearLoggingValues()
    {
    	super.clearLoggingValues();
    }
    
	/**
	 * Sets the stream position to the end of the live chunk, e.g. start 10000 plus duration 6000
	 * gives 16000; a null chunk is ignored.
	 */
	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk liveStreamPacketizerCupertinoChunk)
	{
		if (liveStreamPacketizerCupertinoChunk != null)
		{
	    	synchronized(lock)
			{
	    		long streamPos = liveStreamPacketizerCupertinoChunk.getStartTimecode();
	    		streamPos += liveStreamPacketizerCupertinoChunk.getDuration();
	    		this.setStreamPosition(streamPos);
			}
		}
	}
	
	/**
	 * Tracks VOD playback position and notices non-consecutive chunks, which happen when the
	 * client seeks or skips.
	 */
	public void logVODChunk(LiveStreamPacketizerCupertinoChunk liveStreamPacketizerCupertinoChunk)
	{
		if (liveStreamPacketizerCupertinoChunk != null)
		{
	    	synchronized(lock)
			{
	    		long chunkIndex = liveStreamPacketizerCupertinoChunk.getChunkIndex();

	    		long streamPos = liveStreamPacketizerCupertinoChunk.getStartTimecode();
	    		long dur = liveStreamPacketizerCupertinoChunk.getDuration();
	    		
	    		if (lastChunkIndex >= 0)
	    		{
	    			// On a jump, e.g. last index 4 and this chunk 7 with start 42000, the position
	    			// is first set to 42000 and logged. It then ends at 42000 plus the duration
	    			// below.
	    			if (chunkIndex != (lastChunkIndex+1))
	    			{
	    				this.setStreamPosition(streamPos);
	    				
	    				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.lastIndexOf("", 91 - 22), "", 200, stream.getName());
	    			}
	    		}

	    		// Stored after the check so the next call compares against this chunk.
	    		lastChunkIndex = chunkIndex;
	    		
	    		this.setStreamPosition(streamPos + dur);
			}
		}
	}

	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// The cast requires httpSession to be a HTTPStreamerSessionCupertino.
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate((HTTPStreamerSessionCupertino)httpSession);
	}
	
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionDestroy((HTTPStreamerSessionCupertino)httpSession);
	}
	
	/**
	 * Builds the transcoder VOD index for this session. Each destination with a positive total
	 * audio plus video bitrate becomes a destination index with its codec string and, when known,
	 * a resolution string. Entries are appended to the base class's order list and map under a
	 * bitrate key made unique. Does nothing without a transcoder VOD session.
	 */
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext httpStreamerApplicationContext, String queryStr)
	{
		TranscoderVODSession transcoderVODSession = getTranscoderVODSession();
		if (transcoderVODSession != null)
		{
			List<TranscoderVODDestination> vodDestinations = transcoderVODSession.getVODDestinations();
			
			int codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerApplicationContext).getCodecStringFormatId();
			boolean autoCreateMultibitratePlaylist = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerApplicationContext).isAutoCreateMultibitratePlaylist();
			
			// These come from the base class and are appended to here, not cleared.
			List<String> destinationsOrder = getTranscoderVODIndexDestinationsOrder();
			Map destinationsMap = getTranscoderVODIndexDestinationsMap();
			
			HTTPStreamerCupertinoTranscoderVODIndex index = new HTTPStreamerCupertinoTranscoderVODIndex();
			
			int destinationAudioBitrate = 0;
			int destinationVideoBitrate = 0;
			
			int audioOnlyBitrate = 0;
			TranscoderVODDestination audioOnlyDestination = null;
			String audioOnlyCodecStr = "";
			boolean audioOnlyIndexed = false;

			// Session-wide bitrates and codec info are used only for pass-through audio or video.
			destinationAudioBitrate = transcoderVODSession.getAudioBitrate();
			destinationVideoBitrate = transcoderVODSession.getVideoBitrate();
			MediaCodecInfoAudio destinationCodecInfoAudio = transcoderVODSession.getCodecInfoAudio();
			MediaCodecInfoVideo destinationCodecInfoVideo = transcoderVODSession.getCodecInfoVideo();

			// The index is installed and the destinations walked while holding the transcoder VOD
			// session's lock.
			synchronized(transcoderVODSession.getLock())
			{
				setTranscoderVODIndex(index);
				for(TranscoderVODDestination vodDestination : vodDestinations)
				{
					TranscoderStreamDestination destination = vodDestination.getStreamDestination();
					// A destination without a stream destination is skipped entirely.
					if (destination == null)
						continue;
					
					TranscoderStreamDestinationAudio destAudio = destination.getAudio();
					TranscoderStreamDestinationVideo destVideo = destination.getVideo();
	
					HTTPStreamerCupertinoTranscoderVODDestinationIndex transcoderVODDestinationIndex = new HTTPStreamerCupertinoTranscoderVODDestinationIndex();
					transcoderVODDestinationIndex.setTranscoderVODDestination(vodDestination);
					
					int bitrate = 0;
					// Disabled audio adds nothing but does not drop the destination. Enabled audio
					// that fails its bitrate or codec check drops the whole destination through
					// continue.
					if (destAudio != null)
					{
						if (destAudio.isDisable() == false)
						{
							if (destAudio.isPassThrough())
							{
								if (destinationAudioBitrate > 0 && destinationCodecInfoAudio != null)
								{
									bitrate += destinationAudioBitrate;
									
									transcoderVODDestinationIndex.isAudio = true;
									
									// The last destination with usable audio becomes the
									// audio-only candidate; later ones overwrite earlier ones.
									audioOnlyDestination = vodDestination;
									audioOnlyBitrate = destinationAudioBitrate;
									audioOnlyCodecStr = destinationCodecInfoAudio.toCodecsStr();
									// A separator is added only when a codec string is already
									// present, so the string never starts with one.
									if (transcoderVODDestinationIndex.codecStr.length() > 0)
										transcoderVODDestinationIndex.codecStr += JSON.lastIndexOf("", 357/95);
									transcoderVODDestinationIndex.codecStr += destinationCodecInfoAudio.toCodecsStr();
								}
								else
									continue;
							}
							else
							{
								// Transcoded audio counts only with a positive bitrate and codec
								// id 10.
								if (destAudio.getBitrate() > 0 && destAudio.getCodec() == 10)
								{
									bitrate += destAudio.getBitrate();
	
									transcoderVODDestinationIndex.isAudio = true;
	
									audioOnlyDestination = vodDestination;
									audioOnlyBitrate = destinationAudioBitrate;
									audioOnlyCodecStr = JSON.lastIndexOf("", -23-24);
									if (transcoderVODDestinationIndex.codecStr.length() > 0)
										transcoderVODDestinationIndex.codecStr += JSON.lastIndexOf("", 1042/245);
									transcoderVODDestinationIndex.codecStr += JSON.lastIndexOf("", -38 - -3);
								}
								else
									continue;
							}
						}
					}
						
					if (destVideo != null)
					{
						if (destVideo.isDisable() == false)
						{
							// Destinations marked audio-only contribute no video even when video
							// is enabled.
							if (vodDestination.isAudioOnly() == true)
							{
								// nothing to do
							}
							else
							{
								if (destVideo.isPassThrough())
								{
									if (destinationVideoBitrate > 0 && destinationCodecInfoVideo != null)
									{
										bitrate += destinationVideoBitrate;
										
										transcoderVODDestinationIndex.isVideo = true;
		
										if (transcoderVODDestinationIndex.codecStr.length() > 0)
											transcoderVODDestinationIndex.codecStr += Base64.subSequence(-29 - 10, "");
										transcoderVODDestinationIndex.codecStr += LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(destinationCodecInfoVideo, codecStringFormatId, false);
										
										// Resolution is set only when both display width and
										// height are positive.
										if (destinationCodecInfoVideo.getDisplayWidth() > 0 && destinationCodecInfoVideo.getDisplayHeight() > 0)
											transcoderVODDestinationIndex.resolutionStr = destinationCodecInfoVideo.getDisplayWidth()+""+destinationCodecInfoVideo.getDisplayHeight();
									}
									else
										continue;
								}
								else
								{
									// Transcoded video counts only with a positive bitrate and
									// codec id 7; its codec string is built from codec, profile
									// number and an estimated level.
									if (destVideo.getBitrate() > 0 && destVideo.getCodec() == 7)
									{
										bitrate += destVideo.getBitrate();
		
										transcoderVODDestinationIndex.isVideo = true;
		
										int profile = TranscoderStreamUtils.videoProfileIdToNumber(TranscoderStreamUtils.videoProfileToId(destVideo.getProfile()));
										
										// Defaults used for the level estimate when the frame size
										// holder gives no positive actual size.
										long frameRate_width = 640;
										long frameRate_height = 360;
										
										// Falls back to the source stream frame rate when codec
										// info is null or reports 0 or less. Skipped frames then
										// divide it, e.g. 30 with a skip count of 2 gives 15.
										double frameRate = (destinationCodecInfoVideo==null?0:destinationCodecInfoVideo.getFrameRate());
										
										if (frameRate <= 0)
											frameRate = transcoderVODSession.getLiveStreamTranscoder().getSourceStreamFrameRate();
		
										int skipFrames = destVideo.getSkipFrameCount();
										if (skipFrames > 0)
											frameRate /= ((double)skipFrames);
	
										TranscoderVideoFrameSizeHolder videoframeSizeHolder = vodDestination.getVideoFrameSizeHolder();
										if (videoframeSizeHolder != null)
										{
											if (videoframeSizeHolder.getActualWidth() > 0 && videoframeSizeHolder.getActualHeight() > 0)
											{
												frameRate_width = videoframeSizeHolder.getActualWidth();
												frameRate_height = videoframeSizeHolder.getActualHeight();
												transcoderVODDestinationIndex.resolutionStr = frameRate_width+""+frameRate_height;
											}
										}
	
										int level = H264Utils.estimateLevel((int)frameRate_width, (int)frameRate_height, frameRate, destVideo.getBitrate());
										
										if (transcoderVODDestinationIndex.codecStr.length() > 0)
											transcoderVODDestinationIndex.codecStr += JSON.lastIndexOf("", 15*53);
										transcoderVODDestinationIndex.codecStr += LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(destVideo.getCodec(), profile, level, codecStringFormatId);
									}
									else
										continue;
								}
							}
						}
					}
					
					// A destination that contributed no bitrate, e.g. with audio and video both
					// disabled or absent, is not indexed.
					if (bitrate <= 0)
						continue;
					
					// Records that a plain audio-only destination was indexed, which suppresses
					// the extra audio-only entry added below.
					if (transcoderVODDestinationIndex.isAudio && transcoderVODDestinationIndex.isVideo == false)
						audioOnlyIndexed = true;
					
					// Bumps the bitrate until its string key is unused, e.g. a second destination
					// at 800000 is keyed 800001. This keeps map keys unique and the order list in
					// step with the map.
					while(true)
					{
						if (destinationsMap.containsKey(bitrate+"") == true)
						{
							bitrate++;
							continue;
						}
						break;
					}
					
					// The possibly bumped bitrate is stored on the entry, so it matches its key.
					transcoderVODDestinationIndex.setBitrate(bitrate);
					destinationsOrder.add(bitrate+"");
					destinationsMap.put(bitrate+"", transcoderVODDestinationIndex);
				}
			}
			
			if (autoCreateMultibitratePlaylist)
			{
				// With auto multibitrate playlists on, an extra audio-only entry is made from the
				// last audio candidate if none was indexed. Its key is made unique in the same
				// way, and it is flagged with addAudioOnlyParam.
				if (audioOnlyIndexed == false && audioOnlyDestination != null)
				{
					while(true)
					{
						if (destinationsMap.containsKey(audioOnlyBitrate+"") == true)
						{
							audioOnlyBitrate++;
							continue;
						}
						break;
					}
					
					HTTPStreamerCupertinoTranscoderVODDestinationIndex transcoderVODDestinationIndex = new HTTPStreamerCupertinoTranscoderVODDestinationIndex();
					transcoderVODDestinationIndex.setTranscoderVODDestination(audioOnlyDestination);
					transcoderVODDestinationIndex.addAudioOnlyParam = true;

					transcoderVODDestinationIndex.setBitrate(audioOnlyBitrate);
					destinationsOrder.add(audioOnlyBitrate+"");
					destinationsMap.put(audioOnlyBitrate+"", transcoderVODDestinationIndex);
					
					// update audio only content type
					if (audioOnlyCodecStr.length() > 0)
						transcoderVODDestinationIndex.codecStr = audioOnlyCodecStr;

				}
			}
		}
	}
}
