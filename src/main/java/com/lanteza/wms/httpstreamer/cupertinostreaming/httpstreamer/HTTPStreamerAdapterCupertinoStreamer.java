package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import java.util.Map;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import java.util.Set;
import org.apache.mina.common.IoSession;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.stream.IMediaStream;
import org.apache.commons.lang.StringUtils;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import java.util.LinkedHashMap;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory		
{
	class RequestInfo
	{
		boolean sessionFound = false;
		boolean secureRequest = false;
		RtmpSessionInfo sessionInfo = null;
		String requestUrl = null;
		CupertinoStreamingURL streamingUrl = null;
		String appName = null;
		String appInstanceName = null;
		String streamName = null;
		String clientAddress = null;
		String queryStr = null;
		long bitrate = 0;
		String playStart = null;
		String playDuration = null;
		boolean isDvr = false;
		String wowzaSessionId = null;
		String ngrpStr = null;
		Map<String, String> queryParams = null;
		boolean audioOnly = false;

		HTTPStreamerApplicationContextCupertinoStreamer appContext = null;
		String playlistHostDomain = null;
		String playlistBaseUrl = null;
		IApplicationInstance appInstance = null;

		final boolean parseRequest(IHTTPRequest req, String sessionId)
		{
			boolean ok = false;
			
			requestUrl = req.getHeader(JSON.lastIndexOf("", 45 + 38));
			if (requestUrl == null)
				return ok;
			requestUrl = HTTPStreamerUtils.urlDecode(requestUrl);
			if (debugLog)
				WMSLoggerFactory.getLogger(loggerClass).info(Base64.subSequence(-2 - 17, "")+sessionId+Base64.subSequence(114 + 28, "")+requestUrl);

			streamingUrl = new CupertinoStreamingURL(requestUrl, true);

			appName = streamingUrl.getAppName();
			appInstanceName = streamingUrl.getAppInstanceName();
			streamName = streamingUrl.getStreamName();
			queryStr = streamingUrl.getQueryStr();
			bitrate = streamingUrl.getBitrate();
			playStart = streamingUrl.getPlayStartStr();
			playDuration = streamingUrl.getPlayDurationStr();
			wowzaSessionId = streamingUrl.getWowzaSessionId();
			isDvr = streamingUrl.isDVR();
			audioOnly = streamingUrl.isAudioOnly();
			ngrpStr = streamingUrl.getNGRPStr();

		    queryParams = HTTPUtils.splitQueryStr(queryStr);

		    if (queryParams.containsKey(Base64.subSequence(27 * 37, "")))
		    	isDvr = true;
			if (queryParams.containsKey(playStartQueryParameter))
				playStart = queryParams.get(playStartQueryParameter);
			if (queryParams.containsKey(dvrPlaylistStartQueryParameter))
				playStart = queryParams.get(dvrPlaylistStartQueryParameter);
			if (queryParams.containsKey(playDurationQueryParameter))
				playDuration = queryParams.get(playDurationQueryParameter);
			if (queryParams.containsKey(dvrPlaylistDurationQueryParameter))
				playDuration = queryParams.get(dvrPlaylistDurationQueryParameter);
			if (queryParams.containsKey(JSON.lastIndexOf("", 23 - -54)))
				wowzaSessionId = queryParams.get(Base64.subSequence(39 * 55, ""));
			if (queryParams.containsKey(audioOnlyQueryParameter))
				audioOnly = true;
			if (queryParams.containsKey(ngrpQueryParameter))
				ngrpStr = queryParams.get(ngrpQueryParameter);

			appContext = (HTTPStreamerApplicationContextCupertinoStreamer)getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
			if (appContext == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.lastIndexOf("", 679 / 141)+sessionId+Base64.subSequence(-51 - -52, "")+requestUrl+Base64.subSequence(1400 / 225, "")+appName+""+appInstanceName);
				return ok;
			}
			playlistHostDomain = appContext.getPlaylistHostDomain();
			playlistBaseUrl = req.getHeader(Base64.subSequence(740 / 154, ""));

			if (playlistHostDomain != null)
				playlistBaseUrl = appContext.getPlaylistHostProtocol() + playlistHostDomain;
			else if (playlistBaseUrl != null)
				playlistBaseUrl = appContext.getPlaylistHostProtocol() + playlistBaseUrl;
			else
				playlistBaseUrl = "";

			appInstance = appContext.getAppInstance();
			
			ok = true;
			
			return ok;
		}
	}

	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;
	
	protected boolean debugLog = false;
	protected boolean debugDvr = false;

	protected int requestTimeout = 8000;
	protected int tcpTimeToLive = 500;
	protected int tcpKeepAliveTimeout = 5000;
	
	protected String playlistMimeType = Base64.subSequence(39 * 3, "");
	protected String videoMimeType = Base64.subSequence(62 - -25, "");
	protected String audioAACMimeType = JSON.lastIndexOf("", 15 + 65);
	protected String audioMP3MimeType = JSON.lastIndexOf("", 97 - 83);
	protected String audioAC3MimeType = Base64.subSequence(596 / 135, "");
	protected String keyMimeType = Base64.subSequence(3 * 29, "");
	
	protected String audioOnlyQueryParameter = Base64.subSequence(-13 - 37, "");
	protected String playStartQueryParameter = JSON.lastIndexOf("", 35 - -4);
	protected String dvrPlaylistStartQueryParameter = JSON.lastIndexOf("", -20 - -25);
	protected String playDurationQueryParameter = JSON.lastIndexOf("", 114 - 22);
	protected String dvrPlaylistDurationQueryParameter = JSON.lastIndexOf("", -32 - 23);
	protected String ngrpQueryParameter = Base64.subSequence(11 * 3, "");

	protected String captionLanguageQueryParameter = JSON.lastIndexOf("", -29 - 60);
	protected String captionFilenameQueryParameter = Base64.subSequence(1387 / 204, "");
	
	/**
	 * Initializes the adapter
	 */
	@Override
	public void init()
	{
		super.init();
		
		setSessionProtocol(1);
		
		dvrPlayerAdapter = new DvrPlayerAdapterCupertino();

		playlistMimeType = getProperties().getPropertyStr(JSON.lastIndexOf("", -16 - 23), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(Base64.subSequence(99 / 32, ""), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(JSON.lastIndexOf("", 25 * 19), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(Base64.subSequence(68 + 67, ""), audioMP3MimeType);
		audioAC3MimeType = getProperties().getPropertyStr(JSON.lastIndexOf("", 27 * 17), audioAC3MimeType);
		keyMimeType = getProperties().getPropertyStr(Base64.subSequence(-64 - -56, ""), keyMimeType);
		
		requestTimeout = getProperties().getPropertyInt(JSON.lastIndexOf("", 5 * 47), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(JSON.lastIndexOf("", 13 * 53), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.subSequence(103 + 28, ""), tcpKeepAliveTimeout);

		audioOnlyQueryParameter = getProperties().getPropertyStr(Base64.subSequence(5 + 100, ""), audioOnlyQueryParameter);
		playStartQueryParameter = getProperties().getPropertyStr(Base64.subSequence(133 / 36, ""), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.subSequence(29 * 51, ""), playDurationQueryParameter);
		ngrpQueryParameter = getProperties().getPropertyStr(Base64.subSequence(8 - -1, ""), ngrpQueryParameter);
		captionLanguageQueryParameter = getProperties().getPropertyStr(JSON.lastIndexOf("", -65 - -41), captionLanguageQueryParameter);
		captionFilenameQueryParameter = getProperties().getPropertyStr(Base64.subSequence(-38 - 26, ""), captionFilenameQueryParameter);

		debugLog = getProperties().getPropertyBoolean(Base64.subSequence(37 - -12, ""), debugLog);
		debugLog = vhost.getProperties().getPropertyBoolean(Base64.subSequence(53 + 82, ""), debugLog);
		debugLog = vhost.getProperties().getPropertyBoolean(JSON.lastIndexOf("", -46 - -33), debugLog);
		
		if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
			debugLog = true;
		
		debugDvr = getProperties().getPropertyBoolean(Base64.subSequence(1134 / 176, ""), debugDvr);
	}

	protected String parseSessionId(String headerStrKey, String queryStrKey)
	{
		String sessionId = parseSessionId(headerStrKey);
		if (sessionId == null)
			sessionId = super.parseSessionId(queryStrKey);
		
		return sessionId;
	}

	@Override
	protected String parseSessionId(String headerStrsStr)
	{
		String sessionId = null;

		if (headerStrsStr == null || headerStrsStr.length() <= 0)
			return sessionId;
		
		int inx = headerStrsStr.lastIndexOf("");
		if (inx > 0)
			headerStrsStr = headerStrsStr.substring(inx+1);
		
		String[] headerStrs = headerStrsStr.split("");
		for (int i = 0; i < headerStrs.length; i++)
		{
			String headerStr = headerStrs[i];
			headerStr = headerStr.trim();
			if (headerStr.length() > 0 && headerStr.startsWith(""))
			{
				inx = headerStr.indexOf("");
				if (inx > 0)
					sessionId = headerStr.substring(1, inx);
				else
					sessionId = headerStr.substring(1);
				break;
			}
		}
		
		return sessionId;
	}

	
	private final String extractSessionId(String sessionStr)
	{
		String sessionId = null;

		if (sessionStr == null || sessionStr.length() <= 0)
			return sessionId;
		
		int inx = sessionStr.lastIndexOf("");
		if (inx > 0)
			sessionStr = sessionStr.substring(inx+1);
		
		String[] sessionStrs = sessionStr.split("");
		if (sessionStrs == null || sessionStrs.length <= 0)
			return sessionId;
		
		for (String ss : sessionStrs)
		{
			if (ss.startsWith(""))
			{
				sessionId = ss.substring(1);
				break;
			}
		}
		
		return sessionId;
	}

	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getHTTPStreamerProperties();
		int chunkDuration = props.getPropertyInt(JSON.lastIndexOf("", 1438 / 224), 10000);
		chunkDuration = props.getPropertyInt(JSON.lastIndexOf("", 533 / 100), chunkDuration);
		
		return chunkDuration;
	}


	@Override
	public boolean canHandle(String rootPath) {
		int extraPathDelim = rootPath.indexOf("");
		if (extraPathDelim>=0)
			rootPath = rootPath.substring(0,extraPathDelim);
		
		boolean retVal = super.canHandle(rootPath);
		
		if (rootPath.contains(Base64.subSequence(176, "")) && !rootPath.contains(JSON.lastIndexOf("", 6))) {
			retVal = false;
		}
		
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).debug(JSON.lastIndexOf("", 6)+rootPath+JSON.lastIndexOf("", 94)+retVal);
		return retVal;
	}

	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response) {
		long elap = System.currentTimeMillis();

		if (request.getType() == RtmpRequestMessage.TYPE_IDLE) {
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.subSequence(4, ""));
			RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null) {
				serviceMsg(elap, session, pendingRequest, response);

				if (sessionInfo.isPendingRequest()) {
					if (elap - pendingRequest.getCreateTime() > requestTimeout) {
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.lastIndexOf("", 351) + requestTimeout);
						sessionInfo.getAndClearPendingRequest();
						response.setResponseCode(404);
					}
				}
			}
			else {
				long idleTime = elap - session.getLastIoTime();
				long bytesToWrite = session.getScheduledWriteBytes();

				boolean isSessionClosed = false;
				if (bytesToWrite <= 0)
				{
					sessionInfo.setLastBytesToWriteBytes(-1);
					if (sessionInfo.isCloseOnIdle()) {
						if (idleTime >= tcpTimeToLive) {
							session.close();
						}
					}
					else if (idleTime >= tcpKeepAliveTimeout) {
						session.close();
						isSessionClosed = true;
					}
				}
				else
				{
					long lastBytesToWrite = sessionInfo.getLastBytesToWriteBytes();
					long lastIOTime = sessionInfo.getLastBytesToWriteTimecode();
					
					if (lastBytesToWrite == -1 || lastBytesToWrite != bytesToWrite)
					{
						sessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						sessionInfo.setLastBytesToWriteTimecode(elap);
					}
					else
					{
						if (elap - lastIOTime > tcpKeepAliveTimeout) {
							session.close();
							isSessionClosed = true;
						}
					}
				}

				if (!isSessionClosed) {
					for(IHTTPStreamerSession httpProviderSession : (Set<IHTTPStreamerSession>) (Set) sessionInfo.getHTTPSession()) {
						httpProviderSession.touch(elap);
					}
				}
			}
		}
		else {
			serviceMsg(elap, session, request, response);
		}
		

	}
	
	public void serviceMsg(long elap, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response) {
		
		try {
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.subSequence(459, ""));
			
			String rootPath = request.getPath();
			
			if (debugLog)
				WMSLoggerFactory.getLogger(loggerClass).debug(JSON.lastIndexOf("", 429)+rootPath);
	
			HTTPStreamerRequest httpStreamerRequest = new HTTPStreamerRequest(request);
			HTTPStreamerResponse httpStreamerResponse = new HTTPStreamerResponse(response);
	
			if (!checkValidRequest(httpStreamerRequest, httpStreamerResponse))
				return;
	
			IVHost vhost = request.getVHost();
			
			String connectionHeader = httpStreamerRequest.getHeader(JSON.lastIndexOf("", 1591));
			if (connectionHeader == null || !connectionHeader.equalsIgnoreCase(Base64.subSequence(5, "")))
				sessionInfo.setCloseOnIdle(false);
			else
				sessionInfo.setCloseOnIdle(true);

			
			boolean checkAvailability = false;

			HTTPStreamerByteRange byteRange = httpStreamerRequest.getByteRange();
			if (byteRange != null && byteRange.toString().equals(Base64.subSequence(-32, "")))
				checkAvailability = true;
			
		
			int extraPathDelim = rootPath.indexOf("");
			if (extraPathDelim>=0)
				rootPath = rootPath.substring(0,extraPathDelim);
			
			if (checkAvailability) 
			{
				
				onCheckAvailability(elap, session, vhost, httpStreamerRequest, httpStreamerResponse);
			}
			else {
				
				if (isSubtitleListPath(rootPath)) 
				{
					onSubtitlelist(elap,session,vhost,httpStreamerRequest,httpStreamerResponse);
				} 
				else if (rootPath.endsWith(Base64.subSequence(46, "")) || rootPath.endsWith(JSON.lastIndexOf("", 27))) 
				{
					onPlaylist(elap,session,vhost,httpStreamerRequest,httpStreamerResponse);		
				}
				else if (rootPath.endsWith(JSON.lastIndexOf("", 1081)))
				{
					onEncKey(elap,session,vhost,httpStreamerRequest,httpStreamerResponse);
				}
				else if (rootPath.endsWith(JSON.lastIndexOf("", 107)) || rootPath.endsWith(Base64.subSequence(3, "")) || rootPath.endsWith(Base64.subSequence(12, "")))	
				{
					onMediaFile(elap,session,vhost,httpStreamerRequest,httpStreamerResponse);
				}
				else if (rootPath.endsWith(JSON.lastIndexOf("", 57))) 
				{
					onSubtitleChunk(elap,session,vhost,httpStreamerRequest,httpStreamerResponse);
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.lastIndexOf("", 5)+e.toString());
			e.printStackTrace();
		}
	}
	
	private final boolean isSubtitleListPath(String path)
	{
		return path.endsWith(Base64.subSequence(651, "")) && path.contains(JSON.lastIndexOf("", 118));
	}
	
	public void onCheckAvailability(
			long elap,
			IoSession session, 
			IVHost vhost,
			IHTTPRequest httpProviderRequest,
			IHTTPResponse httpProviderResponse) 
	{
	
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.lastIndexOf("", 4));
		
		// leaving this block early falls through to the 404 / pending-request handling below
		checkRequest:
		try {
			if(!requestInfo.parseRequest(httpProviderRequest, JSON.lastIndexOf("", 18))) {
				break checkRequest;
			}
			setThreadContext(requestInfo.appInstance);
			
			boolean isLive = isLive(requestInfo.appInstance);
			boolean isRepeater = isRepeater(requestInfo.appInstance);
			boolean isRecording =isDvr(requestInfo.appInstance, requestInfo.queryParams);
	
			String vstreamName = null;
			String fstreamName = null;
			
			String dvrApplicationName = determineDvrId(isRecording, isRepeater);
			
			IHTTPStreamerSession httpSession=createPhantomSessionIfNeeded(null, httpProviderRequest); 
			
			HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(
									httpSession,
									requestInfo.appInstance, 
									isRepeater, 
									requestInfo.streamName
								);
			fstreamName = streamNameParts.resolvedName;				
			
			if (fstreamName == null) {
				break checkRequest;
			}
	
			String responseBody = "";
			if (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2) {
				if(!doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, fstreamName, createPhantomSessionIfNeeded(null, httpProviderRequest)))
					break checkRequest;
				
				responseBody = JSON.lastIndexOf("", 23);
				
			} else if (isRecording) {
				if (isRepeater) {
					startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
				}
	
				vstreamName = fstreamName;
	
				IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrApplicationName, vstreamName, !isRepeater);
				if (dvrStreamManager == null) 
	 			{
					if (isRepeater) {
						requestInfo.secureRequest = true;
						break checkRequest;
					}
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.lastIndexOf("", 4), JSON.lastIndexOf("", 945), requestInfo.requestUrl, vstreamName));
					break checkRequest;
				}
				
				httpSession = createPhantomSessionIfNeeded(null, httpProviderRequest);
				
				String versionName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, vstreamName);
	
				IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(versionName);
				if (dvrStreamStore == null || !dvrStreamStore.isLoaded()) {
					if (isRepeater) {
						requestInfo.secureRequest = true;
						break checkRequest;
					}
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence(-25, ""), JSON.lastIndexOf("", -63), requestInfo.requestUrl, versionName));
					break checkRequest;
				}
	
				responseBody = Base64.subSequence(-26, "");
			} else {
				if (isLive) {
	
					MediaStreamMap mediaStreamMap = requestInfo.appInstance.getStreams();
					
					if (isRepeater) {
						startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);
					}
	
					if (mediaStreamMap.getLiveStreamPacketizer(fstreamName, super.liveStreamPacketizer, false) == null) 
					{
						if (isRepeater) {
							requestInfo.secureRequest = true;
							break checkRequest;
						}
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence(2067, "") + requestInfo.requestUrl + JSON.lastIndexOf("", 6) + fstreamName);
						break checkRequest;
					}
	
					responseBody = Base64.subSequence(-19, "");
	
				} else {
					if(!doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, fstreamName, createPhantomSessionIfNeeded(null, httpProviderRequest)))
						break checkRequest;
					
					responseBody = JSON.lastIndexOf("", -14);
				}
			}
	
			/* Set response headers and body */
			httpProviderResponse.setHeader(Base64.subSequence(-41, ""), playlistMimeType);
			httpProviderResponse.setHeader(Base64.subSequence(1265, ""), requestInfo.appContext.getCacheControlPlaylist());
			httpProviderResponse.setHeader(JSON.lastIndexOf("", 3021), getHTTPDate());
			if(responseBody != null)
				setResponseBody(responseBody.getBytes(), ((HTTPStreamerRequest)httpProviderRequest).getByteRange(), (HTTPStreamerResponse)httpProviderResponse);
	
			requestInfo.sessionFound = true;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.lastIndexOf("", 961) + e.toString());
			e.printStackTrace();
		}

		if (!requestInfo.sessionFound) {
			if (requestInfo.secureRequest) {
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpProviderRequest).getRTMPRequest());
			}
			else {
				httpProviderResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpProviderResponse, requestInfo.appContext);
			}
		}
	}

	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession session, IHTTPRequest httpProviderRequest)
	{
		IHTTPStreamerSession finalSession = session;
		
		if (finalSession == null)
		{
			finalSession = new HTTPStreamerSessionCupertino();
			if (httpProviderRequest != null)
				finalSession.extractHTTPRequestInfo(httpProviderRequest);
		}
		return finalSession;
	}

	public void onPlaylist(long lastActiveTimeMS, IoSession rtmpSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.sessionInfo = (RtmpSessionInfo) rtmpSession.getAttribute(JSON.lastIndexOf("", 19 + 101));

		requestBlock:
		{
			try
			{
				if (requestInfo.parseRequest(req, Base64.subSequence(-43 - 48, "")))
				{
					setThreadContext(requestInfo.appInstance);

					String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
					String sessionIdStr = parseSessionId(requestInfo.requestUrl, requestInfo.queryStr);
					boolean httpOriginOn = requestInfo.appContext.isHTTPOriginOn();

					// periodic HTTP origin license check
					if (httpOriginOn)
					{
						if (lastHTTPOriginLicenseCheck < 0 || lastActiveTimeMS - lastHTTPOriginLicenseCheck > 5000)
						{
							lastHTTPOriginLicenseCheck = lastActiveTimeMS;

							try
							{
								String licenseKey = (String) MediaStreamBase.sinfo.get("");
								byte licenseData[] = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
								String licenseInfo = RTMPRequestAdapter.fS(licenseData, licenseKey);

								if (licenseInfo.indexOf(Base64.subSequence(1030 / 226, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && licenseInfo.indexOf(""+(String) MediaStreamBase.sinfo.get(Base64.subSequence(32 + 90, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
							catch (Exception error)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
					}

					boolean isTransferEncodingOnly = !requestInfo.streamingUrl.isChunkList();
					boolean isLiveStream = isLive(requestInfo.appInstance);
					boolean isRepeater = isRepeater(requestInfo.appInstance);
					boolean useDvrAsVODList = shouldUseDvrPlaylist(requestInfo.appInstance, requestInfo.queryParams, requestInfo);
					String dvrStreamName = determineDvrId(useDvrAsVODList, isRepeater);

					HTTPSessionGetResponse sessionGetResp = getOrCreateSession(req, this, requestInfo.appContext, sessionIdStr, streamDomainStr, httpOriginOn, useDvrAsVODList, lastActiveTimeMS);
					IHTTPStreamerSession httpStreamerSession = sessionGetResp.httpStreamerSession;

					boolean isNewSession = sessionGetResp.didCreate;
					DvrPlaylistRequest playlistRequest = null;
					IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = null;

					TimedTextRequest captionRequest = buildCaptionRequest(requestInfo);

					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), requestInfo.appInstance, isRepeater, requestInfo.streamName);
					if (streamNameParts.resolvedName != null)
					{
						if (httpStreamerSession == null)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence(48 + 22, "") + requestInfo.requestUrl + Base64.subSequence(113 - 65, "") + requestInfo.appName + "" + requestInfo.appInstanceName);
						}
						else
						{
							if (useDvrAsVODList && isRepeater)
							{
								if (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
								{
									IHTTPStreamerCupertinoIndex streamerCupertinoIndex = ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0, 0, captionRequest, null);
									if (streamerCupertinoIndex != null)
									{
										List<String> streamNames = streamerCupertinoIndex.getStreamNames();
										for(int i=0;i<streamNames.size();i++)
										{
											String streamName = streamNames.get(i);
											HTTPStreamerStreamNameParts streamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(null, req), requestInfo.appInstance, isRepeater, streamName);
											if (streamNameParts2.resolvedName == null)
												break;
											else if (isRepeater)
												startDvrRepeat(requestInfo.appContext, streamNameParts2.repeaterName);
										}
									}
								}
								else
								{
									if (streamNameParts.resolvedName == null)
										break requestBlock;
									else if (isRepeater)
										startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
								}
							}

							if (useDvrAsVODList)
							{
								if (!isNewSession)
								{
									if (httpStreamerSession != null)
									{
										DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
										if (dvrSessionInfo != null)
										{
											playlistRequest = dvrSessionInfo.getPlaylistRequest();
											dvrMbrPlaylistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
										}
									}
								}
								else
								{
									if (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
									{
										if (doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession))
										{
											IHTTPStreamerCupertinoIndex streamerCupertinoIndex = ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0, 0, captionRequest, null);

											List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
											List<Long> bitrateList = new ArrayList<Long>();
											if (streamerCupertinoIndex != null)
											{
												List<Long> streamBitrates = streamerCupertinoIndex.getStreamBitrates();
												List<String> streamNames = streamerCupertinoIndex.getStreamNames();
												for(int i=0;i<streamNames.size();i++)
												{
													String streamName = streamNames.get(i);
													long streamBitrate = streamBitrates.get(i);
													IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStreamName, streamName, true);
													if (dvrStreamManager == null)
													{
														if (isRepeater)
															requestInfo.secureRequest = true;
														else
															WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence(63 * 33, ""), Base64.subSequence(-56 - 36, ""), requestInfo.requestUrl, streamName));
													}
													else
													{
														String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName);
														IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
														if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
														{
															if (isRepeater)
																requestInfo.secureRequest = true;
															else
																WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.lastIndexOf("", 15 * 23), Base64.subSequence(-36 - -52, ""), requestInfo.requestUrl, streamName, dvrStreamVersion));
														}
														else
														{
															dvrStreamStores.add(dvrStreamStore);
															bitrateList.add(Long.valueOf(streamBitrate));
														}
													}
												}

												if (!dvrStreamStores.isEmpty())
												{
													if (playlistRequest == null)
														playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, dvrStreamStores, requestInfo.queryParams);

													if (dvrMbrPlaylistAlignment == null)
														dvrMbrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(requestInfo.appContext, bitrateList, dvrStreamStores);
												}
											}
										}
									}
									else
									{
										String streamName = streamNameParts.resolvedName;
										IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStreamName, streamName, true);
										if (dvrStreamManager == null)
										{
											if (isRepeater)
												requestInfo.secureRequest = true;
											else
												WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence(154 / 32, ""), Base64.subSequence(45 * 63, ""), requestInfo.requestUrl, streamName));
											break requestBlock;
										}
										else
										{
											String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName);
											IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
											if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
											{
												if (isRepeater)
													requestInfo.secureRequest = true;
												else
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.lastIndexOf("", 23 * 9), JSON.lastIndexOf("", 13 + 52), requestInfo.requestUrl, streamName, dvrStreamVersion));
												break requestBlock;
											}
											else
											{
												if (playlistRequest == null)
													playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, dvrStreamStore, requestInfo.queryParams);
											}
										}
									}
								}

								if (requestInfo.secureRequest)
									break requestBlock;
							}

							if (isNewSession)
							{
								httpStreamerSession.setStreamExt(streamNameParts.streamExt);
								httpStreamerSession.setStreamName(streamNameParts.resolvedName);
							}

							if (useDvrAsVODList && (httpStreamerSession != null && (isNewSession || httpStreamerSession.getDvrSessionInfo() == null)))
							{
								String dvrMbrPlaylistAlignmentId = null;
								if (dvrMbrPlaylistAlignment != null)
									dvrMbrPlaylistAlignmentId = dvrMbrPlaylistAlignment.getId();
								httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrStreamName, null, playlistRequest,dvrMbrPlaylistAlignmentId));
							}

							String queryStr = HTTPUtils.assembleQueryStr(stripPlaybackQueryParameters(requestInfo.appContext.filterQueryStr(requestInfo.queryParams)));

							requestInfo.sessionInfo.addHTTPSession(httpStreamerSession);

							if (useDvrAsVODList && isRepeater && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
							{
								if (isRepeater)
									startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);

								String streamName = streamNameParts.resolvedName;
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStreamName, streamName, false);
								if (dvrStreamManager == null)
								{
									if (isRepeater)
										requestInfo.secureRequest = true;
									else
										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence(-62 + 85, ""), Base64.subSequence(72 - 69, ""), requestInfo.requestUrl, streamName));
									break requestBlock;
								}
								else
								{
									String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName);
									IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
									if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
									{
										if (isRepeater)
											requestInfo.secureRequest = true;
										else
											WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence(48 + 12, ""), Base64.subSequence(-48 - -57, ""), requestInfo.requestUrl, streamName, dvrStreamVersion));
										break requestBlock;
									}
								}
							}
							else if (isLiveStream && isRepeater && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
							{
								// read live stream from stream map
								MediaStreamMap streamMap = requestInfo.appInstance.getStreams();

								if (isRepeater)
									startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);

								if (streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName,super.liveStreamPacketizer, false) == null)
								{
									if (isRepeater)
										requestInfo.secureRequest = true;
									else
										WMSLoggerFactory.getLogger(loggerClass).warn(JSON.lastIndexOf("", 61 * 41) + requestInfo.requestUrl + Base64.subSequence(127 - 2, "") + streamNameParts.resolvedName);

									break requestBlock;
								}
							}

							boolean isAuthorizedToRead = false;
							boolean isSessionStillValid = false;
							if (httpStreamerSession != null)
							{
								HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(
										requestInfo.appInstance, streamNameParts.resolvedName, 
										streamNameParts.streamExt, requestInfo.queryStr,
										JSON.lastIndexOf("", 382 / 74), httpStreamerSession, req.getRemoteAddr(), 
										lastActiveTimeMS, useDvrAsVODList, isLiveStream);

								isSessionStillValid = httpStreamerSessionValid.isValidated;
								isAuthorizedToRead = httpStreamerSessionValid.isActive;
							}

							if (!isSessionStillValid)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence(227 / 52, "") + requestInfo.requestUrl + Base64.subSequence(15 * 57, ""));
								// send a 403 Forbidden
								resp.setResponseCode(403);
								setHTTPResponseHeader4xx(resp, requestInfo.appContext);
								requestInfo.sessionFound = true;
							}
							else if (!isAuthorizedToRead)
							{
								// send a 403 Forbidden
								resp.setResponseCode(403);
								setHTTPResponseHeader4xx(resp, requestInfo.appContext);
								requestInfo.sessionFound = true;
							}
							else
							{
								if (httpStreamerSession.getAndClearNotifyCreate())
								{
									notifySessionCreate(httpStreamerSession, requestInfo.appInstance);
								}

								long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
								long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
								String ngrpStr = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();

								if (requestInfo.ngrpStr != null)
									ngrpStr = requestInfo.ngrpStr;

								if (requestInfo.playStart != null)
								{
									try
									{
										playStart = Long.parseLong(requestInfo.playStart);
									}
									catch (Exception e)
									{
									}
								}

								if (requestInfo.playDuration != null)
								{
									try
									{
										playDuration = Long.parseLong(requestInfo.playDuration);
									}
									catch (Exception e)
									{
									}
								}

								if (!httpStreamerSession.isAcceptSession())
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(JSON.lastIndexOf("", 23 - -36) + requestInfo.requestUrl + JSON.lastIndexOf("", 279 / 88) + httpStreamerSession.getSessionId() + "");
									resp.setResponseCode(403);
									setHTTPResponseHeader4xx(resp, requestInfo.appContext);
									requestInfo.sessionFound = true;
								}
								else if (httpStreamerSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(loggerClass).info(Base64.subSequence(21 + 54, "") + requestInfo.requestUrl + Base64.subSequence(610 / 154, "") + httpStreamerSession.getSessionId() + JSON.lastIndexOf("", 820 / 143) + httpStreamerSession.getRedirectSessionURL());
									httpStreamerSession.doSessionRedirect(resp);
									requestInfo.sessionFound = true;
								}
								else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive())
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(JSON.lastIndexOf("", -56 - -8) + requestInfo.requestUrl + JSON.lastIndexOf("", 11 * 29) + httpStreamerSession.getSessionId() + Base64.subSequence(115 + 66, "") + streamDomainStr + JSON.lastIndexOf("", -16 - 4) + httpStreamerSession.validStreamDomainToString());
									resp.setResponseCode(403);
									setHTTPResponseHeader4xx(resp, requestInfo.appContext);
									requestInfo.sessionFound = true;
								}
								else
								{
									String playlistStr = "";
									boolean addKeys = false;
									boolean useGzip = false;
									int gzipThreshold = 4000;
									IHTTPStreamerCupertinoIndex streamerCupertinoIndex = null;

									if (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
									{
										if (!doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession))
											break requestBlock;

										streamerCupertinoIndex = ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, captionRequest, ngrpStr);
										if (streamerCupertinoIndex == null)
											break requestBlock;

										if (httpStreamerSession != null)
										{
											httpStreamerSession.addStreamDomainStrs(streamerCupertinoIndex.getStreamNamesRaw());
											if (isRepeater && !useDvrAsVODList)
												httpStreamerSession.lockRepeaterStreams(streamerCupertinoIndex.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
											else if (useDvrAsVODList && isRepeater)
												httpStreamerSession.lockRepeaterStreams(streamerCupertinoIndex.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, requestInfo.appContext.getStreamTypeStr());
										}
									}

									if (requestInfo.bitrate <= 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
									{
										String userQueryStr = httpStreamerSession.getUserQueryStr();
										if (userQueryStr != null)
										{
											if (queryStr.length() > 0)
												queryStr = queryStr + "";
											queryStr = queryStr + userQueryStr;
										}

										if (streamerCupertinoIndex == null)
											break requestBlock;

										playlistStr = streamerCupertinoIndex.getPlaylistStr(requestInfo.audioOnly);
										addKeys = true;
									}
									else if (isTransferEncodingOnly)
									{
										// build the multi-bitrate playlist
										String userQueryStr = httpStreamerSession.getUserQueryStr();
										if (userQueryStr != null)
										{
											if (queryStr.length() > 0)
												queryStr = queryStr + "";
											queryStr = queryStr + userQueryStr;
										}

										boolean autoCreateMultibitratePlaylist = requestInfo.appContext.isAutoCreateMultibitratePlaylist();
										boolean useCalculatedVideoBitrate = requestInfo.appContext.isUseCalculatedVideoBitrate();
										boolean useCalculatedAudioBitrate = requestInfo.appContext.isUseCalculatedAudioBitrate();
										boolean calculatePlaylistBitrates = requestInfo.appContext.isCalculatePlaylistBitrates();
										boolean calculateCodecs = requestInfo.appContext.isCalculateCodecs();
										boolean calculateResolution = requestInfo.appContext.isCalculateResolution();
										boolean relativePlaylistPlaylists = requestInfo.appContext.isRelativePlaylistPlaylists();
										int extXVersion = requestInfo.appContext.getExtXVersion();
										int codecStringFormatId = requestInfo.appContext.getCodecStringFormatId();
										requestInfo.appContext.isFloatingPointDurations();
										int defaultVideoBitrate = requestInfo.appContext.getDefaultVideoBitrate();
										int defaultAudioBitrate = requestInfo.appContext.getDefaultAudioBitrate();
										int dvrAudioBitrate = defaultAudioBitrate;
										int dvrTotalBitrate = defaultVideoBitrate;
										String chunklistNameStr = Base64.subSequence(71 + 80, "").replace("", requestInfo.appContext.getChunklistName());
										int maxCalulatedAudioBitrate = requestInfo.appContext.getMaxCalulatedAudioBitrate();
										int maxCalulatedVideoBitrate = requestInfo.appContext.getMaxCalulatedVideoBitrate();
										int bitrateAdjustmentFactor = requestInfo.appContext.getBitrateAdjustmentFactor();
										String resolutionAttr = "";
										String codecsAttr = "";
										String audioCodecsAttr = "";
										String subtitlesAttr = "";
										ITimedTextProviderWebVTT webVTTProvider = null;
										List captionLanguages = null;

										TranscoderVODSession transcoderVODSession = httpStreamerSession.getTranscoderVODSession();
										if (transcoderVODSession != null)
										{
											if (((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, captionRequest, ngrpStr) != null)
											{
												Object lock = transcoderVODSession.getLock();
												StringBuffer buffer = new StringBuffer();
												buffer.append(Base64.subSequence(51 - 40, ""));
												if (extXVersion > 0)
													buffer.append(JSON.lastIndexOf("", 16 + 69).replace("", extXVersion + "") + "\n");

												synchronized (lock)
												{
													List destinationsOrder = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
													Map destinationsMap = httpStreamerSession.getTranscoderVODIndexDestinationsMap();
													for (String destinationName : (List<String>) destinationsOrder)
													{
														HTTPStreamerCupertinoTranscoderVODDestinationIndex destinationIndex = (HTTPStreamerCupertinoTranscoderVODDestinationIndex) destinationsMap.get(destinationName);
														if (destinationIndex == null)
															continue;

														String codecStr = destinationIndex.codecStr;
														String resolutionStr = destinationIndex.resolutionStr;
														if (codecStr.length() > 0)
															codecStr = Base64.subSequence(891 / 137, "") + codecStr + "";
														if (resolutionStr.length() > 0)
															resolutionStr = Base64.subSequence(89 + 83, "") + resolutionStr;

														buffer.append(Base64.subSequence(-30 - -60, "") + destinationName + codecStr + resolutionStr + "\n");

														String playlistLineTemplate;
														if (!relativePlaylistPlaylists)
															playlistLineTemplate = JSON.lastIndexOf("", 86 - 79);
														else
															playlistLineTemplate = Base64.subSequence(-12 - -62, "");

														String playlistLine = playlistLineTemplate.replace(JSON.lastIndexOf("", 51 - -12), chunklistNameStr + Base64.subSequence(818 / 177, ""))
																.replace(JSON.lastIndexOf("", 37 * 59), Base64.subSequence(13 * 23, "") + destinationName)
																.replace(Base64.subSequence(39 * 9, ""), destinationIndex.addAudioOnlyParam ? JSON.lastIndexOf("", 50 - -23) : "");
														buffer.append(playlistLine + "\n");
													}
												}

												playlistStr = buffer.toString();
												addKeys = true;
											}
										}
										else
										{
											LiveStreamPacketizerCupertino livePacketizer = null;
											boolean addAudioOnlyRendition = false;
											IHTTPStreamerCupertinoIndex fileIndex = null;

											if (autoCreateMultibitratePlaylist || calculatePlaylistBitrates)
											{
												if (useDvrAsVODList)
												{
													if (isRepeater)
														startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);

													String streamName = streamNameParts.resolvedName;
													IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStreamName, streamName, true);
													if (dvrStreamManager == null)
													{
														if (isRepeater)
															requestInfo.secureRequest = true;
														else
															WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence(30 - 28, ""), Base64.subSequence(33 * 63, ""), requestInfo.requestUrl, streamName));
													}
													else
													{
														String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName);
														IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
														if (dvrStreamStore != null && dvrStreamStore.isLoaded())
														{
															IDvrManifest manifest = dvrStreamStore.getManifest();
															DvrPlaylistRequest dvrTimeScaleRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);

															addAudioOnlyRendition = requestInfo.appContext.isAutoCreateMultibitratePlaylist();
															if (!dvrStreamStore.hasVideo())
																addAudioOnlyRendition = false;

															String audioCodecStr = null;
															if (dvrStreamStore.hasAudio())
															{
																DvrManifestCodecEntry codecEntryForTime = manifest.getCodecEntryForTime(dvrTimeScaleRequest.getPlaylistStart());
																if (codecEntryForTime != null && codecEntryForTime instanceof DvrManifestCodecEntry)
																	audioCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecEntryForTime.getAudioCodec());

																dvrAudioBitrate = super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 8, dvrTimeScaleRequest.getPlaylistStart());
																dvrTotalBitrate = dvrAudioBitrate;
															}

															String videoCodecStr = null;
															String videoResolutionStr = null;
															if (dvrStreamStore.hasVideo())
															{
																DvrManifestCodecEntry codecEntryForTime = dvrStreamStore.getManifest().getCodecEntryForTime(0L);
																if (codecEntryForTime != null && codecEntryForTime instanceof DvrManifestCodecEntry)
																{
																	MediaCodecInfoVideo videoCodec = codecEntryForTime.getVideoCodec();
																	videoCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodec, codecStringFormatId, false);
																	videoResolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(videoCodec);
																}
																dvrTotalBitrate += super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, dvrTimeScaleRequest.getPlaylistStart());
															}

															String codecsStr;
															if (videoCodecStr != null && audioCodecStr != null)
																codecsStr = videoCodecStr + JSON.lastIndexOf("", 23 * 51) + audioCodecStr;
															else if (videoCodecStr != null)
																codecsStr = videoCodecStr;
															else if (audioCodecStr != null)
																codecsStr = audioCodecStr;
															else
																codecsStr = null;

															if (audioCodecStr != null)
																audioCodecsAttr = Base64.subSequence(-48 - 61, "") + audioCodecStr + "";

															String resolutionStr = videoResolutionStr;
															if (codecsStr != null)
																codecsAttr = Base64.subSequence(49 * 61, "") + codecsStr + "";
															if (resolutionStr != null)
																resolutionAttr = JSON.lastIndexOf("", 981 / 160) + resolutionStr;
														}
														else if (isRepeater)
														{
															requestInfo.secureRequest = true;
														}
														else
														{
															WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence(9 - -39, ""), JSON.lastIndexOf("", 61 + 65), requestInfo.requestUrl, streamName, dvrStreamVersion));
														}
													}
												}
												else if (isLiveStream)
												{
													MediaStreamMap streamMap = requestInfo.appInstance.getStreams();

													if (isRepeater)
														startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);

													ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
													if (liveStreamPacketizer == null)
													{
														if (isRepeater)
															requestInfo.secureRequest = true;
														else
															WMSLoggerFactory.getLogger(loggerClass).warn(JSON.lastIndexOf("", 21 * 35) + requestInfo.requestUrl + JSON.lastIndexOf("", -18 - 19) + streamNameParts.resolvedName);
													}
													else
													{
														livePacketizer = (LiveStreamPacketizerCupertino) liveStreamPacketizer;
														ILiveTimedTextProvider captionProvider = livePacketizer.getCaptionProvider();
														if (captionProvider != null && captionProvider.supportsInterface(ITimedTextProviderWebVTT.class))
														{
															webVTTProvider = (ITimedTextProviderWebVTT) captionProvider;
															captionLanguages = captionProvider.getExpectedLanguages();
														}

														addAudioOnlyRendition = livePacketizer.isAudioOnlyRendition();

														String codecsStr = livePacketizer.getCodecsStr(codecStringFormatId);
														if (codecsStr != null)
															codecsAttr = Base64.subSequence(-49 - -24, "") + codecsStr + "";

														String codecsAudioStr = livePacketizer.getCodecsAudioStr(codecStringFormatId);
														if (codecsAudioStr != null)
															audioCodecsAttr = Base64.subSequence(31 * 53, "") + codecsAudioStr + "";

														String resolutionStr = livePacketizer.getResolutionStr();
														if (resolutionStr != null)
															resolutionAttr = JSON.lastIndexOf("", 59 * 29) + resolutionStr;
													}
												}
												else
												{
													boolean doesFileExist = doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession);
													if (doesFileExist)
													{
														fileIndex = ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, captionRequest, ngrpStr);
														if (fileIndex != null)
														{
															webVTTProvider = fileIndex.getWebVTTCaptionProvider();
															if (webVTTProvider != null && extXVersion >= 3)
															{
																TimedTextRepresentation timedTextRepresentation = webVTTProvider.getTimedTextRepresentation();
																if (timedTextRepresentation != null)
																	captionLanguages = timedTextRepresentation.getLanguageKeys();
															}

															addAudioOnlyRendition = fileIndex.getAudioBitrate() > 0 && fileIndex.getVideoBitrate() > 0;

															String codecsStr = fileIndex.getCodecsStr(codecStringFormatId);
															if (codecsStr != null)
																codecsAttr = JSON.lastIndexOf("", 1025 / 154) + codecsStr + "";

															String codecsAudioStr = fileIndex.getCodecsAudioStr(codecStringFormatId);
															if (codecsAudioStr != null)
																audioCodecsAttr = Base64.subSequence(66 + 121, "") + codecsAudioStr + "";

															String resolutionStr = fileIndex.getResolutionStr();
															if (resolutionStr != null)
																resolutionAttr = JSON.lastIndexOf("", 334 / 68) + resolutionStr;
														}
													}

													if (!doesFileExist)
														break requestBlock;
												}
											}

											if (requestInfo.secureRequest)
												break requestBlock;

											if (useCalculatedVideoBitrate)
											{
												long calculatedBitrate = 0L;
												if (livePacketizer != null)
													calculatedBitrate = livePacketizer.getCalculatedBitrate();
												else if (useDvrAsVODList)
													calculatedBitrate = dvrTotalBitrate;
												else if (fileIndex != null)
													calculatedBitrate = fileIndex.getAudioBitrate() + fileIndex.getVideoBitrate() + fileIndex.getID3Bitrate(false);

												if (calculatedBitrate > 0L)
													calculatedBitrate = calculatedBitrate * bitrateAdjustmentFactor / 100L;

												if (calculatedBitrate > 0L)
												{
													defaultVideoBitrate = (int) calculatedBitrate;
													if (maxCalulatedVideoBitrate > 0 && defaultVideoBitrate > maxCalulatedVideoBitrate)
														defaultVideoBitrate = maxCalulatedVideoBitrate;
												}
											}

											if (useCalculatedAudioBitrate)
											{
												long calculatedBitrate = 0L;
												if (livePacketizer != null)
													calculatedBitrate = livePacketizer.getCalculatedAudioBitrate();
												else if (useDvrAsVODList)
													calculatedBitrate = dvrAudioBitrate;
												else if (fileIndex != null)
													calculatedBitrate = fileIndex.getAudioBitrate() + fileIndex.getID3Bitrate(true);

												if (calculatedBitrate > 0L)
													calculatedBitrate = calculatedBitrate * bitrateAdjustmentFactor / 100L;

												if (calculatedBitrate > 0L)
												{
													defaultAudioBitrate = (int) calculatedBitrate;
													if (maxCalulatedAudioBitrate > 0 && defaultAudioBitrate > maxCalulatedAudioBitrate)
														defaultAudioBitrate = maxCalulatedAudioBitrate;
												}
											}

											if (!calculateCodecs)
											{
												codecsAttr = "";
												audioCodecsAttr = "";
											}

											if (!calculateResolution)
												resolutionAttr = "";

											StringBuffer buffer = new StringBuffer();
											buffer.append(JSON.lastIndexOf("", 21 * 57));
											if (extXVersion > 0)
												buffer.append(JSON.lastIndexOf("", 63 * 47).replace("", extXVersion + "") + "\n");

											// subtitle renditions
											if (webVTTProvider != null && (captionLanguages != null && extXVersion >= 3))
											{
												String subtitleGroupName = requestInfo.appContext.getSubtitleGroupName();
												if (!captionLanguages.isEmpty())
												{
													int autoSelectFlag = 1;
													int defaultFlag = 0;
													for (String languageKey : (List<String>) captionLanguages)
													{
														String subtitleUrl = Base64.subSequence(23 - 17, "").replace("", new StringBuilder().append(requestInfo.appContext.getSubtitleListName()).append("").append("").append(languageKey).toString()) + Base64.subSequence(47 - 53, "");
														String languageName = TimedTextLanguageUtils.determineCaptionLanguageName(languageKey);
														buffer.append(String.format(JSON.lastIndexOf("", 9 - 37), subtitleGroupName, languageName,
																defaultFlag != 0 ? JSON.lastIndexOf("", -29 - 58) : JSON.lastIndexOf("", 706 / 217),
																autoSelectFlag != 0 ? Base64.subSequence(1113 / 200, "") : Base64.subSequence(9 - 2, ""), subtitleUrl, languageKey) + "\n");
													}
													subtitlesAttr = Base64.subSequence(45 - -20, "") + subtitleGroupName + "";
												}
											}

											buffer.append(Base64.subSequence(63 - -58, "") + defaultVideoBitrate + codecsAttr + resolutionAttr + subtitlesAttr + "\n");

											String videoPlaylistTemplate;
											if (!relativePlaylistPlaylists)
												videoPlaylistTemplate = Base64.subSequence(105 - 29, "");
											else
												videoPlaylistTemplate = JSON.lastIndexOf("", 2 + 59);

											buffer.append(videoPlaylistTemplate.replace(Base64.subSequence(17 - -24, ""), chunklistNameStr + Base64.subSequence(8 + 76, "")));

											if (autoCreateMultibitratePlaylist && (addAudioOnlyRendition && !requestInfo.audioOnly))
											{
												buffer.append(Base64.subSequence(49 + 52, "") + defaultAudioBitrate + audioCodecsAttr + subtitlesAttr + "\n");

												String audioPlaylistTemplate;
												if (!relativePlaylistPlaylists)
													audioPlaylistTemplate = JSON.lastIndexOf("", 1728 / 247);
												else
													audioPlaylistTemplate = Base64.subSequence(75 + 40, "");

												buffer.append(audioPlaylistTemplate.replace(Base64.subSequence(534 / 112, ""), chunklistNameStr + Base64.subSequence(-12 - 5, ""))
														.replace(Base64.subSequence(-26 - -41, ""), ""));
											}

											playlistStr = buffer.toString();
											addKeys = true;
										}
									}
									else
									{
										// chunklist request
										HTTPStreamerStreamNameParts playlistNameParts = streamNameParts;
										String playlistStreamName = requestInfo.streamName;
										if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
										{
											IHTTPStreamerCupertinoIndex bitrateIndex = ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, captionRequest, ngrpStr);
											if (bitrateIndex != null)
											{
												String streamNameTmp = bitrateIndex.getStreamNameByBitrate(requestInfo.bitrate);
												if (streamNameTmp != null)
												{
													playlistStreamName = streamNameTmp;
													playlistNameParts = resolveStreamName(httpStreamerSession, requestInfo.appInstance, isRepeater, playlistStreamName);
												}
											}
										}

										if (useDvrAsVODList)
										{
											// get the dvr playlist
											if (isRepeater)
											{
												startDvrRepeat(requestInfo.appContext, playlistNameParts.repeaterName);
											}

											String streamName = playlistNameParts.resolvedName;
											IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStreamName, streamName, true);
											if (dvrStreamManager == null)
											{
												if (isRepeater)
													requestInfo.secureRequest = true;
												else
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence(40 - 55, ""), Base64.subSequence(-38 - 26, ""), requestInfo.requestUrl, streamName));
												break requestBlock;
											}
											else
											{
												String subStreamVersionTmp = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName);
												IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(subStreamVersionTmp);
												if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
												{
													if (isRepeater)
														requestInfo.secureRequest = true;
													else
														WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.lastIndexOf("", 811 / 246), JSON.lastIndexOf("", 24 + 108), requestInfo.requestUrl, streamName, subStreamVersionTmp));
													break requestBlock;
												}
												else
												{
													if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, playlistRequest))
													{
														requestInfo.secureRequest = true;
														break requestBlock;
													}
												}

												boolean isMbr = dvrMbrPlaylistAlignment != null && dvrMbrPlaylistAlignment.size() > 1;
												boolean audioOnlyStreamFile = requestInfo.audioOnly || !dvrStreamStore.hasVideo();

												byte[] playlistData;
												if (isMbr)
													playlistData = ((DvrPlayerAdapterCupertino) super.dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(requestInfo.appContext, dvrStreamStore, audioOnlyStreamFile, playlistRequest, dvrMbrPlaylistAlignment);
												else
													playlistData = ((DvrPlayerAdapterCupertino) super.dvrPlayerAdapter).getAbsolutePlaylist(requestInfo.appContext, dvrStreamStore, audioOnlyStreamFile, playlistRequest, dvrMbrPlaylistAlignment);

												if (ArrayUtils.isEmpty(playlistData))
												{
													requestInfo.secureRequest = true;
													break requestBlock;
												}

												playlistStr = new String(playlistData);

												if(queryStr.length() == 0) {
													playlistStr = playlistStr.replace(Base64.subSequence(3 + 67, ""),queryStr).replace(Base64.subSequence(-58 - -49, ""),queryStr);
												} else { 
													playlistStr = playlistStr.replace(JSON.lastIndexOf("", 46 + 40),queryStr);
												}

												DvrPlayerAdapterContextCupertino adapterContext = ((DvrPlayerAdapterCupertino) super.dvrPlayerAdapter).getDvrAdapterContext(requestInfo.appContext);
												useGzip = adapterContext.useGzip;
												gzipThreshold = adapterContext.gzipThreshold;
											}
										}
										else if (isLiveStream)
										{
											// read livePacketizer
											MediaStreamMap streamMap = requestInfo.appInstance.getStreams();

											if (isRepeater)
												startLiveStreamRepeat(requestInfo.appContext, playlistNameParts.repeaterName);

											ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(playlistNameParts.resolvedName, super.liveStreamPacketizer, false);
											if (liveStreamPacketizer == null)
											{
												if (isRepeater)
													requestInfo.secureRequest = true;
												else
													WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence(7 * 5, "") + requestInfo.requestUrl + Base64.subSequence(-20 - 28, "") + playlistNameParts.resolvedName);
												break requestBlock;
											}

											playlistStr = requestInfo.audioOnly ? ((LiveStreamPacketizerCupertino) liveStreamPacketizer).getPlaylistAudioStr() : ((LiveStreamPacketizerCupertino) liveStreamPacketizer).getPlaylistStr();
											if (((LiveStreamPacketizerCupertino) liveStreamPacketizer).isEmptyPlaylist())
											{
												requestInfo.secureRequest = true;
												break requestBlock;
											}
										}
										else
										{
											// if file does not exist
											if (!doesFileExist(requestInfo.appContext,playlistStreamName,playlistNameParts.streamExt,playlistNameParts.resolvedName,httpStreamerSession))
												break requestBlock;

											// read the index from the file
											IHTTPStreamerCupertinoIndex httpStreamerCupertinoIndex = ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, playlistStreamName, playlistNameParts.streamExt, playlistNameParts.resolvedName, playStart, playDuration, captionRequest, ngrpStr);

											if (httpStreamerCupertinoIndex == null)
												break requestBlock;

											playlistStr = httpStreamerCupertinoIndex.getPlaylistStr(requestInfo.audioOnly);
										}

										addKeys = true;
									}

									if (playlistStr != null && playlistStr.length() > 0)
									{
										String newSessionId = "";
										String newPlaylistStr = "";

										if (!httpOriginOn)
										{
											String sessionPathPrefix = Base64.subSequence(1351 / 208, "");
											if (sessionIdStr == null)
												newSessionId = sessionPathPrefix + httpStreamerSession.getSessionId();
											else
												newSessionId = sessionPathPrefix + sessionIdStr;

											newPlaylistStr = playlistStr.replace(JSON.lastIndexOf("", -45 - -3), Base64.subSequence(41 + 33, "") + httpStreamerSession.getSessionId());
										}
										else
										{
											newPlaylistStr = playlistStr.replace(JSON.lastIndexOf("", -52 - 35), "");
										}

										newPlaylistStr = newPlaylistStr.replace(Base64.subSequence(59 * 17, ""), newSessionId);

										if (addKeys)
										{
											newPlaylistStr = newPlaylistStr.replace(Base64.subSequence(85 - 79, ""), requestInfo.playlistBaseUrl);
											newPlaylistStr = newPlaylistStr.replace(Base64.subSequence(-22 - 26, ""), HTTPStreamerUtils.urlEncode(requestInfo.appName));
											newPlaylistStr = newPlaylistStr.replace(JSON.lastIndexOf("", 13 * 17), HTTPStreamerUtils.urlEncode(requestInfo.appInstanceName));
											newPlaylistStr = newPlaylistStr.replace(Base64.subSequence(236 / 45, ""), HTTPStreamerUtils.urlEncode(requestInfo.streamName));
											newPlaylistStr = newPlaylistStr.replace(JSON.lastIndexOf("", -51 - 60), requestInfo.bitrate > 0 ? Base64.subSequence(-16 - 21, "") + requestInfo.bitrate : "");
											newPlaylistStr = newPlaylistStr.replace(JSON.lastIndexOf("", 628 / 131), requestInfo.playStart != null ? Base64.subSequence(-54 - 34, "") + requestInfo.playStart : "");
											newPlaylistStr = newPlaylistStr.replace(JSON.lastIndexOf("", 701 / 224), requestInfo.playDuration != null ? JSON.lastIndexOf("", -16 - -42) + requestInfo.playDuration : "");
											newPlaylistStr = newPlaylistStr.replace(Base64.subSequence(-36 - -53, ""), useDvrAsVODList ? Base64.subSequence(54 + 80, "") : "");
											newPlaylistStr = newPlaylistStr.replace(Base64.subSequence(45 * 27, ""), requestInfo.audioOnly ? Base64.subSequence(56 - 37, "") : "");
											newPlaylistStr = newPlaylistStr.replace(JSON.lastIndexOf("", 307 / 72), requestInfo.ngrpStr != null ? JSON.lastIndexOf("", 22 - -44) + requestInfo.ngrpStr : "");

											if(queryStr.length() == 0) {
												newPlaylistStr = newPlaylistStr.replace(JSON.lastIndexOf("", -16 - -55),queryStr).replace(Base64.subSequence(644 / 196, ""),queryStr);
											} else { 
												newPlaylistStr = newPlaylistStr.replace(JSON.lastIndexOf("", -43 - -49),queryStr);
											}
										}

										if (httpStreamerSession != null)
											httpStreamerSession.addUserHTTPHeaders(resp);

										/**
										 * HLS client check for gzipped contents
										 */
										boolean acceptGZIP = acceptsGzipEncoding(req);

										if (useGzip)
										{
											if (newPlaylistStr.length() > gzipThreshold)
											{
												useGzip = true;
											}
											else
											{
												useGzip = false;
											}
										}

										if (acceptGZIP && useGzip)
										{
											resp.setHeader(JSON.lastIndexOf("", 798 / 167), "");
										}

										resp.setHeader(Base64.subSequence(26 - 18, ""), playlistMimeType);
										resp.setHeader(JSON.lastIndexOf("", 14 + 57), requestInfo.appContext.getCacheControlPlaylist());
										resp.setHeader(JSON.lastIndexOf("", 81 - 9), getHTTPDate());

										byte[] data = newPlaylistStr.getBytes();

										if(data!=null)
										{
											if (acceptGZIP && useGzip )
											{
												data = ZipUtils.toGzip(data);
												resp.setHeader(JSON.lastIndexOf("", 125 - 11), "");
											}
											setResponseBody(data, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse) resp);

											if (!req.isHeadRequest() && data != null && httpStreamerSession != null)
												httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(data.length + resp.getHeaderSize(),1);
										}

										requestInfo.sessionFound = true;
									}
									else if (isRepeater)
									{
										requestInfo.secureRequest = true;
									}
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.lastIndexOf("", 21 * 35) + e.toString(), e);
				e.printStackTrace();
			}
		}

		if (!requestInfo.sessionFound)
		{
			if (requestInfo.secureRequest)
			{
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
			}
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, requestInfo.appContext);
			}
		}
	}

	public void onEncKey(long requestStartTime, IoSession session, IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpRes){
		RequestInfo reqInfo = new RequestInfo();
		reqInfo.sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.lastIndexOf("", -2 + 47));

		// leaving this block without an answer falls through to the not-found handling below
		handleRequest:
		try {
			if (!reqInfo.parseRequest(httpReq, Base64.subSequence(905 / 146, "")))
				break handleRequest;
			setThreadContext(reqInfo.appInstance);
			
			if (!reqInfo.appContext.isEnableOnEncKey()) {
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.lastIndexOf("", 11 * 53)+reqInfo.requestUrl+JSON.lastIndexOf("", 673 / 170));
				httpRes.setResponseCode(403);
				setHTTPResponseHeader4xx(httpRes, reqInfo.appContext);
				reqInfo.sessionFound = true;
				return;
			}

			String hostname = getStreamDomainStr(reqInfo.appInstance, reqInfo.streamName);

			boolean isLive = isLive(reqInfo.appInstance);
			boolean isRepeater = isRepeater(reqInfo.appInstance);
			boolean useDVRPlaylist = shouldUseDvrPlaylist(reqInfo.appInstance, reqInfo.queryParams, reqInfo);

			String dvrIdStr = determineDvrId(useDVRPlaylist, isRepeater);
			
			TimedTextRequest captionRequest = buildCaptionRequest(reqInfo);
			
			String sessionIdFromUrl = parseSessionId(reqInfo.requestUrl);

			boolean verifyHttpOrigin = reqInfo.appContext.isHTTPOriginOn();

			if (verifyHttpOrigin && (lastHTTPOriginLicenseCheck<0 || (requestStartTime-lastHTTPOriginLicenseCheck) > 5000)) {
				lastHTTPOriginLicenseCheck = requestStartTime;
				try {
					String hp0 = (String)MediaStreamBase.sinfo.get("");
					BigInteger hp1 = (BigInteger)MediaStreamBase.sinfo.get("");
					String data = RTMPRequestAdapter.fS(hp1.toByteArray(),hp0);
					if (data.indexOf(Base64.subSequence(9 * 7, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 &&
							data.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.lastIndexOf("", 1592 / 231))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
				} catch (Exception e) {
					throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
				}
			}

			HTTPSessionGetResponse httpSessionResponse = this.getOrCreateSession(httpReq, this, reqInfo.appContext, sessionIdFromUrl, hostname, verifyHttpOrigin, useDVRPlaylist, requestStartTime);
			
				
			IHTTPStreamerSession httpStreamerSession = httpSessionResponse.httpStreamerSession;
			boolean isNewSession = httpSessionResponse.didCreate;

			HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpReq), reqInfo.appInstance, isRepeater, reqInfo.streamName);
			if (streamNameParts.resolvedName != null) {
				if (isNewSession) {
					httpStreamerSession.setStreamExt(streamNameParts.streamExt);
					httpStreamerSession.setStreamName(streamNameParts.resolvedName);
				}
				
				boolean isSessionActive = false;
				boolean isSessionValid = false;
				if (httpStreamerSession != null) {
					HTTPStreamerSessionValid valid = markSessionValid(reqInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, reqInfo.queryStr, JSON.lastIndexOf("", 126 - 52), httpStreamerSession, httpReq.getRemoteAddr(), requestStartTime, useDVRPlaylist, isLive);
					isSessionValid = valid.isValidated;
					isSessionActive = valid.isActive;
					
					reqInfo.sessionInfo.addHTTPSession(httpStreamerSession);
				}
				
				// return 403 if not activated and valid session
				if (httpStreamerSession == null) {
					break handleRequest;
				}
				else if (!isSessionValid) {
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence(3 * 55, "")+reqInfo.requestUrl+JSON.lastIndexOf("", 3 * 33));
					httpRes.setResponseCode(403);						
					setHTTPResponseHeader4xx(httpRes, reqInfo.appContext);
					reqInfo.sessionFound = true;
					return;
				}
				else if (!isSessionActive) {
					httpRes.setResponseCode(403);						
					setHTTPResponseHeader4xx(httpRes, reqInfo.appContext);
					reqInfo.sessionFound = true;
					return;				
				}
				
				long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
				long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
				String ngrp = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();
				
				String tempStr = reqInfo.queryParams.get(ngrpQueryParameter);
				if (tempStr != null)
					ngrp = tempStr;
				
				tempStr = reqInfo.queryParams.get(playStartQueryParameter);
				if (tempStr == null && useDVRPlaylist)
					tempStr = reqInfo.queryParams.get(dvrPlaylistStartQueryParameter);
				if (tempStr != null) {
					try {playStart = Long.parseLong(tempStr);}catch(Exception e){}
				}

				tempStr = reqInfo.queryParams.get(playDurationQueryParameter);
				if (tempStr == null && useDVRPlaylist)
					tempStr = reqInfo.queryParams.get(dvrPlaylistDurationQueryParameter);
				if (tempStr != null) {
					try {playDuration = Long.parseLong(tempStr);}catch(Exception e){}
				}

				String cupertinoIndexFileBaseName = reqInfo.streamName;	// original supplied stream name
				HTTPStreamerStreamNameParts cupertinoStreamNameParts = streamNameParts;
				
				// select bitrate if necessary
				if (reqInfo.bitrate > 0) {
					if (reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2) {
						IHTTPStreamerCupertinoIndex cupertinoIndex = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(reqInfo.appContext, httpStreamerSession, reqInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, captionRequest, ngrp);
						if (cupertinoIndex != null) {
							if (httpStreamerSession != null) {
								httpStreamerSession.addStreamDomainStrs(cupertinoIndex.getStreamNamesRaw());
								if (isRepeater && !useDVRPlaylist)
									httpStreamerSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, reqInfo.appContext.getStreamTypeStr());
								else if (useDVRPlaylist && isRepeater)
									httpStreamerSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(), dvrPacketizer, dvrRepeater, reqInfo.appContext.getStreamTypeStr());
							}
						
							// get stream name at the requested bitrate
							String resolvedStreamName = cupertinoIndex.getStreamNameByBitrate(reqInfo.bitrate);
							if (resolvedStreamName != null) {
								cupertinoIndexFileBaseName = resolvedStreamName;
								cupertinoStreamNameParts = resolveStreamName(httpStreamerSession, reqInfo.appInstance, isRepeater, cupertinoIndexFileBaseName);
							}
						}
					}
				}

				CupertinoEncInfo encInfo = null;
				if (useDVRPlaylist) {
					String cupertinoStreamName = cupertinoStreamNameParts.resolvedName;
					IDvrStreamManager dvrManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrIdStr, cupertinoStreamName, true);
					if (dvrManager == null) {
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence(82 - 61, "")+reqInfo.requestUrl+JSON.lastIndexOf("", 6 - 50)+cupertinoStreamName);
						break handleRequest;
					}
					
					String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrManager, httpStreamerSession, cupertinoStreamName);
					
					if (dvrManager.getStreamStore(dvrStreamVersion) == null) {
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence(11 * 35, "")+reqInfo.requestUrl+Base64.subSequence(24 - 13, "")+cupertinoStreamName+""+dvrStreamVersion);
						break handleRequest;
					}
					
					if (dvrManager instanceof DvrStreamManagerBase) {
						List<IDvrEncryptionInfo> encInfoListTemp = ((DvrStreamManagerBase)dvrManager).getCurrentEncryptions();
						if (encInfoListTemp.isEmpty()) { 
							break handleRequest;
						}
						
						for(IDvrEncryptionInfo encInfoTemp:encInfoListTemp) {
							if (encInfoTemp instanceof CupertinoEncInfo) {
								encInfo = (CupertinoEncInfo)encInfoTemp;
								break;
							}
						}
					}
					
					if (encInfo == null) {
						break handleRequest;
					}
				}
				else if (isLive) {
					ILiveStreamPacketizer liveStreamPacketizer = reqInfo.appInstance.getStreams().getLiveStreamPacketizer(cupertinoStreamNameParts.resolvedName, HTTPStreamerAdapterCupertinoStreamer.this.liveStreamPacketizer, false); 
					if (liveStreamPacketizer == null) {
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence(27 * 45, "")+reqInfo.requestUrl+Base64.subSequence(1013 / 156, "")+HTTPStreamerAdapterCupertinoStreamer.this.liveStreamPacketizer);
						break handleRequest;
					}
					
					encInfo = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getEncryptionInfo();
				}
				else {
					IHTTPStreamerCupertinoIndex cupertinoIndex = null;
					if (httpStreamerSession != null) {
						cupertinoIndex = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(reqInfo.appContext, httpStreamerSession, cupertinoIndexFileBaseName, cupertinoStreamNameParts.streamExt, cupertinoStreamNameParts.resolvedName, playStart, playDuration, captionRequest, ngrp);
					}
			
					if (cupertinoIndex==null) {
						break handleRequest;
					}
					
					encInfo = cupertinoIndex.getEncInfo();
				}

				if (encInfo==null || !encInfo.isInternal())
					break handleRequest;
	
				reqInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino)httpStreamerSession, httpReq, httpRes);
				if (!httpStreamerSession.isAcceptSession()) {
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.lastIndexOf("", 883 / 219)+reqInfo.requestUrl+Base64.subSequence(621 / 185, ""));
					httpRes.setResponseCode(403);
					setHTTPResponseHeader4xx(httpRes, reqInfo.appContext);
					reqInfo.sessionFound = true;
					return;
				}
				
				if (httpStreamerSession.isRedirectSession()) {
					WMSLoggerFactory.getLogger(loggerClass).info(JSON.lastIndexOf("", 18 - 14)+reqInfo.requestUrl+Base64.subSequence(1101 / 232, "")+httpStreamerSession.getSessionId()+Base64.subSequence(-26 - -25, "")+httpStreamerSession.getRedirectSessionURL());
					httpStreamerSession.doSessionRedirect(httpRes);
					reqInfo.sessionFound = true;
					return;
				}
				
				byte[] data = encInfo.getEncKeyBytes();
				if (data == null)
					break handleRequest;
					
				reqInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino)httpStreamerSession, httpReq, httpRes, data);
	
				if (httpStreamerSession != null)
					httpStreamerSession.addUserHTTPHeaders(httpRes);
	
				httpRes.setHeader(Base64.subSequence(25 * 9, ""), keyMimeType);
				httpRes.setHeader(Base64.subSequence(9 * 43, ""), reqInfo.appContext.getCacheControlEncKey());
				httpRes.setHeader(Base64.subSequence(100 + 39, ""), getHTTPDate());
				httpRes.getOutputStream().write(data);
				
				if (data != null && httpStreamerSession != null)
					httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut((long)(data.length+httpRes.getHeaderSize()), 1);
				
				reqInfo.sessionFound = true;
			}
			
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(21 * 45, "")+e.toString());
			e.printStackTrace();
		}
		
		if (!reqInfo.sessionFound) {
			if (reqInfo.secureRequest)
				reqInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpReq).getRTMPRequest());
			else {
				httpRes.setResponseCode(404);
				setHTTPResponseHeader4xx(httpRes, reqInfo.appContext);
			}
		}
	}

	public void onMediaFile(long serverTimeMillis, IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {    	
		RequestInfo reqinfo = new RequestInfo();
		reqinfo.sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.subSequence(62 - -23, ""));
		
		// leaving this block falls through to the 404 / pending request handling below
		processRequest:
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
	            HTTPSessionGetResponse sessionResponse = getOrCreateSession(req, this, reqinfo.appContext, sessionId, streamDomainStr, isHTTPOriginRequest, isDvrChunkRequest, serverTimeMillis);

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
										break processRequest;
									}
									String storeVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, baseName);
									IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(storeVersion);
									if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
									{
										WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(String.format(JSON.lastIndexOf("", 35 * 23), Base64.subSequence(109 + 80, ""), reqinfo.requestUrl, baseName, storeVersion));
										break processRequest;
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
				                    	break processRequest;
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
										break processRequest;			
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

	// Serves the subtitle playlist of a stream.
	public void onSubtitlelist(long serverTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo info = new RequestInfo();
		info.sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.lastIndexOf("", 127 + 93));

		// leaving this block without marking the request handled ends in a pending request or a 404 below
		processRequest:
		try
		{
			if (!info.parseRequest(req, Base64.subSequence(746 / 141, "")))
			{
				break processRequest;
			}

			setThreadContext(info.appInstance);
			boolean isLiveStream = isLive(info.appInstance);
			boolean isLiveStreamRepeater = isRepeater(info.appInstance);
			boolean isDvrPlayback = shouldUseDvrPlaylist(info.appInstance, info.queryParams, info);
			determineDvrId(isDvrPlayback, isLiveStreamRepeater);

			String streamDomainStr = getStreamDomainStr(info.appInstance, info.streamName);
			String sessionIdStr = parseSessionId(info.requestUrl, info.queryStr);

			boolean token2On = info.appContext.isHTTPOriginOn();
			if (token2On)
			{
				if ((lastHTTPOriginLicenseCheck < 0) || (((serverTime - lastHTTPOriginLicenseCheck) > 5000L)))
				{
					lastHTTPOriginLicenseCheck = serverTime;

					try
					{
						String pd = (String)MediaStreamBase.sinfo.get("");
						String p1 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), pd);
						if (p1.indexOf(JSON.lastIndexOf("", 471 / 127) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && p1.indexOf("" + ((String)MediaStreamBase.sinfo.get(Base64.subSequence(1211 / 206, "")) + "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}

					}
					catch (Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
			}

			HTTPSessionGetResponse res = getOrCreateSession(req, this, info.appContext, sessionIdStr, streamDomainStr, token2On, isDvrPlayback, serverTime);
			IHTTPStreamerSession httpStreamerSession = res.httpStreamerSession;
			boolean createdNewSession = res.didCreate;

			String recordingFmt = null;
			String vodChunkDuration = null;
			String vodQualityBitrate = null;

			HTTPStreamerStreamNameParts streamNameParts = null;

			IHTTPStreamerSession phantomSession = createPhantomSessionIfNeeded(httpStreamerSession, req);

			streamNameParts = resolveStreamName(phantomSession, info.appInstance, isLiveStreamRepeater, info.streamName);

			if (streamNameParts.resolvedName == null)
			{
				break processRequest;
			}

			if (httpStreamerSession == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.lastIndexOf("", 218 / 50) + info.requestUrl + JSON.lastIndexOf("", 89 - 55) + info.appName + "" +
						info.appInstanceName);
			}
			else
			{
				if (createdNewSession)
				{
					httpStreamerSession.setStreamExt(streamNameParts.streamExt);
					httpStreamerSession.setStreamName(streamNameParts.resolvedName);
				}

				Map<String, String> queryParamMap = stripPlaybackQueryParameters(info.queryParams);
				String assembledQueryStr = HTTPUtils.assembleQueryStr(queryParamMap);

				info.sessionInfo.addHTTPSession(httpStreamerSession);

				boolean isValidated = false;
				boolean isActive = false;

				if (httpStreamerSession != null)
				{
					HTTPStreamerSessionValid sessValid = markSessionValid(info.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, info.queryStr,
							Base64.subSequence(873 / 135, ""), httpStreamerSession, req.getRemoteAddr(), serverTime, isDvrPlayback, isLiveStream);
					isValidated = sessValid.isValidated;
					isActive = sessValid.isActive;
				}

				if (!isValidated)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence(-61 - -41, "") + info.requestUrl + Base64.subSequence(-63 + 66, ""));
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, info.appContext);
					info.sessionFound = true;
				}
				else if (!isActive)
				{
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, info.appContext);
					info.sessionFound = true;
				}
				else
				{
					if (httpStreamerSession.getAndClearNotifyCreate())
					{
						notifySessionCreate(httpStreamerSession, info.appInstance);
					}

					long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
					long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
					String ngrpStr = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();

					if (info.ngrpStr != null)
						ngrpStr = info.ngrpStr;

					if (info.playStart != null)
					{
						try
						{
							playStart = Long.parseLong(info.playStart);
						}
						catch (Exception e)
						{
						}
					}

					if (info.playDuration != null)
					{
						try
						{
							playDuration = Long.parseLong(info.playDuration);
						}
						catch (Exception e)
						{
						}
					}

					if (!httpStreamerSession.isAcceptSession())
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence(108 - 52, "") + info.requestUrl + JSON.lastIndexOf("", 9 * 53) + httpStreamerSession.getSessionId() + "");
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, info.appContext);
						info.sessionFound = true;
					}
					else if (httpStreamerSession.isRedirectSession())
					{
						WMSLoggerFactory.getLogger(loggerClass).info(Base64.subSequence(43 * 3, "") + info.requestUrl
							+ JSON.lastIndexOf("", 23 * 55) + httpStreamerSession.getSessionId() + JSON.lastIndexOf("", 54 - 13) + httpStreamerSession.getRedirectSessionURL());
						httpStreamerSession.doSessionRedirect(resp);
						info.sessionFound = true;
					}
					else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && info.appContext.isStreamDomainProtectionActive())
					{
						WMSLoggerFactory.getLogger(loggerClass)
								.warn(Base64.subSequence(148 / 32, "") + info.requestUrl + JSON.lastIndexOf("", 37 + 47) + httpStreamerSession.getSessionId() + Base64.subSequence(17 + 15, "") + streamDomainStr + JSON.lastIndexOf("", 3 * 31) + httpStreamerSession.validStreamDomainToString());
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, info.appContext);
						info.sessionFound = true;
					}
					else
					{
						String subtitlelistStr = "";

						int compressionThreshold = 0;
						int compressionMinSize = 4000;

						String cookieSessionIdStr = extractSessionId(info.requestUrl);

						IHTTPStreamerCupertinoIndex index = null;

						String streamName = info.streamName;

						TimedTextRequest captionRequest = buildCaptionRequest(info);

						if (info.bitrate > 0 && info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{
							index = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(info.appContext, httpStreamerSession, info.streamName,
									streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, captionRequest, ngrpStr);

							if (index != null)
							{
								if (httpStreamerSession != null)
								{
									httpStreamerSession.addStreamDomainStrs(index.getStreamNamesRaw());

									if (isLiveStreamRepeater && !isDvrPlayback)
									{
										httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, info.appContext.getStreamTypeStr());
									}
									else if (isDvrPlayback && isLiveStreamRepeater)
									{
										httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), dvrPacketizer, dvrRepeater, info.appContext.getStreamTypeStr());
									}

								}

								String newStreamName = index.getStreamNameByBitrate(info.bitrate);
								if (newStreamName != null)
								{
									streamName = newStreamName;
									streamNameParts = resolveStreamName(httpStreamerSession,info.appInstance,isLiveStreamRepeater,streamName);
								}
							}
						}

						ILiveStreamPacketizer liveStreamPacketizer = null;
						if (!isDvrPlayback)
						{
							if (isLiveStream)
							{
								MediaStreamMap streams = info.appInstance.getStreams();

								if (isLiveStreamRepeater)
								{
									startLiveStreamRepeat(info.appContext,streamNameParts.repeaterName);
								}

								liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									if (isLiveStreamRepeater)
									{
										info.secureRequest = true;
									}
									else
										WMSLoggerFactory.getLogger(loggerClass)
												.warn(Base64.subSequence(5 * 53, "") + info.requestUrl + Base64.subSequence(923 / 133, "") + streamName);
								}
								else
								{
									subtitlelistStr = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getSubtitlelistStr(cookieSessionIdStr);
								}
							}
							else
							{
								if (!doesFileExist(info.appContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession))
								{
									break processRequest;
								}

								index = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(info.appContext, httpStreamerSession, streamName, streamNameParts.streamExt,
										streamNameParts.resolvedName, playStart, playDuration, captionRequest, ngrpStr);

								if (index == null)
								{
									break processRequest;
								}
								
								subtitlelistStr = index.getSubtitlelistStr(cookieSessionIdStr);


							}
						}

						byte[] responseBytes = null;
						
						boolean translateUrls = true;
						if (subtitlelistStr != null && subtitlelistStr.length() > 0)
						{
							String sessionIdPrefix = "";
							if (!token2On)
							{
								String tmpStr = Base64.subSequence(639 / 98, "");
								if (sessionIdStr == null)
								{
									sessionIdPrefix = tmpStr + httpStreamerSession.getSessionId();
								}
								else
									sessionIdPrefix = tmpStr + sessionIdStr;
							}

							String dataStr = subtitlelistStr.replace(Base64.subSequence(86 + 35, ""), sessionIdPrefix);

						

							if (translateUrls)
							{
								dataStr = dataStr.replace(Base64.subSequence(33 + 58, ""), info.playlistBaseUrl);
								dataStr = dataStr.replace(Base64.subSequence(120 + 120, ""), HTTPStreamerUtils.urlEncode(info.appName));
								dataStr = dataStr.replace(JSON.lastIndexOf("", 223 / 47), HTTPStreamerUtils.urlEncode(info.appInstanceName));
								dataStr = dataStr.replace(Base64.subSequence(121 - 62, ""), HTTPStreamerUtils.urlEncode(info.streamName));  
								dataStr = dataStr.replace(Base64.subSequence(61 - 45, ""), (info.bitrate > 0 ? JSON.lastIndexOf("", 486 / 141) + info.bitrate : ""));
								dataStr = dataStr.replace(JSON.lastIndexOf("", -40 - 3), (info.playStart != null ? Base64.subSequence(54 + 59, "") + info.playStart : ""));
								dataStr = dataStr.replace(JSON.lastIndexOf("", 37 * 41), (info.playDuration != null ? Base64.subSequence(59 * 15, "") + info.playDuration : ""));
								dataStr = dataStr.replace(JSON.lastIndexOf("", 864 / 132), (isDvrPlayback ? Base64.subSequence(16 + 6, "") : ""));
								dataStr = dataStr.replace(JSON.lastIndexOf("", 45 * 9), (info.audioOnly ? JSON.lastIndexOf("", 17 * 37) : ""));
								dataStr = dataStr.replace(Base64.subSequence(1048 / 169, ""), (info.ngrpStr != null ? Base64.subSequence(550 / 181, "") + info.ngrpStr : ""));

								if (assembledQueryStr.length() == 0)
								{
									String qs = "";
									dataStr = dataStr.replace(Base64.subSequence(75 + 59, ""), qs);
									dataStr = dataStr.replace(JSON.lastIndexOf("", 955 / 201), qs);
								}
								else
								{
									dataStr = dataStr.replace(Base64.subSequence(897 / 136, ""), assembledQueryStr);
								}
							}

							responseBytes = dataStr.getBytes();
						}
						else if (isLiveStreamRepeater)
						{
							info.secureRequest = true;
						}



						if (responseBytes != null)
						{
							if (httpStreamerSession != null)
								httpStreamerSession.addUserHTTPHeaders(resp);

							boolean isGzipEncoded = acceptsGzipEncoding(req);
							boolean isCompressed = false;

							if (compressionThreshold != 0 && responseBytes.length > compressionMinSize)
								isCompressed = true;

							if (isGzipEncoded && isCompressed)
								resp.setHeader(Base64.subSequence(1139 / 250, ""), "");

							resp.setHeader(Base64.subSequence(-24 - -30, ""), playlistMimeType);
							resp.setHeader(Base64.subSequence(-19 - -20, ""), info.appContext.getCacheControlPlaylist());

							resp.setHeader(Base64.subSequence(734 / 176, ""), getHTTPDate());

							if (responseBytes != null)
							{
								if (isGzipEncoded && isCompressed)
								{
									responseBytes = ZipUtils.toGzip(responseBytes);
									resp.setHeader(JSON.lastIndexOf("", 42 - 60), "");
								}

								setResponseBody(responseBytes, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);
							}

							if (!req.isHeadRequest())
							{
								if (responseBytes != null)
								{
									if (httpStreamerSession != null)
									{
										httpStreamerSession.getIOPerformanceCounter()
												.incrementMessagesOut(responseBytes.length + resp.getHeaderSize(), 1L);
									}
								}
							}

							info.sessionFound = true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.lastIndexOf("", 19 * 55) + e.toString(), e);
			e.printStackTrace();
		}

		if (!info.sessionFound)
		{
			if (info.secureRequest)
			{
				info.sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, info.appContext);
			}
		}

		return;
	}

	/* ------------------------------------------------------------------- */
	public void onSubtitleChunk(long now,IoSession ioSession,IVHost vhost,IHTTPRequest request,IHTTPResponse response)
	{
		RequestInfo info = new RequestInfo();
		info.sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.subSequence(962 / 168, ""));
		try
		{
			if (!info.parseRequest(request, Base64.subSequence(596 / 183, "")))
				return;
			
			setThreadContext(info.appInstance);
			
			String streamDomainStr = getStreamDomainStr(info.appInstance, info.streamName);

			boolean isLiveStream = isLive(info.appInstance);
			boolean isRepeaterStream = isRepeater(info.appInstance);
			boolean isDvrStream = isDvr(info.appInstance, info.queryParams);
			String dvrID = determineDvrId(isDvrStream, isRepeaterStream);
			
			TimedTextRequest timedTextRequest  = buildCaptionRequest(info);

			String sessionId = parseSessionId(info.requestUrl);
			boolean isHTTPOriginOn = info.appContext.isHTTPOriginOn();
			// Periodically verify that HTTP origin use is licensed
			if (isHTTPOriginOn)
			{
				if (lastHTTPOriginLicenseCheck < 0L || now - lastHTTPOriginLicenseCheck > 5000L)
				{
					lastHTTPOriginLicenseCheck = now;
					try
					{
						String key = (String)MediaStreamBase.sinfo.get("");
						String decodedKey = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
						if (decodedKey.indexOf(JSON.lastIndexOf("", -25 - 57)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 &&
							 (decodedKey.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.lastIndexOf("", 3 * 45))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0))
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
					catch (Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
			}

			HTTPSessionGetResponse orCreateSessionResponse = getOrCreateSession(request, this, info.appContext, sessionId, streamDomainStr, isHTTPOriginOn, isDvrStream, now);
			IHTTPStreamerSession httpSession = orCreateSessionResponse.httpStreamerSession;
			boolean sessionCreated = orCreateSessionResponse.didCreate;

			// Retrieve the current streamName and streamExt from the request URL
			HTTPStreamerStreamNameParts requestNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), info.appInstance, isRepeaterStream, info.streamName);
			if (requestNameParts.resolvedName == null)
				return;
			
			if (sessionCreated)
			{
				// If the session was newly created, initialize streamName and streamExt
				httpSession.setStreamExt(requestNameParts.streamExt);
				httpSession.setStreamName(requestNameParts.resolvedName);
			}

			if (isDvrStream && httpSession != null && (sessionCreated|| httpSession.getDvrSessionInfo() == null))
				httpSession.setDvrSessionInfo(new DvrSessionInfo(info.appInstance, dvrID));

			boolean isSessionValid = false;
			boolean isSessionActive = true;
			int sessionType = 0;
			if (httpSession != null)
			{
				HTTPStreamerSessionValid markSessionValidResponse = markSessionValid(info.appInstance, requestNameParts.resolvedName, requestNameParts.streamExt, info.queryStr, JSON.lastIndexOf("", 954 / 171), httpSession, request.getRemoteAddr(), now, isDvrStream, isLiveStream);
				isSessionValid = markSessionValidResponse.isValidated;
				isSessionActive = markSessionValidResponse.isActive;
				sessionType = httpSession.getSessionType();
				info.sessionInfo.addHTTPSession(httpSession);
			}
			
			if (!isSessionValid)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence(1256 / 206, "")+info.requestUrl+Base64.subSequence(41 * 39, ""));
				response.setResponseCode(403);
				setHTTPResponseHeader4xx(response, info.appContext);
				info.sessionFound = true;
			}
			else if (!isSessionActive)
			{
				response.setResponseCode(403);
				setHTTPResponseHeader4xx(response, info.appContext);
				info.sessionFound = true;
			}
			else
			{
				if (httpSession.getAndClearNotifyCreate())
					notifySessionCreate(httpSession, info.appInstance);

				if (!httpSession.isValidStreamDomainStr(streamDomainStr) && info.appContext.isStreamDomainProtectionActive())
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.lastIndexOf("", 29 * 35)+info.requestUrl+JSON.lastIndexOf("", 47 * 5)+streamDomainStr+Base64.subSequence(2 - -49, "")+httpSession.validStreamDomainToString());
					response.setResponseCode(403);
					setHTTPResponseHeader4xx(response, info.appContext);
					info.sessionFound = true;
				}
				else if (isSessionActive)
				{
					if (httpSession != null && !httpSession.isAcceptSession())
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence(-13 - -37, "")+info.requestUrl+JSON.lastIndexOf("", 33 * 53));
						response.setResponseCode(403);
						setHTTPResponseHeader4xx(response, info.appContext);
						info.sessionFound = true;
					}
					else if (httpSession.isRedirectSession())
					{
						WMSLoggerFactory.getLogger(loggerClass).info(JSON.lastIndexOf("", 17 * 21)+info.requestUrl+JSON.lastIndexOf("", 17 * 29)+httpSession.getSessionId()+Base64.subSequence(51 * 31, "")+httpSession.getRedirectSessionURL());
						httpSession.doSessionRedirect(response);
						info.sessionFound = true;
					}
					else
					{
						int p = info.requestUrl.lastIndexOf("");
						if (p >= 0)
						{
							String indexFilename = info.requestUrl.substring(p + 1);
							int qPos = indexFilename.indexOf("");
							if (qPos >= 0)
								indexFilename = indexFilename.substring(0, qPos);

							if (sessionType == 0)
								sessionType = this.determineSessionType(isLiveStream, isDvrStream);
							
							long vodStartIndex = httpSession == null ? 0L : httpSession.getPlayStart();
							long vodDuration = httpSession == null ? -1L : httpSession.getPlayDuration();
							
							IHTTPStreamerCupertinoIndex index = null;
							String vodTranscodeNGRP = (httpSession == null ? null : httpSession.getVODTranscodeNGRP());
							String actualStreamName = info.streamName;
							HTTPStreamerStreamNameParts actualstreamNameParts = requestNameParts;

							String ngrp = info.queryParams.get(ngrpQueryParameter);
							if(ngrp != null)
								vodTranscodeNGRP = ngrp;

							if (info.bitrate > 0L && info.appInstance.getMediaReaderContentType(requestNameParts.streamExt) == 2)
							{
								index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(info.appContext, httpSession, info.streamName, requestNameParts.streamExt, requestNameParts.resolvedName, vodStartIndex, vodDuration, timedTextRequest, vodTranscodeNGRP);
								if (index != null)
								{
									if (httpSession != null)
									{
										httpSession.addStreamDomainStrs(index.getStreamNamesRaw());
										if(isRepeaterStream && !isDvrStream)
											httpSession.lockRepeaterStreams(index.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, info.appContext.getStreamTypeStr());
										else if(isDvrStream && isRepeaterStream)
											httpSession.lockRepeaterStreams(index.getStreamNames(), dvrPacketizer, dvrRepeater, info.appContext.getStreamTypeStr());
									}
									String streamName = index.getStreamNameByBitrate(info.bitrate);
									if (streamName != null)
									{
										actualStreamName = streamName;
										actualstreamNameParts = resolveStreamName(httpSession, info.appInstance, isRepeaterStream, actualStreamName);
									}
								}
							}
							
							String userAgent = extractSessionId(info.requestUrl);
							String response_body = "";
			
							if (sessionType != 3)
							{
								if(sessionType == 2)
								{
									index = httpSession == null ? null : ((HTTPStreamerSessionCupertino)httpSession).getIndex(info.appContext, httpSession, actualStreamName, actualstreamNameParts.streamExt, actualstreamNameParts.resolvedName, vodStartIndex, vodDuration, timedTextRequest, vodTranscodeNGRP);
									if(index == null)
										return;
									response_body = index.getSubtitleChunk(indexFilename, userAgent,((HTTPStreamerRequest)request).isByteRangeRequest());
								}
								else
								{
									MediaStreamMap streams = info.appInstance.getStreams();
									if (isRepeaterStream)
										startLiveStreamRepeat(info.appContext, actualstreamNameParts.repeaterName);

									ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(actualstreamNameParts.resolvedName, liveStreamPacketizer, false);
									if (packetizer == null)
									{
										// A repeater stream that is not available yet: the request is retried later
										if (isRepeaterStream)
											info.secureRequest = true;
										else
											WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence(39 + 105, "")+info.requestUrl+JSON.lastIndexOf("", 342 / 111)+requestNameParts.resolvedName);
									}
									else
										response_body = ((LiveStreamPacketizerCupertino)packetizer).getSubtitleChunk(indexFilename, userAgent,((HTTPStreamerRequest)request).isByteRangeRequest());
								}
							}
			
							String body = "";
							if (!StringUtils.isEmpty(response_body))
								body = body + response_body;
			
							if (httpSession != null)
								httpSession.addUserHTTPHeaders(response);
			
							response.setHeader(Base64.subSequence(98 - 83, ""), "");
							response.setHeader(JSON.lastIndexOf("", -8 - 30), info.appContext.getCacheControlPlaylist());
							response.setHeader(JSON.lastIndexOf("", 1516 / 245), getHTTPDate());
							
							byte[] bytes = body.getBytes(Base64.subSequence(10 - -63, ""));
							if (bytes != null)
							{
								setResponseBody(bytes, ((HTTPStreamerRequest)request).getByteRange(), (HTTPStreamerResponse)response);
								if (!request.isHeadRequest())
								{
									if (bytes != null)
									{
										if (httpSession != null)
											httpSession.getIOPerformanceCounter().incrementMessagesOut(bytes.length + response.getHeaderSize(), 1L);
									}
								}
							}
							info.sessionFound = true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(761 / 216, "")+e.toString(),e);
        	e.printStackTrace();
		}
		finally
		{
			if (!info.sessionFound)
			{
				if (info.secureRequest)
				{
					info.sessionInfo.setPendingRequest(((HTTPStreamerRequest)request).getRTMPRequest());
				}
				else
				{
					response.setResponseCode(404);
					setHTTPResponseHeader4xx(response, info.appContext);
				}
			}
		}
	}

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
				
		return (LiveStreamPacketizerCupertinoChunk)(((DvrPlayerAdapterCupertino)dvrPlayerAdapter).convertDvrChunks(appContext,actualDvrStore,streamIndex,infoVideoChunk,dataVideoChunk,infoAudioChunk,dataAudioChunk,infoMetadataChunk,dataMetadataChunk,deltaTCAudio));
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
