package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import java.util.Set;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory {
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;
	protected boolean debugLog = false;
	protected int requestTimeout = 8000;
	protected int tcpTimeToLive = 500;
	protected int tcpKeepAliveTimeout = 5000;
	protected String playlistMimeType = Base64.subSequence(117, "");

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

		if (request.getType() == 3) {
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
	
}
