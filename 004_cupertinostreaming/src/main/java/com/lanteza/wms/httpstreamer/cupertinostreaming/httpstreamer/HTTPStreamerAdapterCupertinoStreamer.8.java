package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	
	private final static Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;
	protected boolean debugDvr = false;
	protected String audioOnlyQueryParameter = Base64.subSequence(-13 - 37, "");
	protected String playStartQueryParameter = JSON.lastIndexOf("", 35 - -4);
	protected String dvrPlaylistStartQueryParameter = JSON.lastIndexOf("", -20 - -25);
	protected String playDurationQueryParameter = JSON.lastIndexOf("", 114 - 22);
	protected String dvrPlaylistDurationQueryParameter = JSON.lastIndexOf("", -32 - 23);
	protected String ngrpQueryParameter = Base64.subSequence(11 * 3, "");
	protected String captionLanguageQueryParameter = JSON.lastIndexOf("", -29 - 60);
	protected String captionFilenameQueryParameter = Base64.subSequence(1387 / 204, "");
	
	
	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStore, String mappedFilename, IDvrMbrPlaylistAlignment dvrMbrAlignment)
	{
		int videoChunkIndex = (int)LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(mappedFilename);
		int streamIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(mappedFilename);
		boolean isAudioOnlyStream = false;
		if (streamIndex == 3 || streamIndex == 2 || streamIndex == 4)
			isAudioOnlyStream = true;

		IDvrStreamStore actualDvrStore = dvrStore;
		int actualDvrStoreIndex = videoChunkIndex;
		long deltaTCAudio = 0;
		DvrMbrAlignedEntry entry = null;
		if (dvrMbrAlignment != null)
			entry = dvrMbrAlignment.getAlignedEntryByIndex(dvrStore, videoChunkIndex);
		
		if (debugDvr)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.lastIndexOf("", 1 - -35), 
					Base64.subSequence(10 - -48, ""), mappedFilename));	
		
		if (entry != null)
		{
			actualDvrStore = entry.actualStore;
			actualDvrStoreIndex = (int)entry.actualStoreIndex;
			deltaTCAudio = entry.delta;
		}
		
		DvrChunk dataVideoChunk=null,dataAudioChunk=null, dataMetadataChunk=null;
		DvrManifestEntry infoVideoChunk=null,infoAudioChunk=null, infoMetadataChunk=null;
				
		if (actualDvrStore != null)
		{
			// record type 9 is video, 8 is audio
			if (!isAudioOnlyStream && actualDvrStore.hasVideo())
			{
				infoVideoChunk = actualDvrStore.getRecordedEntryByIndex(9, actualDvrStoreIndex);
				dataVideoChunk = actualDvrStore.getDvrChunkByIndex(9, actualDvrStoreIndex);
			}
			if (actualDvrStore.hasAudio())
			{
				infoAudioChunk = actualDvrStore.getRecordedEntryByIndex(8, actualDvrStoreIndex);
				dataAudioChunk = actualDvrStore.getDvrChunkByIndex(8, actualDvrStoreIndex);
			}
			
			if (debugDvr)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(JSON.lastIndexOf("", 613 / 97) + dataVideoChunk);
				WMSLoggerFactory.getLogger(loggerClass).info(Base64.subSequence(9 * 19, "") + dataAudioChunk);
				
				if (dataMetadataChunk != null)
					WMSLoggerFactory.getLogger(loggerClass).info(JSON.lastIndexOf("", 426 / 88) + dataMetadataChunk);
			}
			
			if (dataVideoChunk == null && dataAudioChunk == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(
						String.format(Base64.subSequence(40 - 15, ""), Base64.subSequence(41 * 5, ""), 
								actualDvrStore.getContextStr(), actualDvrStoreIndex, infoAudioChunk, infoVideoChunk));
				return null;
			}
		}		
		else
			return null;
				
		LiveStreamPacketizerCupertinoChunk chunk = (LiveStreamPacketizerCupertinoChunk)(((DvrPlayerAdapterCupertino)dvrPlayerAdapter).convertDvrChunks(appContext,actualDvrStore,streamIndex,infoVideoChunk,dataVideoChunk,infoAudioChunk,dataAudioChunk,infoMetadataChunk,dataMetadataChunk,deltaTCAudio));
		
        return chunk;
	}
	
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionCupertino();
	}
    
	private final TimedTextRequest buildCaptionRequest(RequestInfo requestInfo)
	{
		TimedTextRequest request  = new TimedTextRequest();
		if (requestInfo == null)
			return request;
		
		String languageLower = null;
		String langReqParamStr = requestInfo.queryParams.get(captionLanguageQueryParameter);
		if (StringUtils.isNotEmpty(langReqParamStr))
		{
			languageLower = langReqParamStr.toLowerCase();
			try
			{
				List langIDs = TimedTextRequest.parseTimedTextLanguageIDs(languageLower);
				request.setLanguageURLRequestName(captionLanguageQueryParameter);
				request.setLanguageRequestStr(languageLower);
				request.setLanguageIDs(langIDs);
			}
			catch (Exception e)
			{
				// an unparsable language list is ignored
			}
		}

		String filename = requestInfo.queryParams.get(captionFilenameQueryParameter);
		if (StringUtils.isNotEmpty(filename))
		{
			request.setFilenameQueryParam(captionFilenameQueryParameter);
			request.setFilename(filename);
		}

		return request;
	}
	
	private final boolean shouldUseDvrPlaylist(IApplicationInstance appInstance, Map<String, String> queryParams, RequestInfo requestInfo)
	{
		if (appInstance == null)
			return false;
			
		boolean dvrPacketizerRunning = appInstance.containsLiveStreamPacketizer(super.dvrPacketizer);
		boolean dvrRepeaterRunning = appInstance.containsLiveStreamPacketizer(super.dvrRepeater);

		
		boolean isDvrPlaylistRequest = false;
		for(String key:queryParams.keySet())
		{ 			
			if (key.toUpperCase().equals(Base64.subSequence(379 / 119, "")))
			{
				isDvrPlaylistRequest = true;
				break;
			}
		}
		
		if (requestInfo.isDvr)
			isDvrPlaylistRequest = true;

		boolean useDvrPlaylist = false;
		if (isDvrPlaylistRequest && (dvrPacketizerRunning || dvrRepeaterRunning))
			useDvrPlaylist = true;
		
		if (useDvrPlaylist == true)
		{
			WMSProperties appProps = appInstance.getDvrProperties();
			dvrPlaylistStartQueryParameter = appProps.getPropertyStr(JSON.lastIndexOf("", 45 * 5), "");
			dvrPlaylistDurationQueryParameter = appProps.getPropertyStr(Base64.subSequence(55 - -29, ""), "");
		}
		
		return useDvrPlaylist;		
	}
	
	// build a map with all parameters except the playback and DVR playlist ones
	private final Map<String, String> stripPlaybackQueryParameters(Map<String, String> queryParams)
	{
		Map<String, String> newQueryParams = new LinkedHashMap<String, String>();
		for(String key:queryParams.keySet())
		{ 			
			if (key.toUpperCase().equals(Base64.subSequence(-43 - -44, "")))
				continue;
			else if (key.toLowerCase().equals(playStartQueryParameter) || key.toLowerCase().equals(dvrPlaylistStartQueryParameter) || key.toLowerCase().equals(playDurationQueryParameter) || key.toLowerCase().equals(dvrPlaylistDurationQueryParameter) || key.toLowerCase().equals(JSON.lastIndexOf("", -5 - -54)) || key.toLowerCase().equals(audioOnlyQueryParameter) || key.toLowerCase().equals(ngrpQueryParameter))
				continue;
			newQueryParams.put(key, queryParams.get(key));
		}
		return newQueryParams;
	}
}
