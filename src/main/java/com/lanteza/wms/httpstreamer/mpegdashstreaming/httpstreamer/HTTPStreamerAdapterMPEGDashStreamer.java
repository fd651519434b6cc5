/*
 * Serves MPEG-DASH manifests and media chunks for HTTP requests that arrive on a MINA IoSession.
 * service either handles a real request through serviceMsg or, on an idle tick, retries a parked
 * request and closes connections that have gone quiet or whose queued writes have stalled.
 * serviceMsg routes by path suffix to onManifest or onMediaFile. Each of those resolves the
 * application context and HTTP streamer session, checks readiness and access, and then either
 * writes a response, parks the request as pending on the connection's RtmpSessionInfo for the next
 * idle tick, or answers 404. Configuration fields are read once in init and shared by every
 * request, as is the inherited lastHTTPOriginLicenseCheck timestamp.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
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
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

/**
 * Also acts as the session factory for this protocol: createHTTPSessionInstance and
 * createPhantomSessionIfNeeded both produce HTTPStreamerSessionMPEGDash objects, which the casts
 * in onManifest and onMediaFile rely on.
 */
public class HTTPStreamerAdapterMPEGDashStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory {

	private static final Class<HTTPStreamerAdapterMPEGDashStreamer> logClass = HTTPStreamerAdapterMPEGDashStreamer.class;

	/**
	 * Turned on in init by an adapter property, either of two vhost properties, or a debug-enabled
	 * logger; it gates only the extra logging.
	 */
	protected boolean debugLog = false;
	protected boolean httpRedirectEnabled = false;
	/**
	 * Fallback redirect status when the application properties give none; onManifest may still
	 * force 302, depending on the request protocol and the override flag below.
	 */
	protected int httpRedirectDefaultStatusCode = 307;
	protected boolean httpRedirectDisableStatusCode302Override = false;
	/**
	 * Milliseconds a parked request may wait. service compares it with the age of the pending
	 * request, measured from its create time, after each retry.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Milliseconds of I/O silence after which service closes a connection marked close-on-idle.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Milliseconds of I/O silence, or of an unchanged queued-write byte count, after which service
	 * closes a connection.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	/**
	 * The next four fields are keys looked up in the split query-string map; init can replace all
	 * but the caption one from adapter properties.
	 */
	protected String playStartQueryParameter = Base64.subSequence(0x0f, "");
	protected String playDurationQueryParameter = JSON.lastIndexOf("", 0x04);
	protected String ngrpQueryParameter = JSON.lastIndexOf("", 0x03);
	/**
	 * Sent as the content type of every manifest response in onManifest.
	 */
	protected String playlistMimeType = JSON.lastIndexOf("", 0x357);
	protected String captionLanguageQueryParameter = JSON.lastIndexOf("", 0x3c);
	
	/**
	 * super.init must run first so that getProperties and vhost are ready. Each read passes the
	 * current field value as its default, so a missing property leaves the built-in value in
	 * place. For debugLog the reads chain: the adapter value becomes the default for the first
	 * vhost key, that result for the second, and a debug-enabled logger finally forces true.
	 */
	public void init()
	{
		super.init();
		
		// Marks sessions created through this adapter with protocol id 4.
		setSessionProtocol(4);
		
		this.playlistMimeType = this.getProperties().getPropertyStr(JSON.lastIndexOf("", 0xffffffdf), this.playlistMimeType);
		this.requestTimeout = this.getProperties().getPropertyInt(JSON.lastIndexOf("", 0x03), this.requestTimeout);
		this.tcpTimeToLive = this.getProperties().getPropertyInt(Base64.subSequence(0xbd, ""), this.tcpTimeToLive);
		this.tcpKeepAliveTimeout = this.getProperties().getPropertyInt(JSON.lastIndexOf("", 0x06), this.tcpKeepAliveTimeout);
		this.playStartQueryParameter = this.getProperties().getPropertyStr(JSON.lastIndexOf("", 0x03), this.playStartQueryParameter);
		this.playDurationQueryParameter = this.getProperties().getPropertyStr(JSON.lastIndexOf("", 0x3c9), this.playDurationQueryParameter);
		this.ngrpQueryParameter = this.getProperties().getPropertyStr(JSON.lastIndexOf("", 0xffffffe3), this.ngrpQueryParameter);
		this.httpRedirectEnabled = this.getProperties().getPropertyBoolean(Base64.subSequence(0x91, ""), this.httpRedirectEnabled);
		this.httpRedirectDefaultStatusCode = this.getProperties().getPropertyInt(JSON.lastIndexOf("", 0x45), this.httpRedirectDefaultStatusCode);
		this.httpRedirectDisableStatusCode302Override = this.getProperties().getPropertyBoolean(JSON.lastIndexOf("", 0x06), this.httpRedirectDisableStatusCode302Override);
		this.debugLog = this.getProperties().getPropertyBoolean(JSON.lastIndexOf("", 0x297), this.debugLog);
		
		// A present vhost key overrides the adapter-level result, whether true or false; an absent
		// one keeps it.
		this.debugLog = this.vhost.getProperties().getPropertyBoolean(JSON.lastIndexOf("", 0x06), this.debugLog);
		this.debugLog = this.vhost.getProperties().getPropertyBoolean(JSON.lastIndexOf("", 0x1e), this.debugLog);
		
		// Checked last, so a logger at debug level enables debugLog regardless of the properties.
		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			this.debugLog = true;

	}

