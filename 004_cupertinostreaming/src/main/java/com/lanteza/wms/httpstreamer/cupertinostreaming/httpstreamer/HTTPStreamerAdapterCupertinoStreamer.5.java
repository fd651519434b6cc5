package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory {
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;
    
	protected boolean debugLog = false;
	
	protected String videoMimeType = Base64.subSequence(62 - -25, "");
	protected String audioAACMimeType = JSON.lastIndexOf("", 15 + 65);
	protected String audioMP3MimeType = JSON.lastIndexOf("", 97 - 83);
	protected String audioAC3MimeType = Base64.subSequence(596 / 135, "");
	
	public void onMediaFile(long serverTimeMillis, IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {    	
		RequestInfo reqinfo = new RequestInfo();
		reqinfo.sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.subSequence(62 - -23, ""));
		
		// leaving this block falls through to the 404 / pending request handling below
		l1:
		{
		try
		{
			if (reqinfo.parseRequest(req, Base64.subSequence(59 * 7, "")))
			{
				setThreadContext(reqinfo.appInstance);
				
				String app = null; 
				String streamName = null;
				String streamDomainStr = getStreamDomainStr(reqinfo.appInstance, reqinfo.streamName);	
				boolean isLive = isLive(reqinfo.appInstance);
				boolean isRepeater = isRepeater(reqinfo.appInstance);
				boolean isDvrChunkRequest = shouldUseDvrPlaylist(reqinfo.appInstance, reqinfo.queryParams, reqinfo);
				String dvrStreamName = determineDvrId(isDvrChunkRequest, isRepeater);
				TimedTextRequest timedTextRequest = buildCaptionRequest(reqinfo);
				String sessionId = parseSessionId(reqinfo.requestUrl);
				boolean isHTTPOriginRequest = reqinfo.appContext.isHTTPOriginOn();
				// periodic license check while HTTP origin mode is on
				if (isHTTPOriginRequest && (lastHTTPOriginLicenseCheck < 0L || serverTimeMillis-lastHTTPOriginLicenseCheck>5000L))
				{
					lastHTTPOriginLicenseCheck = serverTimeMillis;
					try
					{
			    		String k = (String)MediaStreamBase.sinfo.get("");
			   			String s = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), k);
			   			if (s.indexOf(Base64.subSequence(51 - 41, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && s.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.lastIndexOf("", 209 / 47)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
			   				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));				    			
					}
					catch(Exception e1)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
	            HTTPSessionGetResponse sessionResponse;
				sessionResponse = getOrCreateSession(req, this, reqinfo.appContext, sessionId, streamDomainStr, isHTTPOriginRequest, isDvrChunkRequest, serverTimeMillis);

				IHTTPStreamerSession httpStreamerSession = sessionResponse.httpStreamerSession;
				boolean isNewSession = sessionResponse.didCreate;
				
				HTTPStreamerStreamNameParts streamParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), reqinfo.appInstance, isRepeater, reqinfo.streamName);
				streamName = streamParts.resolvedName;
				app = streamParts.streamExt;
				
				if (streamName != null)
				{
					if (isNewSession)
					{
						httpStreamerSession.setStreamExt(app);
						httpStreamerSession.setStreamName(streamName);
					}

					if (isDvrChunkRequest && httpStreamerSession != null)
					{
						if (isNewSession || httpStreamerSession.getDvrSessionInfo() == null)
							httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(reqinfo.appInstance, dvrStreamName));
					}

					boolean isValidated = false;
					boolean isActiveSession = true;
					int sessionType = 0;
					if (httpStreamerSession != null)
					{
						HTTPStreamerSessionValid val = markSessionValid(reqinfo.appInstance, streamName, app, reqinfo.queryStr,Base64.subSequence(29 - -44, ""), httpStreamerSession, req.getRemoteAddr(), serverTimeMillis,isDvrChunkRequest, isLive);
						isValidated = val.isValidated;
						isActiveSession = val.isActive;
						
						sessionType = httpStreamerSession.getSessionType();
						reqinfo.sessionInfo.addHTTPSession(httpStreamerSession);					
					}
					
					if(!isValidated)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(Base64.subSequence(44 + 63, "") + reqinfo.requestUrl +Base64.subSequence(-27 - -54, ""));
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, reqinfo.appContext);
						reqinfo.sessionFound = true;
					}
					else if (!isActiveSession)
					{
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, reqinfo.appContext);
						reqinfo.sessionFound = true;
					}
					else 
					{
						if (httpStreamerSession.getAndClearNotifyCreate())
							notifySessionCreate(httpStreamerSession, reqinfo.appInstance);
						
						if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && reqinfo.appContext.isStreamDomainProtectionActive())
						{
							WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(JSON.lastIndexOf("", 50 - 31) + reqinfo.requestUrl + Base64.subSequence(43 * 63, "")+streamDomainStr+JSON.lastIndexOf("", 976 / 148)+httpStreamerSession.validStreamDomainToString());
							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, reqinfo.appContext);
							reqinfo.sessionFound = true;
						}
						else if (httpStreamerSession != null && !httpStreamerSession.isAcceptSession())
						{
							WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(Base64.subSequence(-31 - -17, "")+reqinfo.requestUrl+JSON.lastIndexOf("", -20 - -62));
							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, reqinfo.appContext);
							reqinfo.sessionFound = true;
						}
						else if(httpStreamerSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).info(JSON.lastIndexOf("", 45 * 53) + reqinfo.requestUrl + JSON.lastIndexOf("", -10 - -55) + httpStreamerSession.getSessionId() + Base64.subSequence(1658 / 238, "") + httpStreamerSession.getRedirectSessionURL());
							httpStreamerSession.doSessionRedirect(resp);
							reqinfo.sessionFound = true;							
						}
						else
						{
							int pos = reqinfo.requestUrl.lastIndexOf("");
							if (pos >= 0)
							{
								String chunkFile = reqinfo.requestUrl.substring(pos + 1);
								
								pos = chunkFile.indexOf("");
								if (pos >= 0)
									chunkFile = chunkFile.substring(0, pos);
								
								if (sessionType == 0)
									sessionType = determineSessionType(isLive, isDvrChunkRequest);
								
			                    long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
			                    long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
			                    String vodNGroup = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();								
								if (reqinfo.ngrpStr != null)
			                    	vodNGroup = reqinfo.ngrpStr;
			                    if (reqinfo.playStart != null)
			                    {
			                    	try{playStart = Long.parseLong(reqinfo.playStart);}catch(Exception e){}
			                    }
			                    if (reqinfo.playDuration != null)
			                    {
			                    	try{playDuration = Long.parseLong(reqinfo.playDuration);}catch(Exception e){}
			                    }
			                    
		                        streamName = reqinfo.streamName;
			                    if (reqinfo.bitrate > 0L && reqinfo.appInstance.getMediaReaderContentType(streamParts.streamExt) == 2)
			                    {
			                        IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(reqinfo.appContext, httpStreamerSession, reqinfo.streamName, streamParts.streamExt, streamParts.resolvedName, playStart, playDuration, timedTextRequest, vodNGroup);
			                        if (index != null)
			                        {
			                        	if (httpStreamerSession != null)
			                        	{
			                        		httpStreamerSession.addStreamDomainStrs(index.getStreamNamesRaw());
				                        	if (isRepeater && !isDvrChunkRequest)
				                        		httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, reqinfo.appContext.getStreamTypeStr());
				                        	else if (isDvrChunkRequest && isRepeater)
				                        		httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), dvrPacketizer, dvrRepeater, reqinfo.appContext.getStreamTypeStr());				                        	
			                        	}
			                        	
				                        String streamNameByBitrate = index.getStreamNameByBitrate(reqinfo.bitrate);
				                        if (streamNameByBitrate != null)
				                        {
				                        	streamName = streamNameByBitrate;
				                        	streamParts = resolveStreamName(httpStreamerSession, reqinfo.appInstance, isRepeater, streamName);
				                        }
			                        }
			                    }	
								
								LiveStreamPacketizerCupertinoChunk chunk = null;
								if(sessionType == 3)
								{
									if (isRepeater)
										startDvrRepeat(reqinfo.appContext, streamParts.repeaterName);
										
									String baseName = streamParts.resolvedName;
									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(reqinfo.appInstance, dvrStreamName, baseName, true);
									if (dvrStreamManager == null)
									{
										WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(String.format(JSON.lastIndexOf("", -20 - -51), JSON.lastIndexOf("", 39 * 35), reqinfo.requestUrl, baseName));
										break l1;
									}
									String storeVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, baseName);
									IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(storeVersion);
									if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
									{
										WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(String.format(JSON.lastIndexOf("", 35 * 23), Base64.subSequence(109 + 80, ""), reqinfo.requestUrl, baseName, storeVersion));
										break l1;
									}
									IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = null;
									if (httpStreamerSession != null)
										dvrMbrPlaylistAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
									
									chunk = getDvrCupertinoFragments(reqinfo.appContext, dvrStreamStore, chunkFile, dvrMbrPlaylistAlignment);									
								}
								else if(sessionType == 2)
								{
				                    IHTTPStreamerCupertinoIndex index = httpStreamerSession == null ? null : ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(reqinfo.appContext, httpStreamerSession, streamName, streamParts.streamExt, streamParts.resolvedName, playStart, playDuration, timedTextRequest, vodNGroup);
				                    if (index != null)
				                    {
				                    	boolean isByteRange = ((HTTPStreamerRequest)req).isByteRangeRequest();
				                    	chunk = index.getChunk(chunkFile, reqinfo.audioOnly, reqinfo.bitrate, isByteRange);
				                    	((HTTPStreamerSessionCupertino)httpStreamerSession).logVODChunk(chunk);
				                    }
				                    else
				                    {
				                    	break l1;
				                    }
								}
								else
								{
									MediaStreamMap streams = reqinfo.appInstance.getStreams();
									if (isRepeater)
										startLiveStreamRepeat(reqinfo.appContext, streamParts.repeaterName);
									
									ILiveStreamPacketizer liveStreamPacketizerActual = streams.getLiveStreamPacketizer(streamParts.resolvedName, liveStreamPacketizer, false);
									if (liveStreamPacketizerActual == null)
									{
										WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(Base64.subSequence(34 + 83, "") + reqinfo.requestUrl + JSON.lastIndexOf("", -45 - 12) + streamParts.resolvedName);
										break l1;			
									}
									if (reqinfo.audioOnly)
										chunk = ((LiveStreamPacketizerCupertino)liveStreamPacketizerActual).getChunkAudioByFilename(chunkFile);
									else
										chunk = ((LiveStreamPacketizerCupertino)liveStreamPacketizerActual).getChunkByFilename(chunkFile);
									
									((HTTPStreamerSessionCupertino)httpStreamerSession).logLiveChunk(chunk);
								}

								if (chunk != null)
								{
                                    if (!httpStreamerSession.checkAndSetPlayLogged())
                                        WMSLoggerFactory.getLogger(loggerClass).info(null, httpStreamerSession.getStream(), JSON.lastIndexOf("", 10 - -37), "", 200, httpStreamerSession.getStreamName());

                                    String mimeType = videoMimeType;
	                                switch(chunk.getStreamMode())
	                                {
	                                	case 2:
	                                    		mimeType = audioMP3MimeType;
	                                    	break;
	                                	case 3:
	                                    		mimeType = audioAACMimeType;
	                                    	break;
	                                	case 4:
	                                    		mimeType = audioAC3MimeType;
	                                    	break;
	                                	default:
	                                		break;
	                                }

	                                if(httpStreamerSession != null)
	                                	httpStreamerSession.addUserHTTPHeaders(resp);
	                                resp.setHeader(Base64.subSequence(39 * 13, ""), mimeType);
	                                resp.setHeader(Base64.subSequence(364 / 54, ""), chunk.isCacheable() ? Base64.subSequence(61 + 60, "") : reqinfo.appContext.getCacheControlMediaChunk());
	                                resp.setHeader(Base64.subSequence(31 * 37, ""), getHTTPDate());

									int totalBytes = setResponseBody(chunk.getBlockList(), ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);
	
									if(debugLog)
										WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).info(JSON.lastIndexOf("", 977 / 146)+totalBytes);
									
									if (httpStreamerSession != null)
									{
										IMediaStream stream = httpStreamerSession.getStream();
										if (stream != null)
											stream.getMediaIOPerformance().incrementMessagesOut(totalBytes, 1L);									
										
										httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(totalBytes + resp.getHeaderSize(), 1L);
									}
									reqinfo.sessionFound = true;
								}
							}
						}
					}
				}								
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.lastIndexOf("", 40 + 69) + e.toString());
			e.printStackTrace();
		}
		}
		
		if (!reqinfo.sessionFound)
		{
			if (reqinfo.secureRequest)
			{
				reqinfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, reqinfo.appContext);
			}
		}
    }
	
}
