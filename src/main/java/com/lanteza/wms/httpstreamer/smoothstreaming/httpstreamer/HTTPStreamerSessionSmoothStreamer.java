/*
 * Serves one Smooth Streaming HTTP session: it caches the media indexes it builds, and it maps a
 * transcoder VOD session's destinations onto bitrate-keyed index entries. getIndex builds an index
 * on first request under a key, either a playlist or a file index chosen by the media content
 * type, and caches it only if init, open and indexing all succeed. shutdown empties and closes
 * that cache before the base class shuts down. indexTranscoderVOD runs under the VOD session lock.
 * It chooses at most one audio destination by priority, adds each video destination whose frame
 * size is known, and makes every bitrate key unique by counting upward.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerTranscoderVODIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Cache of built indexes by index key. All access synchronizes on the map itself.
	 */
	private Map<String, IHTTPStreamerSmoothStreamerIndex> indexes = new HashMap<String, IHTTPStreamerSmoothStreamerIndex>();
	
	private SmoothStreamingLivePlaylist livePlaylist = null;
	
	public HTTPStreamerSessionSmoothStreamer()
	{
		super();
		super.connectionHolder.setConnectionType(3);
		setSessionProtocol(0);
		setSessionTimeout(50000);
	}
	
	
	
	private final void closeIndexes()
	{
		// Values are copied and the map cleared under the lock, but close runs outside it. Slow
		// closes then do not block getIndex, and new callers see an empty cache.
		List<IHTTPStreamerSmoothStreamerIndex> closeList = new ArrayList<IHTTPStreamerSmoothStreamerIndex>();
		synchronized(indexes)
		{
			closeList.addAll(indexes.values());
			indexes.clear();
		}
		
		for(IHTTPStreamerSmoothStreamerIndex item : closeList)
			item.close();
	}
	
	@Override
	public void shutdown()
	{
		// Indexes are closed before the base shutdown. The completion log entry is written only
		// for a validated session, between setting and clearing the log values.
		closeIndexes();
		super.shutdown();

		if(isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.subSequence(469 / 96, ""), "", 200, getSessionId());
			clearLoggingValues();
		}

	}
	
	public boolean containsIndex(String indexKey)
	{
		boolean hasIndex = false;
		synchronized (indexes)
		{
			hasIndex = indexes.containsKey(indexKey);
		}
		return hasIndex;
	}
	
	/**
	 * Returns the cached index for indexKey, or builds one. Everything runs inside the map lock,
	 * so two requests for the same key cannot build it twice. Returns null when building fails.
	 */
	public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appContext, String mediaName, String indexKey, long startTimecode, long chunkId, String streamName)
	{
		IHTTPStreamerSmoothStreamerIndex index = null;
		IApplicationInstance appInstance = appContext.getAppInstance();
		boolean isIndexLoaded = false;
		synchronized (indexes)
		{
			index = indexes.get(indexKey);
			// A cached index is discarded only for an origin session whose index asks for its
			// media list to be reloaded. The lookup then falls through to a rebuild.
			if (index != null && httpSession != null && httpSession.isHTTPOrigin() && index.isReloadMediaList())
			{
				index = null;
				indexes.remove(indexKey);
			}

			if (index == null)
			{
				try
				{
					// content type 2 is a playlist
					if (appInstance.getMediaReaderContentType(mediaName) == 2)
					{	
						index = new HTTPStreamerSmoothStreamerIndexPlaylist();
					}
					else
					{
						index = new HTTPStreamerSmoothStreamerIndexFile();
					}

					// The order is init, open, then indexFile. Each step uses state set by the one
					// before.
					index.init(httpSession, appContext, mediaName, indexKey, startTimecode, chunkId, streamName);

					index.open();
					index.indexFile();
									
					// Index transcoder source files if transcoder is active
					TranscoderVODSession transcoderSession = httpSession.getTranscoderVODSession();
					if(transcoderSession != null)
						transcoderSession.index(appContext, streamName);
					
					// The index is cached only after indexing and transcoder indexing both
					// succeed, so a partly built index is never stored.
					indexes.put(indexKey, index);	
					
					isIndexLoaded = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(Base64.subSequence(100 + 47, "") + e.toString());
					e.printStackTrace();
				}
				
				
				// On failure the partly built index is closed and any error from close is ignored.
				// The caller gets null instead of a broken index.
				if (!isIndexLoaded)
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
	
	
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 1042 / 211), "");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}



	public SmoothStreamingLivePlaylist getLivePlaylist()
	{
		return livePlaylist;
	}



	public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist)
	{
		this.livePlaylist = livePlaylist;
	}




	public void logLiveFragment(SmoothStreamerFragmentId smoothStreamerFragmentId, PacketFragmentList content)
	{
	}



	public void logVODFragment(SmoothStreamerFragmentId smoothStreamerFragmentId, PacketFragmentList content)
	{
	}
	
	/**
	 * The cast throws ClassCastException if the notified session is not a
	 * HTTPStreamerSessionSmoothStreamer.
	 */
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate((HTTPStreamerSessionSmoothStreamer)httpSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionDestroy((HTTPStreamerSessionSmoothStreamer)httpSession);
	}

	
	/**
	 * Returns at once when no transcoder VOD session exists. Otherwise it installs a new VOD index
	 * and adds entries to the session's shared destination order list and map.
	 */
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appContext, String indexFileName)
	{
		TranscoderVODSession vodSession = this.getTranscoderVODSession();
		if (vodSession == null)
			return;

		List<TranscoderVODDestination> vodDestinations = vodSession.getVODDestinations();
		
		List<String> vodDestinationsOrder = this.getTranscoderVODIndexDestinationsOrder();
		Map<String, HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex> vodDestinationsMap = (Map)this.getTranscoderVODIndexDestinationsMap();
		HTTPStreamerSmoothStreamerTranscoderVODIndex vodIndex = new HTTPStreamerSmoothStreamerTranscoderVODIndex();

		
		// The source audio and video bitrates and codec info are read before the lock. They feed
		// pass-through destinations, which carry no bitrate of their own.
		int passAudioBitrateSave = vodSession.getAudioBitrate();
		int passVideoBitrateSave = vodSession.getVideoBitrate();
		MediaCodecInfoAudio ainfoSave = vodSession.getCodecInfoAudio();
		MediaCodecInfoVideo vinfoSave = vodSession.getCodecInfoVideo();
		
		synchronized(vodSession.getLock())
		{
			this.setTranscoderVODIndex(vodIndex);

			// Three audio candidates are kept, each holding the first matching destination in list
			// order.
			TranscoderVODDestination passAudioTvd = null;
			int passAudioTvdBitrate = 0;
			
			TranscoderVODDestination passAudioOnlyTvd = null;
			int passAudioOnlyTvdBitrate = 0;
			
			TranscoderVODDestination transcodeAudioTvd = null;
			int transcodeAudioTvdBitrate = 0;

			// find audio 
			for (TranscoderVODDestination tvd : vodDestinations)
			{
				TranscoderStreamDestination dest = tvd.getStreamDestination();
				if (dest == null)
					continue;

				TranscoderStreamDestinationAudio tcsda = dest.getAudio();
				if (tcsda == null || tcsda.isDisable())
					continue;
				// Pass-through audio is used only when the source bitrate is positive and audio
				// codec info exists. Its bitrate is the source bitrate.
				if (tcsda.isPassThrough())
				{
					// pick one based on audio only specification and first one found
					if (passAudioBitrateSave > 0 && ainfoSave != null)
					{
						// Pass-through and transcoded audio compete for the same audio-only slot.
						// The first audio-only destination found of either kind takes it.
						if (tvd.isAudioOnly() && passAudioOnlyTvd == null)
						{
							passAudioOnlyTvd = tvd;
							passAudioOnlyTvdBitrate = passAudioBitrateSave;
						}
						else if(passAudioTvd == null)
						{
							passAudioTvd = tvd;
							passAudioTvdBitrate = passAudioBitrateSave;
						}
					}
				}
				else
				{
					// codec 10 is AAC
					if(tcsda.getBitrate() > 0 && tcsda.getCodec() == 10)
					{
						if (tvd.isAudioOnly() && passAudioOnlyTvd == null)
						{
							passAudioOnlyTvd = tvd;
							passAudioOnlyTvdBitrate = tcsda.getBitrate();
						}
						else if(transcodeAudioTvd == null)
						{
							transcodeAudioTvd = tvd;
							transcodeAudioTvdBitrate = tcsda.getBitrate();
						}
					}
				}
			}

			
			
			// priority to audio only
			
			int audioBitrate = 0;
			TranscoderVODDestination audioTvd = null;
			
			// Priority order is audio-only first, then pass-through, then transcoded. If none was
			// found, no audio entry is added.
			if(passAudioOnlyTvd != null)
			{
				audioBitrate = passAudioOnlyTvdBitrate;
				audioTvd = passAudioOnlyTvd;
			}
			else if(passAudioTvd != null)
			{
				audioBitrate = passAudioTvdBitrate;
				audioTvd = passAudioTvd;
			}
			else if(transcodeAudioTvd != null)
			{
				audioBitrate = transcodeAudioTvdBitrate;
				audioTvd = transcodeAudioTvd;
			}
			else
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(JSON.lastIndexOf("", 75 + 66)+this.getStreamName()+JSON.lastIndexOf("", 548 / 150));
			}
					

			if(audioBitrate > 0)
			{
				// The search bumps the bitrate until its string key is free. For example, if
				// "128000" is taken, the entry is stored as "128001". vodIndex.audioBitrate gets
				// the bumped value.
				while(true)
				{
					String ibkey = audioBitrate+"";
					if(!vodDestinationsMap.containsKey(ibkey))
					{
						vodIndex.audioBitrate = audioBitrate;
						HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex tvodsi = new HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex();
						tvodsi.setTranscoderVODDestination(audioTvd);
						tvodsi.setBitrate(audioBitrate);
						tvodsi.isAudio = true;
						vodDestinationsOrder.add(ibkey);
						vodDestinationsMap.put(ibkey, tvodsi);
						break;
					}
					audioBitrate++;
				}
			}
			
			
			// video
			for (TranscoderVODDestination tvd : vodDestinations)
			{
				TranscoderStreamDestination dest = tvd.getStreamDestination();
				if(dest == null)
					continue;
				
				TranscoderStreamDestinationVideo tcsdv = dest.getVideo();
				if(tcsdv == null || tcsdv.isDisable() || tvd.isAudioOnly()) 
					continue;
				
				// Frame size stays zero unless it is known. A destination with width or height
				// zero is skipped at the check below.
				int videoWidth = 0;
				int videoHeight = 0;
				int videoBitRate = 0;
				boolean isVideoTranscode = false;

				
				if(tcsdv != null && !tcsdv.isDisable() && !tvd.isAudioOnly())
				{
					//passThrough bitrate
					if(tcsdv.isPassThrough())
					{
						// Pass-through video uses the saved source bitrate and display size. If
						// the source bitrate or codec info is missing, the destination gets no
						// size and is not added.
						if(passVideoBitrateSave > 0 && vinfoSave != null)
						{
							videoBitRate += passVideoBitrateSave;
							
							if(vinfoSave.getDisplayWidth() > 0 && vinfoSave.getDisplayHeight() > 0)
							{
								videoWidth = vinfoSave.getDisplayWidth();
								videoHeight = vinfoSave.getDisplayHeight();
							}

						}
					}
					//transcode bitrate and update (codec 7 is H.264)
					else if(tcsdv.getBitrate() > 0 && tcsdv.getCodec() == 7)
					{
						videoBitRate += tcsdv.getBitrate();
						isVideoTranscode = true;

						// Transcoded video takes its size from the frame size holder. Without a
						// positive actual width and height, the destination is dropped.
						TranscoderVideoFrameSizeHolder fsholder = tvd.getVideoFrameSizeHolder();
						if(fsholder != null)
						{
							if(fsholder.getActualWidth() > 0 && fsholder.getActualHeight() > 0)
							{
								videoWidth = (int)fsholder.getActualWidth();
								videoHeight = (int)fsholder.getActualHeight();
							}
						}
					}
				}
				
				if(videoWidth > 0 && videoHeight > 0)
				{
					// The video and audio entries share one key space. A video at 128000 next to
					// audio already at 128000 is therefore stored as "128001". Two videos of equal
					// bitrate become 1000000 and 1000001.
					while(true)
					{
						String ibkey = videoBitRate+"";
						if(!vodDestinationsMap.containsKey(ibkey))
						{
							HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex tvodsi = new HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex();
							tvodsi.setTranscoderVODDestination(tvd);
							tvodsi.setBitrate(videoBitRate);
							tvodsi.isVideo = true;
							tvodsi.isVideoTranscode = isVideoTranscode;
							tvodsi.width = videoWidth;
							tvodsi.height = videoHeight;
							
							//create codecdata
							if(isVideoTranscode)
							{
								// The codec private data is Annex B text. Each parameter set is
								// preceded by a 00 00 00 01 start code: the SPS, then only the
								// first PPS, all hex-encoded. For a 10-byte SPS and a 4-byte PPS,
								// b is 4+10+4+4 = 22 bytes.
								byte[] avccBytes = vodSession.getVideoTranscoderAVCCBytes(tvd);
								if(avccBytes != null)
								{
									H264CodecConfigParts cparts  = H264Utils.breakApartAVCC(avccBytes, 0, avccBytes.length);
									if(cparts != null && cparts.sps != null && cparts.ppss != null)
									{
										byte[] sps = cparts.sps;
										byte[] pps = cparts.ppss.get(0);
										
										int n = 0;
										byte[] b = new byte[4+sps.length+4+pps.length];
										// New byte arrays are zero-filled, so setting only the
										// fourth byte yields the start code 00 00 00 01.
										b[n+3] = 0x01;
										n+=4;
										System.arraycopy(sps, 0, b, n, sps.length);
										n+=sps.length;
										b[n+3] = 0x01;
										n+=4;
										System.arraycopy(pps, 0, b, n, pps.length);
										n+=pps.length;

										tvodsi.codecPrivateData = BufferUtils.encodeHexString(b);
									}
								}
							}
							
							
							vodDestinationsOrder.add(ibkey);
							vodDestinationsMap.put(ibkey, tvodsi);
							
							// track the largest frame size for media info
							if((videoWidth*videoHeight) > (vodIndex.maxWidth*vodIndex.maxHeight))
							{
								vodIndex.maxWidth = videoWidth;
								vodIndex.maxHeight = videoHeight;
							}
							break;
						}
						videoBitRate++;
					}
				}
			}	
		}
	}
	
	

}
