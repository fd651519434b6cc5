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
		String sessionId = null;
		
		sessionId = parseSessionId(headerStrKey);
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


}