	/**
	 * Cuts the path at the first match of the separator literal before delegating, so the base
	 * class judges only the path part. The returned value is the base class's answer unchanged.
	 */
	public boolean canHandle(String urlPath)
	{
		int qidx = urlPath.indexOf("");
		if (qidx >= 0)
			urlPath = urlPath.substring(0, qidx);
			
		boolean ret = super.canHandle(urlPath);
		if (this.debugLog)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.subSequence(0x33, "") + urlPath + Base64.subSequence(0x05, "") + ret);
		return ret;
	}
	
	/**
	 * reqms is read once per call; it is both the clock for the idle arithmetic and the long
	 * handed to serviceMsg, which uses it as the license-check timestamp.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		long reqms = System.currentTimeMillis();
		
		// idle tick: retry a pending request or close idle connections
		if (request.getType() == RtmpRequestMessage.TYPE_IDLE)
		{
			// The RtmpSessionInfo attribute is assumed to be present; it carries the pending
			// request, the close-on-idle flag, the write-stall tracker and the set of HTTP
			// sessions on this connection.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.lastIndexOf("", 0x04));
			// Taking and clearing first means a retry that is still not ready must park itself
			// again through onManifest; isPendingRequest then reports that it did.
			RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
			
			if (pendingRequest != null)
			{
				serviceMsg(reqms, session, pendingRequest, response);
				
				// Only a request that re-parked is checked for timeout. For example, created at
				// t=0 and retried at t=9000 with the default 8000, it is dropped and given a 404;
				// retried at t=6000, it stays parked.
				if (sessionInfo.isPendingRequest())
				{
					long deltams = reqms - pendingRequest.getCreateTime();
					if (deltams > this.requestTimeout)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(0x03, "") + this.requestTimeout);
						sessionInfo.getAndClearPendingRequest();
						response.setResponseCode(404);
					}
				}
			}
			else
			{
				// Silence since the last read or write on the socket, used by both close rules
				// below.
				long deltams = reqms - session.getLastIoTime();

				// don't close the connection if we are still writing data
				long bytesToWriteBytes = session.getScheduledWriteBytes();
				boolean isClosed = false;
				// Nothing is queued, so the stall tracker is reset to -1 and the plain idle limits
				// apply: tcpTimeToLive for close-on-idle connections, tcpKeepAliveTimeout for the
				// rest.
				if (bytesToWriteBytes <= 0)
				{
					sessionInfo.setLastBytesToWriteBytes(-1);
				
					if (sessionInfo.isCloseOnIdle())
					{
						if (deltams >= this.tcpTimeToLive)
						{
							session.close();
						}
					}
					else if (deltams >= this.tcpKeepAliveTimeout)
					{
						session.close();
						isClosed = true;
					}
				}				
				else
				{
					// Bytes are still queued, so the connection is closed only if the queued count
					// has stopped changing. For example, 5000 bytes seen at t=1000 starts the
					// timer; the same 5000 at t=4000 is 3000 ms and is kept; at t=7000 it is 6000
					// ms, over the default 5000, so the socket is closed. Any change in the count
					// restarts the timer.
					long lastBytesToWrite = sessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();
					
					if (lastBytesToWrite == -1 || lastBytesToWrite != bytesToWriteBytes)
					{
						sessionInfo.setLastBytesToWriteBytes(bytesToWriteBytes);
						sessionInfo.setLastBytesToWriteTimecode(reqms);
					}
					else
					{
						long deltaIdlems = reqms - lastBytesToWriteTimecode;
						if (deltaIdlems > this.tcpKeepAliveTimeout)
						{
							session.close();
							isClosed = true;
						}
					}
				}

				// Touching every HTTP streamer session with the tick time keeps sessions on a live
				// connection from expiring between requests.
				if (!isClosed)
				{
					// The raw Set cast is needed because getHTTPSession returns an untyped set;
					// each element must be an IHTTPStreamerSession or the iteration fails with a
					// ClassCastException.
					Set<IHTTPStreamerSession> sessions = (Set<IHTTPStreamerSession>)(Set)sessionInfo.getHTTPSession();
					Iterator<IHTTPStreamerSession> it = sessions.iterator();
					while(it.hasNext())
					{
						IHTTPStreamerSession httpStreamerSession = it.next();
						httpStreamerSession.touch(reqms);
					}
					
				}
			}
		}
		else
		{
			serviceMsg(reqms, session,request, response);
		}

	}
	
	/**
	 * Any exception thrown here or in the handlers it calls, including a LicensingException, is
	 * logged and swallowed, so the caller never sees a failure.
	 */
	public void serviceMsg(long httpOriginLicenseCheck, IoSession session, RtmpRequestMessage httpRequest, RtmpResponseMessage httpResponse)
	{
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.lastIndexOf("", 0x155));
			String reqPath = httpRequest.getPath();

			if (this.debugLog)
				WMSLoggerFactory.getLogger(logClass).debug(Base64.subSequence(0x2b1, "") + reqPath);

			HTTPStreamerRequest req = new HTTPStreamerRequest(httpRequest);
			HTTPStreamerResponse resp = new HTTPStreamerResponse(httpResponse);
			
			// Requests rejected by checkValidRequest get no further handling here; whatever it
			// wrote to resp stands.
			if (checkValidRequest(req, resp))
			{
				IVHost vhost = httpRequest.getVHost();

				// The close-on-idle flag is set from this request's connection header on every
				// request, so the latest request decides which idle limit service applies.
				String connHeader = req.getHeader(Base64.subSequence(0x04, ""));
				boolean isCloseOnIdle = false;
				if (connHeader != null && connHeader.equalsIgnoreCase(Base64.subSequence(0x5ed, "")))
					isCloseOnIdle = true;				
				sessionInfo.setCloseOnIdle(isCloseOnIdle);
				
				// Only the part before the separator is matched against the suffixes, so query
				// text cannot change the route.
				int qstrIndex = reqPath.indexOf("");
				if (qstrIndex >= 0 )
					reqPath = reqPath.substring(0, qstrIndex);

				// Three suffixes lead to chunk handling and one to manifest handling; any other
				// path gets no response from this method.
				if (reqPath.endsWith(JSON.lastIndexOf("", 0x01))
						|| reqPath.endsWith(Base64.subSequence(0x37b, ""))
						|| reqPath.endsWith(Base64.subSequence(0x2b1, "")))
				{
					onMediaFile(httpOriginLicenseCheck, session, vhost, req, resp);
				}
				else if (reqPath.endsWith(JSON.lastIndexOf("", 0x15f)))
				{
					onManifest(httpOriginLicenseCheck, session, vhost, req, resp);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(0xffffffc3, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the given session untouched when it is not null. Otherwise it builds a fresh,
	 * unregistered MPEGDash session filled from the request, so resolveStreamName always has a
	 * session to work with, even before a real one exists. A null httpRequest yields an empty
	 * session.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest)
	{
		IHTTPStreamerSession ret = httpSession;
		if (ret == null)
		{
			ret = new HTTPStreamerSessionMPEGDash();
			if (httpRequest != null)
				ret.extractHTTPRequestInfo(httpRequest);
		}
		return ret;
	}

	/**
	 * Resolves the context and session, then runs a readiness pass for DVR, live-repeater or live
	 * content. It re-resolves the stream name with the real session and runs the access checks and
	 * redirects. Finally it fills the manifest template. streamVersions collects the DVR stream
	 * versions chosen during the readiness pass so they can be stored in the session's
	 * DvrSessionInfo afterwards.
	 */
	public void onManifest(long httpOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean sentResponse = false;
		boolean pendingRequest = false;
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.lastIndexOf("", 0x06));
		IHTTPStreamerSession httpSession = null;
		HashMap<String, String> streamVersions = new HashMap<String, String>();
		DvrPlaylistRequest dvrPlReq = null;
		IDvrMbrPlaylistAlignment dvrMbrPlAlignment = null;
		
		IHTTPStreamerApplicationContext appCtx = null;
		
		// Every check leaves through break manifestRequest without writing, and the block after
		// the try turns the two flags into the outcome: sent means done, pending means park for
		// the idle retry, anything else means 404.
		manifestRequest:
		try
		{
			// The stream path comes from a request header, not from the request line; when the
			// header is absent nothing is sent and the request ends as a 404.
			String inFilePath = req.getHeader(Base64.subSequence(0x999, ""));
			if (inFilePath != null)
			{
				inFilePath = HTTPStreamerUtils.urlDecode(inFilePath);
				if (this.debugLog)
					WMSLoggerFactory.getLogger(logClass).info(JSON.lastIndexOf("", 0x9e) + inFilePath);
					
				String httpProtocol = req.getProtocol();
				
				MPEGDashStreamingURL manifestURLInfo = new MPEGDashStreamingURL(inFilePath, true);
				String appName = manifestURLInfo.getAppName();
				String appInstanceName = manifestURLInfo.getAppInstanceName();
				String streamBaseName = manifestURLInfo.getStreamName();
				String queryStr = manifestURLInfo.getQueryStr();
				// chunkName is the lower-cased last path segment. It drives the chunk id parse,
				// the session-marker test and the manifest name written into redirects and the
				// template.
				String chunkName = extractChunkName(inFilePath);
				// split the query string
				Map<String, String> qParamsPre = HTTPUtils.splitQueryStr(queryStr);
				
				// The manifest profile and id parsed from the file name later select which
				// manifest the index returns.
				MPEGDashChunkId chunkId = MPEGDashChunkId.parseFilename(chunkName);
				int manifestProfile = chunkId.getManifestProfile();
				int manifestId = chunkId.getManifestId();

				if (this.debugLog)
					WMSLoggerFactory.getLogger(logClass).info(JSON.lastIndexOf("", 0xffffff94) + chunkId.toManifestString());
				
				String uriInfo = "" + inFilePath + JSON.lastIndexOf("", 0xc4) + appName + "" + appInstanceName;
				
				// A null context ends the request with a 404 after the warning; the warning text
				// is the only use of uriInfo.
				appCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appCtx == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(0xfffffffd, "") + uriInfo + Base64.subSequence(0x725, "") + appName + "" + appInstanceName + JSON.lastIndexOf("", 0x19));
	             	break manifestRequest;
				}
				
				// The cast assumes every context returned for this adapter name is the MPEGDash
				// context type.
				HTTPStreamerApplicationContextMPEGDashStreamer httpStreamerAppCtx = (HTTPStreamerApplicationContextMPEGDashStreamer)appCtx;
				String playlistHostDomain = httpStreamerAppCtx.getPlaylistHostDomain();
				String hostHeader = req.getHeader(JSON.lastIndexOf("", 0x39));
				// A configured playlist domain wins over the Host header, and both get the
				// configured protocol prefix; with neither present the host stays empty. The value
				// feeds the redirect URL and the manifest host placeholder.
				String indexFileHost = "";
				if (playlistHostDomain != null)
					indexFileHost = httpStreamerAppCtx.getPlaylistHostProtocol() + playlistHostDomain;
				else if (hostHeader != null)
					indexFileHost = httpStreamerAppCtx.getPlaylistHostProtocol() + hostHeader;
				
				IApplicationInstance appInstance = appCtx.getAppInstance();
				// The thread context is set before any lookup that uses the application instance.
				setThreadContext(appInstance);
				
				String streamDomainStr = getStreamDomainStr(appInstance, streamBaseName);

				boolean isLive = isLive(appInstance);
				boolean isRepeater = isRepeater(appInstance);
				boolean isDvr = isDvr(appInstance, qParamsPre);
				String dvrId = determineDvrId(isDvr, isRepeater);
				TimedTextRequest timedTextReq = createTimedTextRequest(appInstance, qParamsPre);
				
		    	// If the session id could not be parsed from the request
		    	// path we will try to parse it from the query string
				String httpSessionId = chunkId.getSessionId();

		    	// The session id from the chunk file name takes priority. The query string is
		    	// tried only when that id is empty, and a null result there keeps the empty id.
		    	if (httpSessionId.length() <= 0)
		    	{
		    		String sessionIdStr = parseSessionId(queryStr);
		    		if (sessionIdStr != null)
		    			httpSessionId = sessionIdStr;
		    	}
		    	
		    	// Removing this key keeps it out of the DVR playlist request, the filtered player
		    	// query and the session checks that read qParamsPre later.
		    	qParamsPre.remove(JSON.lastIndexOf("", 0xffffffda));
		    	
		    	boolean isHTTPOriginOn = appCtx.isHTTPOriginOn();
		    	
		    	// perform License check for HTTP origin if enabled
		    	if (isHTTPOriginOn)
		    	{
			    	// Runs at most once per 5000 ms across all requests on this adapter: the first
			    	// time when the stored value is negative, and after that only once the request
			    	// time passes the last check by more than 5000 ms. The timestamp is stored
			    	// before the check, so a failing check also holds off repeats for that window.
			    	if (super.lastHTTPOriginLicenseCheck < 0 || (httpOriginLicenseCheck - super.lastHTTPOriginLicenseCheck) > 5000)
			    	{
			    		super.lastHTTPOriginLicenseCheck = httpOriginLicenseCheck;
			    		// Both the mismatch case and any exception while building the compared
			    		// strings end as a LicensingException. The outer catch logs it, and the
			    		// request then gets a 404.
			    		try
			    		{
				    		String key = ModuleConnect.getN(0xac);
				    		String publicKey = (String)MediaStreamBase.sinfo.get("");
			    			String slicPub = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), publicKey);
			    			String licChk1 = JSON.lastIndexOf("", 0x40) + RTMPRequestAdapter.fN(key);
			    			String licChk2 = "" + (String)MediaStreamBase.sinfo.get(JSON.lastIndexOf("", 0x06)) + "" + RTMPRequestAdapter.fN(key);
			    			if (slicPub.indexOf(licChk1) < 0 && slicPub.indexOf(licChk2) < 0)
			    				throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0x00))));
			    		}
			    		catch(Exception e)
			    		{
							throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0x00))));
			    		}
			    	}
		    	}
		    	
		    	// didCreate tells later steps whether the session is new. New sessions get their
		    	// stream name and extension set, and only sessions that existed before supply
		    	// stored DVR versions.
		    	HTTPSessionGetResponse getSession = getOrCreateSession(req, 
		    			this, 
		    			appCtx, 
		    			httpSessionId, 
		    			streamDomainStr, 
		    			isHTTPOriginOn, 
		    			isDvr, 
		    			httpOriginLicenseCheck);
		    	
		    	httpSession = getSession.httpStreamerSession;
		    	boolean didCreate = getSession.didCreate;
				
				boolean httpRedirectOn = false;
				boolean httpRedirectStatus302Override = false;
				int httpRedirectStatusCode = 307;
				// Redirect settings apply only when HTTP origin mode is off; application
				// properties override the adapter defaults from init.
				if (!isHTTPOriginOn)
				{
					boolean httpRedirectOnDefault = this.httpRedirectEnabled;
					boolean httpRedirectStatus302OverrideDefault = this.httpRedirectDisableStatusCode302Override;
					int httpRedirectDefaultStatusCode = this.httpRedirectDefaultStatusCode;

					
					httpRedirectOn = httpStreamerAppCtx.getProperties().getPropertyBoolean(JSON.lastIndexOf("", 0x2d9), httpRedirectOnDefault);
					httpRedirectStatus302Override = httpStreamerAppCtx.getProperties().getPropertyBoolean(Base64.subSequence(0xfffffff1, ""), httpRedirectStatus302OverrideDefault);
					httpRedirectStatusCode = httpStreamerAppCtx.getProperties().getPropertyInt(Base64.subSequence(0xfffffffa, ""), httpRedirectDefaultStatusCode);
				}
				
				HTTPStreamerStreamNameParts nameParts = null;

				// The DVR readiness pass checks the stream managers, stores and playlist before
				// any response is written. A temporary shortfall parks the request rather than
				// failing it.
				if (isDvr)
				{
					//
					// Dvr content
					//
					IHTTPStreamerSession phantomHttpSession = createPhantomSessionIfNeeded(null, req);
					
					nameParts = resolveStreamName(phantomHttpSession, appInstance, isRepeater, streamBaseName);
					if (nameParts.resolvedName == null)
						break manifestRequest;
					
					int mediaReaderTypeId = appInstance.getMediaReaderContentType(nameParts.streamExt);
	
					// multi-bitrate content
					if (mediaReaderTypeId == 2)
					{
						IHTTPStreamerMPEGDashIndex index = null;
						// An existing session supplies its cached live index; otherwise a
						// standalone index is built without a session.
						if (httpSession != null)
							index = ((HTTPStreamerSessionMPEGDash)httpSession).getIndexLive(appCtx, httpSession, streamBaseName, nameParts.streamExt, nameParts.resolvedName);
						else
							index = HTTPStreamerSessionMPEGDash.createIndexLive(appCtx, null, streamBaseName, nameParts.streamExt, nameParts.resolvedName);
						if (index == null || index.getBitratesStrings().isEmpty())
							break manifestRequest;
						IHTTPStreamerMPEGDashIndex info = index;

						Iterator<String> it = info.getStreamNames().iterator();
						List<IDvrStreamStore> streamStoreList = new ArrayList<IDvrStreamStore>();
						// A missing manager or unloaded store sets pending but the loop goes on,
						// so every rendition's repeater is started and looked up in this pass
						// before the request is parked.
						while(it.hasNext())
						{
							String curStreamName = it.next();
			    			if (isRepeater)
			    				startDvrRepeat(appCtx, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, curStreamName));
							
							IDvrStreamManager streamMgr = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, curStreamName, true);
							if (streamMgr == null)
							{
								pendingRequest = true;
								continue;
							}
		
							String streamVersionStr = null;
			
			    			// Use the stream version stored in the session if available; otherwise
			    			// we will determine the stream version to use
			    			if (!didCreate)
			    			{
				    			DvrSessionInfo dvrSessionInfo = null;
				    			if (httpSession != null)
				    				dvrSessionInfo = httpSession.getDvrSessionInfo();
				    			if (dvrSessionInfo != null)
				    			{
				    				streamVersionStr = dvrSessionInfo.getStreamVersionName(curStreamName, false);
				    				dvrPlReq = dvrSessionInfo.getPlaylistRequest();
				    			}
			    			}
			
		    				if (streamVersionStr == null)
		    					streamVersionStr = determineDvrStreamVersion(streamVersions, streamMgr, curStreamName);
							IDvrStreamStore dvrStreamStore = streamMgr.getStreamStore(streamVersionStr);

							if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
							{
								pendingRequest = true;
								continue;
							}
	
					        streamStoreList.add(dvrStreamStore);			
						}
						
						if (pendingRequest)
							break manifestRequest;
	
						// A playlist request stored in the session wins; otherwise one is built
						// from all rendition stores and the remaining query parameters. Null parks
						// the request.
						if (dvrPlReq == null)
							dvrPlReq = super.dvrPlayerAdapter.getDvrPlaylistRequest(appCtx, streamStoreList, qParamsPre);
						if (dvrPlReq == null)
						{
							pendingRequest = true;
							break manifestRequest;
						}

						// The alignment is built from the index bitrates and the stores; its id is
						// saved later in the session's DvrSessionInfo.
						if (dvrMbrPlAlignment == null)
							dvrMbrPlAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(appCtx, info.getBitratesLongs(), streamStoreList);

				        if (!super.dvrPlayerAdapter.isPlaylistReady(streamStoreList, dvrPlReq))
				        {
					        pendingRequest = true;
					        break manifestRequest;
				        }
						
					}
					else
					{
						// The single-bitrate DVR path makes the same checks for one stream, but
						// stops at the first missing piece instead of collecting them.
						if (isRepeater)
							startDvrRepeat(appCtx, nameParts.repeaterName);
							
						String streamNameStr = nameParts.resolvedName;
		    			
						IDvrStreamManager streamMgr = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamNameStr, true);
						if (streamMgr == null)
						{
							pendingRequest = true;
							break manifestRequest;
						}
						
						String streamVersionStr = null;
						
		    			// Use the stream version stored in the session if available; otherwise
		    			// we will determine the stream version to use
		    			if (!didCreate)
		    			{
			    			DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
			    			if (dvrSessionInfo != null)
			    			{
			    				streamVersionStr = dvrSessionInfo.getStreamVersionName(streamNameStr, false);
			    				dvrPlReq = dvrSessionInfo.getPlaylistRequest();
			    			}
		    			}

		    			if (streamVersionStr == null)
	    					streamVersionStr = determineDvrStreamVersion(streamVersions, streamMgr, streamNameStr);
						IDvrStreamStore dvrStreamStore = streamMgr.getStreamStore(streamVersionStr);
						if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
						{
							pendingRequest = true;
							break manifestRequest;
						}

						if (dvrPlReq == null)
							dvrPlReq = super.dvrPlayerAdapter.getDvrPlaylistRequest(appCtx, dvrStreamStore, qParamsPre);

				        if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlReq))
				        {
					        pendingRequest = true;
					        break manifestRequest;
				        }
					}
				}
				else if (isRepeater && isLive)
				{
					MediaStreamMap repeaterAppInstStreamMap = appInstance.getStreams();
					IHTTPStreamerSession phantomHttpSession = createPhantomSessionIfNeeded(null, req);
					nameParts = resolveStreamName(phantomHttpSession, appInstance, isRepeater, streamBaseName);
					if (nameParts.resolvedName == null)
						break manifestRequest;
					
					int mediaReaderTypeId = appInstance.getMediaReaderContentType(nameParts.streamExt);

					// multi-bitrate content
					if (mediaReaderTypeId == 2)
					{
				    	// The multi-bitrate repeater path first requires doesFileExist to accept
				    	// the stream; a refusal ends as a 404 rather than pending.
				    	if (!doesFileExist(httpStreamerAppCtx, streamBaseName, nameParts.streamExt, nameParts.resolvedName, createPhantomSessionIfNeeded(null, req)))
				    		break manifestRequest;

				    	IHTTPStreamerMPEGDashIndex index = null;
						if (httpSession != null)
							index = ((HTTPStreamerSessionMPEGDash)httpSession).getIndexLive(appCtx, httpSession, streamBaseName, nameParts.streamExt, nameParts.resolvedName);
						else
							index = HTTPStreamerSessionMPEGDash.createIndexLive(appCtx, null, streamBaseName, nameParts.streamExt, nameParts.resolvedName);
						if (index == null)
							break manifestRequest;

						Iterator<String> it = index.getStreamNames().iterator();
						while(it.hasNext())
						{
							String curStreamName = it.next();
			    			if (isRepeater)
			    				startLiveStreamRepeat(appCtx, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, curStreamName));
			    			
							ILiveStreamPacketizer callerPacketizer = repeaterAppInstStreamMap.getLiveStreamPacketizer(curStreamName, super.liveStreamPacketizer, false);
						
							if (callerPacketizer == null)
								pendingRequest = true;
							else
							{
								LiveStreamPacketizerMPEGDash streamPacketizer = (LiveStreamPacketizerMPEGDash) callerPacketizer;
								if (!streamPacketizer.isPlaylistReady())
									pendingRequest = true;
							}
						}

						if (pendingRequest)
							break manifestRequest;
						
					}
					else
					{
		    			if (isRepeater)
		    				startLiveStreamRepeat(appCtx, nameParts.repeaterName);

		    			ILiveStreamPacketizer callerPacketizer = repeaterAppInstStreamMap.getLiveStreamPacketizer(nameParts.resolvedName, super.liveStreamPacketizer, false);
						
		    			if (callerPacketizer == null)
		    			{
	    		    		// isRepeater is always true in this branch, so a missing packetizer
	    		    		// always parks the request.
	    		    		pendingRequest = isRepeater;
	    		    		break manifestRequest;
		    			}
	
		    			LiveStreamPacketizerMPEGDash streamPacketizer = (LiveStreamPacketizerMPEGDash) callerPacketizer;
			    		if (!streamPacketizer.isPlaylistReady())
			    		{
			    			pendingRequest = true;
			    			break manifestRequest;
			    		}
					}
				}
				else if (isLive)
				{
					MediaStreamMap liveAppInstanceStreamMap = appInstance.getStreams();
					IHTTPStreamerSession phantomHttpSession = createPhantomSessionIfNeeded(null, req);
					nameParts = resolveStreamName(phantomHttpSession, appInstance, isRepeater, streamBaseName);
					if (nameParts.resolvedName == null)
						break manifestRequest;
					
					int mediaReaderTypeId = appInstance.getMediaReaderContentType(nameParts.streamExt);

					// single-bitrate content
					if (mediaReaderTypeId != 2)
					{
						ILiveStreamPacketizer callerPacketizer = liveAppInstanceStreamMap.getLiveStreamPacketizer(nameParts.resolvedName, super.liveStreamPacketizer, false);
						if (callerPacketizer == null)
						{
	    		    		// isRepeater is false here, so a missing packetizer gives a 404, while
	    		    		// a packetizer whose playlist is not ready is parked.
	    		    		pendingRequest = isRepeater;
	    		    		break manifestRequest;
		    			}
		    			
		    			LiveStreamPacketizerMPEGDash streamPacketizer = (LiveStreamPacketizerMPEGDash) callerPacketizer;
			    		if (!streamPacketizer.isPlaylistReady())
			    		{
			    			pendingRequest = true;
			    			break manifestRequest;
			    		}
		    		}
				}
				
				if (this.debugLog)
					WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(0x15, "") + httpSessionId);

				// The name is resolved again with the real session when there is one, because the
				// earlier passes used throwaway phantom sessions.
				IHTTPStreamerSession phantomHttpSession = createPhantomSessionIfNeeded(httpSession, req);
				nameParts = resolveStreamName(phantomHttpSession, appInstance, isRepeater, streamBaseName);
				if (nameParts.resolvedName == null)
					break manifestRequest;

				// With no session, the request only logs a warning and ends as a 404.
				if (httpSession == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(0x7d, "") + inFilePath + Base64.subSequence(0x05, "") + appName + "" + appInstanceName);
				}
				else
				{
					if (didCreate)
					{
						httpSession.setStreamExt(nameParts.streamExt);
						httpSession.setStreamName(nameParts.resolvedName);
					}
					
					// Store the DVR session info in the session
		    		if (isDvr && httpSession != null)
		    		{
		    			// DvrSessionInfo is stored only for a new session or one that lacks it, so
		    			// the versions, playlist request and alignment id chosen on the first
		    			// request persist across later ones.
		    			if (didCreate || httpSession.getDvrSessionInfo() == null)
		    			{
		    				String dvrMbrPlAlignId = null;
		    				if (dvrMbrPlAlignment != null)
		    					dvrMbrPlAlignId = dvrMbrPlAlignment.getId();

		    				DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstance, dvrId, streamVersions, dvrPlReq, dvrMbrPlAlignId);
			    			httpSession.setDvrSessionInfo(dvrSessionInfo);
		    			}
		    		}
		    		
		    		// Filter the query string
					String playerQuertStr = HTTPUtils.assembleQueryStr(appCtx.filterQueryStr(qParamsPre));
					
					// Registering the session on the connection lets service touch it on every
					// idle tick.
					sessionInfo.addHTTPSession(httpSession);

					if (isDvr)
					{
						// For single-bitrate repeater DVR content, the repeat is restarted and the
						// manager and store are checked again against the session's version; a
						// shortfall parks the request.
						if (isRepeater && appInstance.getMediaReaderContentType(nameParts.streamExt) != 2)
						{
			    			if (isRepeater)
			    				startDvrRepeat(appCtx, nameParts.repeaterName);
								
			    			// Determine the stream version to use if the stream version
			    			// hasn't already been determined from the prior request
							String streamNameStr = nameParts.resolvedName;
							IDvrStreamManager streamMgr = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamNameStr, true);
							if (streamMgr == null)
							{
				    			if (isRepeater)
				    			{
				    				pendingRequest = true;
				    				break manifestRequest;
				    			}
				    			
								WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(0x04, ""), Base64.subSequence(0x08, ""), inFilePath, streamNameStr));
								break manifestRequest;
							}
				
							String dvrStreamVersionStr = getOrDetermineDvrStreamVersion(streamMgr, httpSession, streamNameStr);
							IDvrStreamStore dvrStreamStore = streamMgr.getStreamStore(dvrStreamVersionStr);
							if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
							{
				    			if (isRepeater)
				    			{
				    				pendingRequest = true;
				    				break manifestRequest;
				    			}
				    			
								WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.lastIndexOf("", 0x1e), Base64.subSequence(0x04, ""), inFilePath, streamNameStr, dvrStreamVersionStr));
								break manifestRequest;
							}
						}
					}
					else if (isLive && isRepeater && appInstance.getMediaReaderContentType(nameParts.streamExt) != 2)
					{
						MediaStreamMap repeaterAppInstStreamMap = appInstance.getStreams();
						if (isRepeater)
							startLiveStreamRepeat(appCtx, nameParts.repeaterName);
							
						ILiveStreamPacketizer callerPacketizer = repeaterAppInstStreamMap.getLiveStreamPacketizer(nameParts.resolvedName, super.liveStreamPacketizer, false);
						if (callerPacketizer == null)
						{
							if (!isRepeater)
							{
								WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(0xffffffd2, "") + inFilePath + Base64.subSequence(0x0e, "") + nameParts.resolvedName);
								break manifestRequest;
							}
							
							pendingRequest = true;
							break manifestRequest;
						}
					}
					
					// check session access
					boolean isSessionValidated = false;
					boolean isSessionActive = false;
					if (httpSession != null)
					{
						HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, 
								nameParts.resolvedName, 
								nameParts.streamExt, 
								queryStr, 
								JSON.lastIndexOf("", 0x5c), 
								httpSession, 
								req.getRemoteAddr(), 
								httpOriginLicenseCheck, 
								isDvr, 
								isLive);
						
						isSessionValidated = sessionValid.isValidated;
						isSessionActive = sessionValid.isActive;
					}
					
					if (!isSessionValidated)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(0x89, "") + inFilePath + Base64.subSequence(0x331, ""));

						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, appCtx);
						sentResponse = true;
						break manifestRequest;
					}
					
					if (!isSessionActive)
					{
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, appCtx);
						sentResponse = true;
						break manifestRequest;
					}

					// getAndClearNotifyCreate makes the create notification fire at most once per
					// session.
					if (httpSession.getAndClearNotifyCreate())
						notifySessionCreate(httpSession, appInstance);
					
					String ngrp = null;
					long playStart = 0;
					long playDuration = -1;

					// The session's values are the defaults and query parameters override them. A
					// value that does not parse as a long is ignored, so playStart "abc" keeps the
					// session value, while "30000" yields 30000.
					ngrp = httpSession == null ? null : httpSession.getVODTranscodeNGRP();
					String ngrpQ = qParamsPre.get(this.ngrpQueryParameter);
					if (ngrpQ != null)
						ngrp = ngrpQ;

					playStart = httpSession == null ? 0 : httpSession.getPlayStart();
					playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
					String playStartQ = qParamsPre.get(this.playStartQueryParameter);
					if (playStartQ != null)
					{
						try
						{
							playStart = Long.parseLong(playStartQ);
						}
						catch(Exception e) {}
					}
					
					String playDurationQ = qParamsPre.get(this.playDurationQueryParameter);
					if (playDurationQ != null)
					{
						try
						{
							playDuration = Long.parseLong(playDurationQ);
						}
						catch(Exception e) {}
					}
					
					// The access checks run in a fixed order: accept flag, then session redirect,
					// then stream-domain match. The domain match is enforced only while protection
					// is active.
					if (!httpSession.isAcceptSession())
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(0x58, "") + inFilePath + Base64.subSequence(0x51, "") + httpSession.getSessionId() + "");

						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, appCtx);
						sentResponse = true;
						break manifestRequest;
					}
					
					if (httpSession.isRedirectSession())
					{
						// Post the redirect session info to the log								
						WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(0x675, "") + inFilePath + JSON.lastIndexOf("", 0x1e) + httpSession.getSessionId() + Base64.subSequence(0xa1, "") + httpSession.getRedirectSessionURL());
						httpSession.doSessionRedirect(resp); 
						sentResponse = true;
						break manifestRequest;
					}

					if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appCtx.isStreamDomainProtectionActive())
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.lastIndexOf("", 0x32) + inFilePath + Base64.subSequence(0xffffffa1, "") + httpSession.getSessionId() + JSON.lastIndexOf("", 0xffffffb1) + streamDomainStr + Base64.subSequence(0xfffffff0, "") + httpSession.validStreamDomainToString());

						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, appCtx);
						sentResponse = true;
						break manifestRequest;
					}
					
					// A redirect that carries the session id is sent only when the manifest name
					// does not already contain the marker literal, so the redirected request does
					// not redirect again.
					if (httpRedirectOn && !chunkName.contains(Base64.subSequence(0xd8, "")))
					{
						// insert the session id into the manifest name
						int insertPos = chunkName.lastIndexOf("");
						String indexFilePath = chunkName.substring(0, insertPos) + JSON.lastIndexOf("", 0x1a) + httpSession.getSessionId() + chunkName.substring(insertPos, chunkName.length());
						
						String sessionUrl = indexFileHost + "" + 
								HTTPStreamerUtils.urlEncode(appName) + "" + 
								HTTPStreamerUtils.urlEncode(appInstanceName) + "" + 
								HTTPStreamerUtils.urlEncode(streamBaseName) + "" + 
								indexFilePath;
						
						int statusCode = httpRedirectStatusCode;
						// The configured status is replaced with 302 when the protocol string
						// contains the literal, unless the override flag disables that.
						if (!httpRedirectStatus302Override && httpProtocol.contains(Base64.subSequence(0xffffffb9, "")))
							statusCode = 302;

						if (this.debugLog)
							WMSLoggerFactory.getLogger(logClass).info(JSON.lastIndexOf("", 0xffffffeb) + inFilePath + Base64.subSequence(0xffffffe8, "") + httpSession.getSessionId() + JSON.lastIndexOf("", 0xfffffff8) + sessionUrl + Base64.subSequence(0x30, "") + statusCode);
						
						httpSession.doSessionRedirect(resp, sessionUrl, null, statusCode);
						sentResponse = true;
						break manifestRequest;
					}
					
					String outFinal = "";

					// Only the live and VOD cases fill outFinal. The live case takes the manifest
					// from the session's live index; the VOD case checks the file, then builds the
					// index for the play window, captions and ngrp. A missing manifest leaves
					// outFinal empty.
					IHTTPStreamerMPEGDashIndex index = null;
					if (!isDvr)
					{
						if (isLive)
						{
							index = ((HTTPStreamerSessionMPEGDash)httpSession).getIndexLive(appCtx, httpSession, streamBaseName, nameParts.streamExt, nameParts.resolvedName);
							if (index==null)
								break manifestRequest;
							
							MPEGDashProfileManifest manifest = index.getManifest(manifestProfile, manifestId);
							if (manifest !=null)
								outFinal = manifest.getManifest();
						}
						else
						{
							if (!doesFileExist(httpStreamerAppCtx, streamBaseName, nameParts.streamExt, nameParts.resolvedName, httpSession))
								break manifestRequest;
							
							index = ((HTTPStreamerSessionMPEGDash)httpSession).getIndex(appCtx, httpSession, streamBaseName, nameParts.streamExt, nameParts.resolvedName, playStart, playDuration, timedTextReq, ngrp);
							if (index==null)
								break manifestRequest;
							
							MPEGDashProfileManifest manifest = index.getManifest(manifestProfile, manifestId);
							if (manifest !=null)
								outFinal = manifest.getManifest();
						}
					}

					// An empty manifest writes nothing: a repeater parks the request, and any
					// other source ends as a 404.
					if (outFinal != null && outFinal.length() > 0)
					{
						boolean mangeManifest = true;
						if (mangeManifest)
						{
							// Placeholders are replaced in sequence with literal String.replace,
							// not regex. They are filled with the host, the encoded names, the
							// manifest path, the session parameter, the encoded player query and
							// the play window; values that are absent remove their placeholder.
							outFinal = outFinal.replace(JSON.lastIndexOf("", 0xa5), "");
							outFinal = outFinal.replace(JSON.lastIndexOf("", 0x8cf), "");
							outFinal = outFinal.replace(Base64.subSequence(0xfffffffa, ""), indexFileHost);
							outFinal = outFinal.replace(Base64.subSequence(0x113, ""), HTTPStreamerUtils.urlEncode(appName));
							outFinal = outFinal.replace(Base64.subSequence(0x06, ""), HTTPStreamerUtils.urlEncode(appInstanceName));
							outFinal = outFinal.replace(Base64.subSequence(0x1f, ""), HTTPStreamerUtils.urlEncode(streamBaseName));
		
							String indexFilePath = chunkName;
							// Outside origin mode, the manifest path written into the template
							// gets the session id inserted unless it already carries the marker.
							// In origin mode the session placeholder is removed, so that output
							// contains no session id.
							if (!isHTTPOriginOn && !indexFilePath.contains(Base64.subSequence(0x681, "")))
							{
								// insert the session id into the manifest name
								int insertPos = indexFilePath.lastIndexOf("");
								indexFilePath = indexFilePath.substring(0, insertPos) + Base64.subSequence(0xbd, "") + httpSession.getSessionId() + indexFilePath.substring(insertPos, indexFilePath.length());
							}
							
							outFinal = outFinal.replace(JSON.lastIndexOf("", 0x0d), indexFilePath );
							if (isHTTPOriginOn)
								outFinal = outFinal.replace(Base64.subSequence(0x03, ""), "" );
							else
								outFinal = outFinal.replace(Base64.subSequence(0x507, ""), JSON.lastIndexOf("", 0x2d9) + httpSession.getSessionId());
							outFinal = outFinal.replace(Base64.subSequence(0xffffffe4, ""), "" );
							outFinal = outFinal.replace(Base64.subSequence(0xaf, ""), "" );
		
							if (playerQuertStr == null)
								playerQuertStr = "";
		
							if (playerQuertStr.length() > 0)
							{
								// The filtered query is encoded to bytes with the named charset,
								// Base64-encoded with option 8, and two character replacements are
								// applied before it fills the placeholder.
								byte [] queryStrBytes = playerQuertStr.getBytes(JSON.lastIndexOf("", 0x42f));
								String playerQueryStrEnc = Base64.encodeBytes(queryStrBytes, 8).replace("", "").replace("", "");
								outFinal = outFinal.replace(Base64.subSequence(0x13, ""), Base64.subSequence(0x64, "") + playerQueryStrEnc);
							}
							else
							{
								outFinal = outFinal.replace(Base64.subSequence(0x6b, ""), "");
							}
							
							// Only positive values are written. A playStart of 0 or the default
							// duration of -1 removes the placeholder instead.
							if (playStart > 0)
								outFinal = outFinal.replace(JSON.lastIndexOf("", 0xc0), JSON.lastIndexOf("", 0x03) + playStart);
							else
								outFinal = outFinal.replace(Base64.subSequence(0x14, ""), "" );
	
							if (playDuration > 0)
								outFinal = outFinal.replace(JSON.lastIndexOf("", 0x06), JSON.lastIndexOf("", 0x887) + playDuration);
							else
								outFinal = outFinal.replace(JSON.lastIndexOf("", 0xffffffc5), "" );
	
							if (ngrp != null)
								outFinal = outFinal.replace(JSON.lastIndexOf("", 0x06), JSON.lastIndexOf("", 0xfffffff8) + HTTPStreamerUtils.urlEncodeParam(ngrp));
							else
								outFinal = outFinal.replace(JSON.lastIndexOf("", 0x7d), "" );
						}

						if (httpSession != null)
							httpSession.addUserHTTPHeaders(resp);
				
						// Headers come after the session's own user headers. The body goes through
						// setResponseBody, which honors the request's byte range; getBytes uses
						// the platform default charset.
						resp.setHeader(Base64.subSequence(0x03, ""), this.playlistMimeType);
						resp.setHeader(JSON.lastIndexOf("", 0xffffffde), httpStreamerAppCtx.getCacheControlPlaylist());
						resp.setHeader(Base64.subSequence(0x78, ""), getHTTPDate());
						resp.setHeader(Base64.subSequence(0x46b, ""), "");
						resp.setHeader(JSON.lastIndexOf("", 0x483), "");
						resp.setHeader(Base64.subSequence(0x06, ""), "");
						resp.setHeader(JSON.lastIndexOf("", 0x6e7), "");
		
						byte [] outFinalBytes = outFinal.getBytes();
						setResponseBody(outFinalBytes, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp );
						sentResponse = true;
						
						// The session counter adds the header size to the body length as one
						// message out.
						if (outFinalBytes != null && httpSession != null)
				   			httpSession.getIOPerformanceCounter().incrementMessagesOut(outFinalBytes.length + resp.getHeaderSize(), 1);
					}
					else if (isRepeater)
					{
						pendingRequest = true;
						break manifestRequest;
					}
				}
				
			}

            
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(0x345, "") + e.toString());
			e.printStackTrace();
		}
    	
		
		
		// Reached after every exit from the labeled block and after caught exceptions. Only here
		// do parked requests go to the connection, and only here are silent failures turned into a
		// 404.
		if (!sentResponse)
		{
			if (pendingRequest)
				sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, appCtx);
			}
		}
	}
	
	/**
	 * Takes the text after the last match of the first separator literal, cuts it before the
	 * second, and lower-cases it. MPEGDashChunkId.parseFilename and the session-marker tests
	 * therefore always see a case-normalized name.
	 */
	private final String extractChunkName(String filePath){
		String chunkName = filePath;
		int indexOfSlash = filePath.lastIndexOf("");
		if(indexOfSlash >= 0)
			chunkName = filePath.substring(indexOfSlash + 1);

		int indexOfQMark = chunkName.indexOf("");
		if(indexOfQMark >= 0)
			chunkName = chunkName.substring(0, indexOfQMark);
		
		chunkName = chunkName.toLowerCase();
		return chunkName;
	
	}
	
	/**
	 * Serves one media chunk. It follows the same context, session and access steps as onManifest,
	 * then picks the VOD or live index by session type and writes the chunk's fragments.
	 * pendingRequest is never set true in this method, so every unsent outcome is a 404.
	 */
	public void onMediaFile(long httpOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean sentResponse = false;
		boolean pendingRequest = false;
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.lastIndexOf("", 0xffffffe8));
		
		IHTTPStreamerSession httpSession = null;
		IHTTPStreamerApplicationContext appCtx = null;
		
		mediaFileRequest:
		try
		{
			// As in onManifest, the path is read from a request header; without it the request
			// ends as a 404.
			String inFilePath = req.getHeader(JSON.lastIndexOf("", 0x33));
			if (inFilePath != null)
			{
				inFilePath = HTTPStreamerUtils.urlDecode(inFilePath);
				if (this.debugLog)
					WMSLoggerFactory.getLogger(logClass).info(JSON.lastIndexOf("", 0x04) + inFilePath);
					
				MPEGDashStreamingURL manifestURLInfo = new MPEGDashStreamingURL(inFilePath, true);
				String appName = manifestURLInfo.getAppName();
				String appInstanceName = manifestURLInfo.getAppInstanceName();
				String streamBaseName = manifestURLInfo.getStreamName();
				String queryStr = manifestURLInfo.getQueryStr();
				String chunkName = extractChunkName(inFilePath);
				MPEGDashChunkId chunkId = MPEGDashChunkId.parseFilename(chunkName);
				
				Map<String, String> qParamsPre = HTTPUtils.splitQueryStr(queryStr);
				
				chunkId.getChunkType();
				chunkId.getChunkFormat();
				if (this.debugLog)
					WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(0xa6, "") + chunkId.toChunkString());
				
				appCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appCtx == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(0x03, "") + inFilePath + JSON.lastIndexOf("", 0x97) + appName + "" + appInstanceName + JSON.lastIndexOf("", 0x1c));
	             	break mediaFileRequest;
				}
				
				HTTPStreamerApplicationContextMPEGDashStreamer httpStreamerAppCtx = (HTTPStreamerApplicationContextMPEGDashStreamer)appCtx;
				
				IApplicationInstance appInstance = appCtx.getAppInstance();
				setThreadContext(appInstance);
				
				String streamDomainStr = getStreamDomainStr(appInstance, streamBaseName);

				IHTTPStreamerMPEGDashIndex index = null;
				boolean isLive = isLive(appInstance);
				boolean isRepeater = isRepeater(appInstance);
				boolean isDvr = isDvr(appInstance, qParamsPre);
				String dvrId = determineDvrId(isDvr, isRepeater);
				TimedTextRequest timedTextReq = createTimedTextRequest(appInstance, qParamsPre);
				
		    	// If the session id could not be parsed from the request
		    	// path we will try to parse it from the query string
				String httpSessionId = chunkId.getSessionId();

		    	
		    	// Unlike onManifest, a null result from the query string replaces the empty id, so
		    	// getOrCreateSession may receive null here.
		    	if (httpSessionId.length() <= 0)
		    		httpSessionId = parseSessionId(queryStr);
		    	
		    	qParamsPre.remove(Base64.subSequence(0x5a9, ""));
		    	
		    	boolean isHTTPOriginOn = appCtx.isHTTPOriginOn();
		    	
		    	// perform License check for HTTP origin if enabled
		    	if (isHTTPOriginOn)
		    	{
			    	// Shares the adapter-wide 5000 ms throttle timestamp with onManifest, so a
			    	// check done by either method covers both.
			    	if (super.lastHTTPOriginLicenseCheck < 0 || (httpOriginLicenseCheck - super.lastHTTPOriginLicenseCheck) > 5000)
			    	{
			    		super.lastHTTPOriginLicenseCheck = httpOriginLicenseCheck;
			    		try
			    		{
				    		String key = ModuleConnect.getN(0xac);
				    		String publicKey = (String)MediaStreamBase.sinfo.get("");
			    			String slicPub = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), publicKey);
			    			String licChk1 = Base64.subSequence(0xffffffd0, "") + RTMPRequestAdapter.fN(key);
			    			String licChk2 = "" + (String)MediaStreamBase.sinfo.get(JSON.lastIndexOf("", 0x06)) + "" + RTMPRequestAdapter.fN(key);
			    			if (slicPub.indexOf(licChk1) < 0 && slicPub.indexOf(licChk2) < 0)
			    				throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0x00))));
			    		}
			    		catch(Exception e)
			    		{
							throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0x00))));
			    		}
			    	}
		    	}
		    	
		    	HTTPSessionGetResponse getSession = getOrCreateSession(req, 
		    			this, 
		    			appCtx, 
		    			httpSessionId, 
		    			streamDomainStr, 
		    			isHTTPOriginOn, 
		    			isDvr, 
		    			httpOriginLicenseCheck);
		    	
		    	httpSession = getSession.httpStreamerSession;
		    	boolean didCreate = getSession.didCreate;
				
				String mimeType = null;
				
				HTTPStreamerStreamNameParts nameParts = null;

				// Resolve the requested stream name
				IHTTPStreamerSession phantomHttpSession = createPhantomSessionIfNeeded(httpSession, req);
				nameParts = resolveStreamName(phantomHttpSession, appInstance, isRepeater, streamBaseName);
				if (nameParts.resolvedName == null)
					break mediaFileRequest;

				if (didCreate)
				{
					httpSession.setStreamExt(nameParts.streamExt);
					httpSession.setStreamName(nameParts.resolvedName);
				}
				
				// Chunk requests store a DvrSessionInfo with only the app instance and DVR id, and
				// only when the session is new or has none yet.
				if (isDvr && httpSession != null)
				{
	    			if (didCreate || httpSession.getDvrSessionInfo() == null)
	    			{
		    			DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstance, dvrId);
		    			httpSession.setDvrSessionInfo(dvrSessionInfo);
	    			}
	    		}

				boolean isSessionValidated = false;
				boolean isSessionActive = false;
				int sessionType = 0;
				if (httpSession != null)
				{
					HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, 
							nameParts.resolvedName, 
							nameParts.streamExt, 
							queryStr, 
							JSON.lastIndexOf("", 0x04), 
							httpSession, 
							req.getRemoteAddr(), 
							httpOriginLicenseCheck, 
							isDvr, 
							isLive);
					
					isSessionValidated = sessionValid.isValidated;
					isSessionActive = sessionValid.isActive;
					// The session type is read before registering the session; zero means not yet
					// decided and is filled by determineSessionType below.
					sessionType = httpSession.getSessionType();
					
					sessionInfo.addHTTPSession(httpSession);
				}
				
				if (!isSessionValidated)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(0x04, "") + inFilePath + Base64.subSequence(0xeb, ""));

					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, appCtx);
					sentResponse = true;
					break mediaFileRequest;
				}
				
				if (!isSessionActive)
				{
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, appCtx);
					sentResponse = true;
					break mediaFileRequest;
				}

				if (httpSession.getAndClearNotifyCreate())
					notifySessionCreate(httpSession, appInstance);

				// check stream domain access
				if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appCtx.isStreamDomainProtectionActive())
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(0x06, "") + inFilePath + JSON.lastIndexOf("", 0x811) + streamDomainStr + JSON.lastIndexOf("", 0xa7) + httpSession.validStreamDomainToString());

					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, appCtx);
					sentResponse = true;
					break mediaFileRequest;
				}
				
				if (!isSessionActive)
				{
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, appCtx);
					sentResponse = true;
					break mediaFileRequest;
				}
				else if (httpSession != null && !httpSession.isAcceptSession())
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(0x05, "") + inFilePath + Base64.subSequence(0xffffff86, ""));
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, appCtx);
					sentResponse = true;
					break mediaFileRequest;
				}
				else if (httpSession.isRedirectSession())
				{
					// Post the redirect session info to the log								
					WMSLoggerFactory.getLogger(logClass).info(JSON.lastIndexOf("", 0x30b) + inFilePath + Base64.subSequence(0x03, "") + httpSession.getSessionId() + JSON.lastIndexOf("", 0x05) + httpSession.getRedirectSessionURL());
					httpSession.doSessionRedirect(resp); 
					sentResponse = true;
					break mediaFileRequest;
				}
				
				// The session is valid and active; look up the requested chunk
				if (sessionType == 0)
					sessionType = determineSessionType(isLive, isDvr);
				
				String ngrp = null;
				long playStart = 0;
				long playDuration = -1;
				
				ngrp = httpSession == null ? null : httpSession.getVODTranscodeNGRP();
				String ngrpQ = qParamsPre.get(this.ngrpQueryParameter);
				if (ngrpQ != null)
					ngrp = ngrpQ;

				playStart = httpSession == null ? 0 : httpSession.getPlayStart();
				playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
				String playStartQ = qParamsPre.get(this.playStartQueryParameter);
				if (playStartQ != null)
				{
					try
					{
						playStart = Long.parseLong(playStartQ);
					}
					catch(Exception e) {}
				}
				
				String playDurationQ = qParamsPre.get(this.playDurationQueryParameter);
				if (playDurationQ != null)
				{
					try
					{
						playDuration = Long.parseLong(playDurationQ);
					}
					catch(Exception e) {}
				}

				MPEGDashDashChunk chunk = null;
				if (sessionType == 2)
				{
					index = httpSession == null ? null : ((HTTPStreamerSessionMPEGDash)httpSession).getIndex(appCtx, httpSession, streamBaseName, nameParts.streamExt, nameParts.resolvedName, playStart, playDuration, timedTextReq, ngrp);
						
					if (index==null)
						break mediaFileRequest;
					// A failed chunk lookup is logged and leaves chunk null, which ends as a 404
					// instead of an error response.
					try
					{
						chunk = index.getChunk(chunkId);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(0x06, "") + e.toString());
					}
					
					mimeType = chunkId.getMimeType();
					// Initialization segments are not passed to the chunk log; only media chunks
					// are.
					if (!chunkId.isInit() && chunk != null)
						((HTTPStreamerSessionMPEGDash)httpSession).logVODChunk(chunk);

				}
				else if (sessionType == 1)
				{
					index = httpSession == null ? null : ((HTTPStreamerSessionMPEGDash)httpSession).getIndexLive(appCtx, httpSession, streamBaseName, nameParts.streamExt, nameParts.resolvedName);
					if (index==null)
						break mediaFileRequest;
					try
					{
						chunk = index.getChunk(chunkId);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.lastIndexOf("", 0x40b) + e.toString());
					}
					
					mimeType = chunkId.getMimeType();
					if (!chunkId.isInit() && chunk != null)
						((HTTPStreamerSessionMPEGDash)httpSession).logLiveChunk(chunk);
				}
				else if (sessionType != 3)
				{
					// unknown session type
					WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(0x113, "") + sessionType + Base64.subSequence(0x05, ""));
					break mediaFileRequest;
				}

				if (chunk != null)
				{
		    		// checkAndSetPlayLogged returns whether play was already logged, so the
		    		// play-start log line is written once per session, on its first served chunk.
		    		boolean loggedStart = httpSession.checkAndSetPlayLogged();
					if (!loggedStart)
					{
						WMSLoggerFactory.getLogger(logClass).info(null, httpSession.getStream(), Base64.subSequence(0x1d, ""), "", 200, httpSession.getStreamName());
					}
					
					
					if (httpSession != null)
						httpSession.addUserHTTPHeaders(resp);
					
					resp.setHeader(JSON.lastIndexOf("", 0xa7), mimeType);
					resp.setHeader(Base64.subSequence(0xb8, ""), httpStreamerAppCtx.getCacheControlMediaChunk());
					resp.setHeader(JSON.lastIndexOf("", 0x03), getHTTPDate());
					resp.setHeader(Base64.subSequence(0xa7, ""), "");
					resp.setHeader(JSON.lastIndexOf("", 0xb9), "");
					resp.setHeader(JSON.lastIndexOf("", 0x45), "");
					resp.setHeader(Base64.subSequence(0x35, ""), "");
					
					// The fragments are written honoring any byte range; the returned length feeds
					// both the stream counter and the session counter, the latter with the header
					// size added.
					int writtenLength = setResponseBody(chunk.getFragments().getFragments(), ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp );
					
					if (this.debugLog)
						WMSLoggerFactory.getLogger(logClass).info(JSON.lastIndexOf("", 0xffffffe1) + writtenLength);
					
					if (httpSession != null)
					{
						IMediaStream outStream = httpSession.getStream();
						if (outStream != null)
							outStream.getMediaIOPerformance().incrementMessagesOut(writtenLength, 1);
						
						httpSession.getIOPerformanceCounter().incrementMessagesOut(writtenLength + resp.getHeaderSize(), 1);
					}
					sentResponse = true;
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.lastIndexOf("", 0x03) + e.toString());
			e.printStackTrace();
		}
    	
		if (!sentResponse)
		{
			if (pendingRequest)
				sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, appCtx);
			}
		}
	}

	
	/**
	 * Factory hook used by the session machinery; each call returns a new, unregistered MPEGDash
	 * session.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionMPEGDash();
	}
	
	/**
	 * Always returns a request object. A missing or empty caption parameter yields a default
	 * request. A present one is lower-cased and parsed into language ids. A parse failure is
	 * swallowed before any setter runs, so the request then carries no language settings at all.
	 */
	private final TimedTextRequest createTimedTextRequest(IApplicationInstance appInstance, Map<String, String> qParamsPre)
	{
		TimedTextRequest timedTextReq = new TimedTextRequest();
		String languageStr = qParamsPre.get(this.captionLanguageQueryParameter);
		if (StringUtils.isNotEmpty(languageStr))
		{
			languageStr = languageStr.toLowerCase();
			try
			{
				List<String> seleTimedTextLangIds = TimedTextRequest.parseTimedTextLanguageIDs(languageStr);
				timedTextReq.setLanguageURLRequestName(this.captionLanguageQueryParameter);
				timedTextReq.setLanguageRequestStr(languageStr);
				timedTextReq.setLanguageIDs(seleTimedTextLangIds);
			}
			catch(Exception e) {}
		}
		
		return timedTextReq;
	}

}
