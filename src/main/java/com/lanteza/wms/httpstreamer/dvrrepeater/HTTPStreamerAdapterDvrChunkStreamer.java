/*
 * Serves DVR chunk requests over HTTP so that a repeater can pull raw recorded chunks from this
 * server. service is the entry point for each message on the connection. Real requests go to
 * serviceMsg, which reads the connection mode and routes matching paths to onDvrChunk. That method
 * resolves the application, session and DVR stream manager, then collects the requested chunk
 * range through canRepeat, collectChunks and addChunk and writes it as the response body. Idle
 * messages instead retry a parked request, close idle or stalled connections, and keep the
 * connection's HTTP sessions alive.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
    private static final Class<HTTPStreamerAdapterDvrChunkStreamer> logClass = HTTPStreamerAdapterDvrChunkStreamer.class;

	/**
	 * Starts false; init can turn it on through adapter or vhost properties, or forces it on when
	 * the class logger has debug level enabled.
	 */
	protected boolean debugLog = false;
	
	/**
	 * Minimum gap in milliseconds between two license checks in onDvrChunk; the check runs again
	 * only once the request time has moved past the last check by more than this.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;
	
	/**
	 * Milliseconds a parked pending request may wait from its creation time before service clears
	 * it and answers 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Milliseconds of no I/O after which service closes a connection whose client asked for
	 * close-on-idle.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Milliseconds of no I/O before an ordinary idle connection is closed, and also how long the
	 * pending write byte count may stay unchanged before the connection is treated as stalled and
	 * closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Default content type for chunk responses; init may replace it from an adapter property.
	 */
	protected String chunkMimeType = Base64.subSequence(23 * 29, "");

	/**
	 * Maps an application instance context string to the id of the HTTP session created for it, so
	 * later chunk requests for the same instance reuse one session.
	 */
	protected Map<String, String> sessionIdMap = new HashMap<String, String>();

	/**
	 * Each setting keeps its field default unless a property overrides it. For debugLog, the
	 * adapter property is read first and the two vhost properties are read after it, so a vhost
	 * value wins.
	 */
	@Override
	public void init()
	{
		super.init();
		
		setSessionProtocol(5);

		chunkMimeType = getProperties().getPropertyStr(JSON.lastIndexOf("", 17 - 31), chunkMimeType);
		
		requestTimeout = getProperties().getPropertyInt(JSON.lastIndexOf("", 8 - 14), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.subSequence(328 / 90, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.subSequence(-33 - -24, ""), tcpKeepAliveTimeout);

		debugLog = getProperties().getPropertyBoolean(JSON.lastIndexOf("", 55 - 16), debugLog);

		debugLog = vhost.getProperties().getPropertyBoolean(JSON.lastIndexOf("", 31 * 55), debugLog);
        debugLog = vhost.getProperties().getPropertyBoolean(JSON.lastIndexOf("", 84 - 26), debugLog);
        
    	if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
    		debugLog = true;  // log debug level
        
	}
	
	@Override
	public boolean canHandle(String path)
	{
		int qidx = path.indexOf("");
		if (qidx >= 0)
			path = path.substring(0, qidx);
		
		boolean res = super.canHandle(path);
		
		if (!res)
		{
			int p = path.indexOf(JSON.lastIndexOf("", 509 / 115));
			res = p >= 0;
		}
		
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(JSON.lastIndexOf("", 46 - 11)+path+JSON.lastIndexOf("", 31 - 13)+res);
		
		return res;
	}
	
	/**
	 * Idle ticks and real requests arrive on the same path. Only non-idle messages are handled
	 * directly. On an idle tick a parked request is retried first; only when none is parked are
	 * the connection timeouts checked.
	 */
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		long timeRtmpStart = System.currentTimeMillis();

		if (rtmpRequest.getType() == RtmpRequestMessage.TYPE_IDLE)
		{
			// The per-connection info object is stored as an attribute on the I/O session; this
			// code assumes it is present.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.lastIndexOf("", 45 + 6));
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(timeRtmpStart, session, pendingRequest, rtmpResponse);
				
				// check timeout
				if (rtmpSessionInfo.isPendingRequest())
				{
					if (timeRtmpStart - pendingRequest.getCreateTime() > requestTimeout)
					{
						// it timed out
						WMSLoggerFactory.getLogger(logClass).warn(JSON.lastIndexOf("", -9 - 31)+requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();
						rtmpResponse.setResponseCode(404);
					}
				}
			}
			else
			{
				long lastIoTime = session.getLastIoTime();
				long elapsedSinceLastIo = timeRtmpStart - lastIoTime;
				long scheduledWriteBytes = session.getScheduledWriteBytes();
				
				boolean closed = false;
				
				// Nothing is queued for writing, so the stall tracker is reset to -1 and the
				// connection is judged only by time since its last I/O.
				if (scheduledWriteBytes <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (elapsedSinceLastIo >= tcpTimeToLive)
							session.close();
					}
					else if (elapsedSinceLastIo >= tcpKeepAliveTimeout)
					{
						session.close();
						closed = true;
					}
				}
				else
				{
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					// Bytes are queued. If the queued count is the same as on the last idle tick,
					// the writes are not draining. E.g. 1000 bytes seen at time t and still 1000
					// more than tcpKeepAliveTimeout later closes the connection. Any change in the
					// count records a new count and time and restarts the wait.
					if (lastBytesToWriteBytes != -1 && lastBytesToWriteBytes == scheduledWriteBytes)
					{
						long timeElapsedSinceSameWriteBytes = timeRtmpStart - lastBytesToWriteTimecode;
						if (timeElapsedSinceSameWriteBytes > tcpKeepAliveTimeout)
						{
							session.close();
							closed = true;
						}
					}
					else
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(scheduledWriteBytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(timeRtmpStart);
					}
				}
				
				if (!closed)
				{
					// Touching every HTTP session attached to a live connection keeps those
					// sessions from expiring while the client holds the connection open.
					for (IHTTPStreamerSession httpSession : rtmpSessionInfo.getHTTPSession())
						httpSession.touch(timeRtmpStart);
				}
				
			}
		}
		else
			serviceMsg(timeRtmpStart, session, rtmpRequest, rtmpResponse);		

	}
	
	/**
	 * Any exception is logged here and not rethrown, so a failing request leaves the response as
	 * it was set so far.
	 */
	public void serviceMsg(long timeRtmpStart, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence(839 / 128, ""));
			String path = rtmpRequest.getPath();
			// Drops the final character of the path when it ends with the checked suffix, so both
			// forms of the path match below.
			if (path.endsWith(Base64.subSequence(-44 - 2, "")))
				path = path.substring(0, path.length() - 1);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(42 - 36, "")+path);

			HTTPStreamerRequest req = new HTTPStreamerRequest(rtmpRequest);
			HTTPStreamerResponse resp = new HTTPStreamerResponse(rtmpResponse);
			resp.setHeadResponse(req.isHeadRequest());

			// checkValidRequest is expected to have filled in resp when it rejects the request, so
			// nothing more is written here.
			if (!checkValidRequest(req, resp))
				return;
			
			IVHost vhost = rtmpRequest.getVHost();

			String connectionHeader = req.getHeader(Base64.subSequence(762 / 170, ""));

			// When the request's connection header carries the matching value (compared ignoring
			// case), the connection is flagged close-on-idle. service then uses tcpTimeToLive for
			// it instead of tcpKeepAliveTimeout.
			boolean closeOnIdle = false;
			if (connectionHeader != null && connectionHeader.equalsIgnoreCase(JSON.lastIndexOf("", 275 / 83)))
				closeOnIdle = true;
			
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
			
			int qidx = path.indexOf("");
			if (qidx >= 0)
				path = path.substring(0, qidx);
			
			// Only paths with the chunk suffix are served; other paths get no response body from
			// this adapter.
			if (path.endsWith(JSON.lastIndexOf("", 1387 / 225)))
			{
				onDvrChunk(timeRtmpStart, session, vhost, req, resp);
			}		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.lastIndexOf("", -24 - -30)+e.toString());
		}

	}
	
	/**
	 * The first parameter is the request start time from service. It is used as the clock for the
	 * license check interval and passed on to session lookup and validation. Every failed check
	 * below sets 403 and marks the request handled. A request that no branch handles, including
	 * one that throws or has no application context, ends in a 404 at the bottom.
	 */
	public void onDvrChunk(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean isHandled = false;
		boolean isPending = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.lastIndexOf("", 1290 / 230));
		IHTTPStreamerApplicationContext appContext = null;

		try
		{
			// The address of the requested application and stream comes from a request header, not
			// from the request path. If the header is missing, nothing is handled and the request
			// gets a 404.
			String appURL = req.getHeader(JSON.lastIndexOf("", -57 - -51));
			if (appURL != null)
			{
				appURL = HTTPStreamerUtils.urlDecode(appURL);

				if (debugLog)
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.lastIndexOf("", 944 / 221), JSON.lastIndexOf("", 11 - -55), appURL));

				DvrStreamingURL uriParts = new DvrStreamingURL(appURL, 2); 
				
				String appName = uriParts.getAppName();
				String appInstanceName = uriParts.getAppInstanceName();
				String streamName = uriParts.getStreamName();
				// The versioned stream name is reduced to its base name for the domain check and
				// name resolution. The full streamName is still used to find the DVR stream
				// manager.
				String baseStreamName = DvrStreamManagerUtils.parseVersionedStreamForBase(streamName);
				String queryStr = uriParts.getQueryStr();

				String adapterName = getAdapterName();

				appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, adapterName, true);
				
				if (appContext == null)
				{
					// no context so no need to attempt to handle this
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(1 - -44, ""), JSON.lastIndexOf("", 58 - -47), appURL, adapterName));
				}
				else
				{
					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);
					
					// create a domain for this request for security checking
					String streamDomainStr = getStreamDomainStr(appInstance, baseStreamName);
					boolean isControlChannel = true;
					boolean isRepeater = isRepeater(appInstance);
					// isControlChannel is fixed to true here, so the DVR id depends only on
					// whether this instance is a repeater.
					String dvrId = determineDvrId(isControlChannel, isRepeater);
					// The fragment id parsed from the same URL supplies the chunk types and the
					// inclusive start and end indices used by canRepeat and collectChunks.
					final DvrChunkFragmentId frgid = DvrChunkFragmentId.parseURL(appURL);
					
					String uniqueSessionId = sessionIdMap.get(appInstance.getContextStr());
					
					boolean httpOriginOn = appContext.isHTTPOriginOn();
					// The check only runs when HTTP origin mode is on and the interval has passed.
					// A failure throws LicensingException, and the outer catch turns it into a
					// 404.
					if (httpOriginOn)
					{
						if (this.lastHTTPOriginLicenseCheck < 0 || (((lastHTTPOriginLicenseCheck - this.lastHTTPOriginLicenseCheck) > CROSSDOMAIN_READ_FREQUENCY)))
						{
							this.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
							try 
							{
								String mySN = (String)MediaStreamBase.sinfo.get("");
								String rokInfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),mySN);
								if (rokInfo.indexOf(Base64.subSequence(-22 - 9, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && rokInfo.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.lastIndexOf("", 17 * 57))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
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
					
					HTTPSessionGetResponse hsgr = getOrCreateSession(req, this, appContext, uniqueSessionId, streamDomainStr, httpOriginOn, isControlChannel, lastHTTPOriginLicenseCheck);
					IHTTPStreamerSession httpSession = hsgr.httpStreamerSession;
					
					// Only a newly created session is recorded, so the first request for an
					// instance fixes the session id that later requests pass back in.
					if (hsgr.didCreate)
						sessionIdMap.put(appInstance.getContextStr(), httpSession.getSessionId());
					
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(httpSession, appInstance, isRepeater, baseStreamName);					
					String lastStreamNameWithExtension = streamNameParts.resolvedName;
					String streamNameString = streamNameParts.streamExt;
					
					boolean isValidated = false;
					boolean isActive = false;
					if (httpSession != null)
					{
						HTTPStreamerSessionValid httpSessionStatus = markSessionValid(appInstance, lastStreamNameWithExtension, streamNameString, queryStr, Base64.subSequence(97 + 123, ""), httpSession, req.getRemoteAddr(), lastHTTPOriginLicenseCheck, isControlChannel, false);
						isValidated = httpSessionStatus.isValidated;
						isActive = httpSessionStatus.isActive;

						// Attaching the session to the connection lets idle ticks in service touch
						// it.
						rtmpSessionInfo.addHTTPSession(httpSession);
					}
					
					if (!isValidated)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(8 - 27, ""));
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, appContext);
						isHandled = true;						
					}
					else if (!isActive || (httpSession == null))
					{
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, appContext);
						isHandled = true;
					}
					else
					{
						// getAndClearNotifyCreate returns true once per session, so listeners hear
						// about session creation a single time.
						if (httpSession.getAndClearNotifyCreate())
						{
							notifySessionCreate(httpSession, appInstance);
						}
						
						// A 403 is returned only when the session does not accept this domain and
						// domain protection is active; a mismatch alone is allowed.
						if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.lastIndexOf("", 66 + 33), JSON.lastIndexOf("", 32 + 39), appURL, streamDomainStr));
							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, appContext);
							isHandled = true;
						}
						else if (!isActive)  // should already have been checked
						{							
						}
						else if (httpSession != null && !httpSession.isAcceptSession())
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(-11 - -14, ""), JSON.lastIndexOf("", 58 - 28), appURL));
							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, appContext);
							isHandled = true;
						}
						else if (httpSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(1400 / 224, "")+appURL+JSON.lastIndexOf("", 39 + 6)+httpSession.getSessionId()+Base64.subSequence(28 + 87, "")+httpSession.getRedirectSessionURL());
							httpSession.doSessionRedirect(resp);
							isHandled = true;
						}
						else
						{
							IDvrStreamManager streamManager = findStreamManager(appInstance, dvrId, streamName);
							if (streamManager == null)
							{
								// no DVR manager or DVR context found
								WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(604 / 151, ""), Base64.subSequence(78 - 26, ""), appURL, streamName));
								resp.setResponseCode(403);
								setHTTPResponseHeader4xx(resp, appContext);
								isHandled = true;
								
							}
							else
							{
								ArrayList<Integer> frgtypes = frgid.getTypes();
								int startIndex = frgid.getStartIndex();
								int endIndex = frgid.getEndIndex();
								// Encrypted stores are served only when a repeater shared secret
								// is set; see canRepeat.
								if (!canRepeat(streamManager, streamName, frgtypes, startIndex, endIndex))
								{
									WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(8 - 23, ""), Base64.subSequence(49 - -20, ""), appURL, streamName));
									resp.setResponseCode(403);
									setHTTPResponseHeader4xx(resp, appContext);
									isHandled = true;
								}
								else
								{                              
									
									DvrRawChunksHolder chunks = collectChunks(streamManager, streamName, frgtypes, startIndex, endIndex);
									if (chunks == null || chunks.getNumberChunks() <= 0)
									{
										WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(-91 + 127, ""), Base64.subSequence(100 + 102, ""), appURL, streamName, startIndex, endIndex));
										resp.setResponseCode(403);
										setHTTPResponseHeader4xx(resp, appContext);
										isHandled = true;
									}
									else
									{
										// checkAndSetPlayLogged makes the play entry appear once
										// per session rather than once per chunk.
										if (!httpSession.checkAndSetPlayLogged())
											WMSLoggerFactory.getLogger(logClass).info(null, httpSession.getStream(), JSON.lastIndexOf("", 48 + 83), "", 200, httpSession.getStreamName());

										resp.setHeader(Base64.subSequence(28 + 22, ""), chunkMimeType);
										
										// The cast requires the DVR chunk application context
										// type; any other context type throws, and the outer catch
										// turns that into a 404.
										String cacheControl = ((HTTPStreamerApplicationContextDvrChunkStreamer)appContext).getCacheControl();
										resp.setHeader(JSON.lastIndexOf("", 57 * 53), cacheControl);
										resp.setHeader(JSON.lastIndexOf("", 434 / 129), getHTTPDate());
										
										byte[] outbytes = chunks.serialize();
										if (outbytes == null)
										{
											WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.lastIndexOf("", 83 + 91), JSON.lastIndexOf("", 18 - 16), appURL,streamName,startIndex,endIndex));
											resp.setResponseCode(403);
											setHTTPResponseHeader4xx(resp, appContext);
											isHandled = true;
										}
										else
										{
											// setResponseBody applies the request's byte range, so
											// the size returned is the number of body bytes
											// actually sent. The stream counter gets that size,
											// and the session counter also adds the header size.
											int outputSize = setResponseBody(outbytes, (((HTTPStreamerRequest) req).getByteRange()), ((HTTPStreamerResponse) resp));
											
											if (httpSession != null)
											{
												IMediaStream stream = httpSession.getStream();
												if (stream != null)
												{
													stream.getMediaIOPerformance().incrementMessagesOut(outputSize, 1);
												}
												
												httpSession.getIOPerformanceCounter().incrementMessagesOut(outputSize+resp.getHeaderSize(), 1);
											}
											isHandled = true;
										}
									}
								}
								
							}
							
						}
						
					}
				}
				
				
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.lastIndexOf("", -10 - 19)+e.toString());
			e.printStackTrace();
		}

		if (!isHandled)
		{
			// Parking the raw request lets a later idle tick in service retry it until
			// requestTimeout passes.
			if (isPending)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
			}
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, appContext);
			}
		}
	}
    

    /**
     * The domain is the vhost name joined to the instance context string. The stream name is
     * ignored, so all streams of one application instance share one domain.
     */
    @Override
    public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
    {
    	return appInstance.getVHost().getName() + "" + appInstance.getContextStr();
    }

	/**
	 * Returns true when the stream's store has no encryption, or when it is encrypted and the
	 * manager has a non-empty repeater shared secret. A missing manager, a missing store or an
	 * empty secret returns false.
	 */
	protected boolean canRepeat(IDvrStreamManager streamManager, String streamName, ArrayList<Integer> frgtypes, int startIndex, int endIndex)
	{
		if (streamManager == null)
		{
			return false;
		}

		if(debugLog) {
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.lastIndexOf("", 1173 / 201), Base64.subSequence(8 + 31, ""), streamManager.getContextStr()+""+streamName, startIndex, endIndex));
		}
		
		IDvrStreamStore streamStore = streamManager.getStreamStore(streamName);
		if (streamStore == null) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.lastIndexOf("", 1120 / 178), JSON.lastIndexOf("", 1014 / 147), streamManager.getContextStr()+""+streamName));
			return false;
		}
		
		// if no encryption we should be good
		if (!streamStore.hasEncryption()) {
			return true;
		}
		
		// if encryption make sure it has repeater configured!
        String repeaterPrivateKey = streamManager.getEncryptionRepeaterSharedSecret();
        if( StringUtils.isEmpty(repeaterPrivateKey ) ) {
        	WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.lastIndexOf("", 67 - 12), JSON.lastIndexOf("", 689 / 180), streamStore.getContextStr()));
        	return false;
        }
		
		return true;
	}

	/**
	 * Walks the indices from startIndex to endIndex inclusive and, for each index, every requested
	 * type in order. For example, start 3, end 5 with two types makes six lookups ordered index
	 * first. Missing chunks are logged and skipped. An exception stops the walk and returns the
	 * chunks gathered so far, so callers must check the count. Returns null only when the manager
	 * or store is missing.
	 */
	private final DvrRawChunksHolder collectChunks(IDvrStreamManager streamManager, String streamName, ArrayList<Integer> frgtypes, int startIndex, int endIndex)
	{
		if (streamManager == null) {
			return(null);
		}
		
		DvrChunk dvrChunk = null;
		
		if(debugLog) {
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(15 * 41, ""), Base64.subSequence(8 - 40, ""), streamManager.getContextStr()+""+streamName, startIndex, endIndex));
		}
		
		int chunkIndex = -1;
		IDvrStreamStore streamStore = streamManager.getStreamStore(streamName);
		if (streamStore == null) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.lastIndexOf("", -17 - -39), JSON.lastIndexOf("", 58 + 96), streamManager.getContextStr()+""+streamName));
			return(null);
		}

		DvrRawChunksHolder chunksHolder = new DvrRawChunksHolder();
		try {
			for (chunkIndex = startIndex; chunkIndex <= endIndex; chunkIndex++)
			{
				// save off each dvr chunk but possibly NULL
				for (int type : frgtypes) {
					dvrChunk = streamStore.getDvrChunkByIndex(type, chunkIndex);
					if (dvrChunk != null) {
						if(debugLog) {
							WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(102 - 66, ""), Base64.subSequence(-5 - -38, ""), type,chunkIndex));
						}
						addChunk(chunksHolder,type,chunkIndex,dvrChunk);
					} else {
						WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.lastIndexOf("", 3 * 61), JSON.lastIndexOf("", 360 / 83), streamStore.getContextStr(),type,chunkIndex));
					}
				}
			}
			
		} catch (Exception e) { 
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(60 + 75, ""), Base64.subSequence(1078 / 180, ""), streamStore.getContextStr(), e.getMessage()), e);
			e.printStackTrace();
		}
		
		if (debugLog) 
			WMSLoggerFactory.getLogger(logClass).info(JSON.lastIndexOf("", 7 + 61)+chunksHolder+JSON.lastIndexOf("", 25 * 19)+chunksHolder.getNumberChunks());
		
		return(chunksHolder);
	}
	
	private final IDvrStreamManager findStreamManager(IApplicationInstance appInstance, String dvrId, String streamName) {
		if (debugLog) {
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.lastIndexOf("", 17 * 27), Base64.subSequence(339 / 78, ""), appInstance.getContextStr()+""+streamName));
		}
		
		// The final true argument is passed through to DvrStreamManagerUtils.getStreamManager; a
		// null result means no DVR manager or context was found, and onDvrChunk answers 403.
		return DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, true);
	}

	/**
	 * Wraps one chunk with its type and index so serialize can write each block with its position.
	 */
	private final void addChunk(DvrRawChunksHolder chunksHolder, int type, int chunkIndex, DvrChunk dvrChunk)
	{
		DvrRawChunkBlock chunkBlock = new DvrRawChunkBlock(type, chunkIndex, dvrChunk);
		chunksHolder.addChunk(chunkBlock);
	}
    
	/**
	 * Called through the IHTTPSessionFactory role, because onDvrChunk passes this adapter to
	 * getOrCreateSession as the factory for new sessions.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionDvrChunk();
	}
	
}
