/*
 * Serves HTTP playlist, bootstrap, media-fragment and cross-domain policy requests that arrive
 * over a MINA IoSession, building responses from DVR stores, live packetizers or on-demand
 * indexes. service receives every message: idle ticks either retry a request parked on the
 * connection's RtmpSessionInfo or close connections that stopped doing IO, and other messages go
 * to serviceMsg, which routes by path to onPlaylist, onMediaFile or onCrossdomain. The playlist
 * and fragment handlers resolve the application context and HTTP session, check that the needed
 * streams are ready, then answer, park the request as pending when content is not ready yet, or
 * answer 404. init must run first so the timeouts, MIME types, query parameter names and debug
 * flag are loaded; the cross-domain cache fields and the inherited license-check time are shared
 * by all requests.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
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
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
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
 * Besides serving requests, the adapter acts as the session factory: it passes itself to
 * getOrCreateSession, so sessions it creates come from createHTTPSessionInstance as
 * HTTPStreamerSessionSanJose, which the handlers below rely on when they cast httpSession to that
 * class.
 */
public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Logger key used by every log call in this class except the one bad-fragment debug line,
	 * which logs under ModuleCore.
	 */
	private final static Class<HTTPStreamerAdapterSanJoseStreamer> ownClass = HTTPStreamerAdapterSanJoseStreamer.class;
	/**
	 * When true, routing decisions, requested URIs, chosen session ids and the first bytes of each
	 * playlist response are logged at info level; init can switch it on from adapter or vhost
	 * properties, and it is forced on whenever debug logging is enabled for this class.
	 */
	protected boolean debugLog = false;

	/**
	 * Milliseconds the cached cross-domain policy text is served before the file is read again;
	 * with a read at 10000 ms, a request at 15000 ms uses the cache and one at 15001 ms rereads
	 * the file.
	 */
	public final static int CROSSDOMAIN_READ_FREQUENCY = 5000;

	// how long a pending request may wait before it times out
	protected int requestTimeout = 8000;
	/**
	 * Milliseconds of IO silence after which service closes a connection whose client asked to
	 * close on idle, checked only once its write queue is empty.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Milliseconds of tolerated inactivity for persistent connections: with an empty write queue
	 * it is measured from the last IO, with bytes still queued it is measured from the last time
	 * the queued byte count changed; exceeding it closes the connection.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Each MIME type default can be replaced in init by an adapter property; a missing property
	 * keeps the default shown here.
	 */
	protected String playlistMimeType = Base64.subSequence(403 / 63, "");
	protected String videoMimeType = JSON.lastIndexOf("", 625 / 180);
	protected String audioAACMimeType = JSON.lastIndexOf("", 107 + 71);
	protected String audioMP3MimeType = JSON.lastIndexOf("", -56 - 19);
	protected String keyMimeType = Base64.subSequence(25 + 46, "");
	/**
	 * File path of the cross-domain policy; it may contain variables that getCrossdomainFile
	 * expands once with the vhost name and home path.
	 */
	protected String crossdomainPath = Base64.subSequence(-3 - -6, "");

	/**
	 * Set once the variables in crossdomainPath have been expanded, so later calls use the stored
	 * result.
	 */
	protected boolean crossdomainResolved = false;
	/**
	 * Time of the last attempt to read an existing policy file, or -1 before any; onCrossdomain
	 * compares it with the request time to decide on a reread.
	 */
	protected long lastCrossdomainRead = -1;
	/**
	 * Cached policy text, null until a read succeeds; a null or empty value makes onCrossdomain
	 * answer 404.
	 */
	protected String crossdomainStr = null;

	/**
	 * Names of query parameters looked up in the request's query map: onPlaylist parses the play
	 * start and duration values as longs and lets the NGRP value replace the session's, and
	 * buildTimedTextRequest reads the two caption parameters.
	 */
	protected String playStartQueryParameter = JSON.lastIndexOf("", -57 - 20);
	protected String playDurationQueryParameter = JSON.lastIndexOf("", 5 + 37);
	protected String ngrpQueryParameter = JSON.lastIndexOf("", 346 / 71);
	protected String captionLanguageQueryParameter = Base64.subSequence(273 / 84, "");
	protected String captionFilenameQueryParameter = Base64.subSequence(-13 - 41, "");

	/**
	 * Called to initialize the module.  During init the module may load configuration data or perform any work required to start the module.
	 */
	@Override
	public void init()
	{
		// Base initialisation runs before any property below is read from the adapter or vhost.
		super.init();
		setSessionProtocol(2);
		
		// onPlaylist and convertStoreToChunk cast super.dvrPlayerAdapter to
		// DvrPlayerAdapterSanJose for playlist, bootstrap and chunk building, so this adapter type
		// must be the one installed here or those casts fail.
		super.dvrPlayerAdapter = new DvrPlayerAdapterSanJose();

		// Every read below passes the current field value as the default, so an absent property
		// leaves the initial value in place.
		crossdomainPath = super.properties.getPropertyStr(JSON.lastIndexOf("", 1570 / 227), crossdomainPath);
		playlistMimeType = getProperties().getPropertyStr(Base64.subSequence(61 - 51, ""), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(JSON.lastIndexOf("", 13 * 11), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(JSON.lastIndexOf("", -3 - -62), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(Base64.subSequence(18 + 30, ""), audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr(Base64.subSequence(421 / 70, ""), keyMimeType);

		// Both timeouts are integer milliseconds; requestTimeout bounds how long a parked request
		// is retried and tcpTimeToLive applies only to close-on-idle connections.
		requestTimeout = getProperties().getPropertyInt(Base64.subSequence(57 * 39, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.subSequence(64 + 100, ""), tcpTimeToLive);

		tcpKeepAliveTimeout = getProperties().getPropertyInt(JSON.lastIndexOf("", 19 * 23), tcpKeepAliveTimeout);
		
		playStartQueryParameter = getProperties().getPropertyStr(JSON.lastIndexOf("", 3 * 49), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.subSequence(1079 / 249, ""), playDurationQueryParameter);
		ngrpQueryParameter = getProperties().getPropertyStr(JSON.lastIndexOf("", 322 / 93), ngrpQueryParameter);
		
		captionLanguageQueryParameter = getProperties().getPropertyStr(JSON.lastIndexOf("", 8 - 37), captionLanguageQueryParameter);
		captionFilenameQueryParameter = getProperties().getPropertyStr(Base64.subSequence(120 + 56, ""), captionFilenameQueryParameter);
		
		// The three reads are chained, each using the previous result as its default, so a flag
		// present at vhost level overrides the adapter-level one and the last present setting
		// wins.
		debugLog = getProperties().getPropertyBoolean(Base64.subSequence(41 * 41, ""), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.lastIndexOf("", 125 + 12), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.subSequence(50 - -33, ""), debugLog);
		
		// Logger debug mode forces the flag on even when every property set it to false.
		if (WMSLoggerFactory.getLogger(ownClass).isDebugEnabled())
			debugLog = true;
	}
	
	@Override
	public boolean canHandle(String path)
	{
		int queryIndex = path.indexOf("");
		if (queryIndex >= 0)
			path = path.substring(0, queryIndex);

		// The base class decides first; only paths it rejects get the extra substring check, so
		// anything the base accepts is handled regardless of the check.
		boolean canHandle = super.canHandle(path);
		if (!canHandle) {
			canHandle = (path.indexOf(Base64.subSequence(215 / 33, "")) >= 0);
		}

		if (debugLog)
			WMSLoggerFactory.getLogger(ownClass).info(Base64.subSequence(102 - 84, "") + path + JSON.lastIndexOf("", 30 + 66) + canHandle);

		return canHandle;
	}
	
	/**
	 * Entry point for every message on the connection: idle ticks do retries and housekeeping,
	 * everything else is a new request for serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage response)
	{
		// Current time captured once and handed down as lastHTTPOriginLicenseCheck, so every
		// timeout test and the license throttle in one call compare against the same moment.
		long lastHTTPOriginLicenseCheck = System.currentTimeMillis();

		if (rtmpRequest.getType() == RtmpRequestMessage.TYPE_IDLE) {
			// The connection's RtmpSessionInfo holds the pending request, close-on-idle flag,
			// write-progress samples and linked HTTP sessions; serviceMsg and the handlers read
			// the same attribute.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.lastIndexOf("", 53 * 31));

			// pick up a pending request on the write callback
			RtmpRequestMessage pendingRTMPRequest = rtmpSessionInfo.getAndClearPendingRequest();
			
			if (pendingRTMPRequest != null) {
				// The parked request is replayed through the normal dispatch; if its content is
				// still not ready the handler parks it again, which is what isPendingRequest
				// detects below.
				serviceMsg(lastHTTPOriginLicenseCheck, session, pendingRTMPRequest, response);

				if (rtmpSessionInfo.isPendingRequest()) {
					// Age counts from the request's creation, not from when it was parked; with
					// the default 8000 ms, a request created at 1000 and still pending at 9001
					// (elapsed 8001) is dropped with 404, while at 9000 it keeps waiting.
					long elapsedTime = lastHTTPOriginLicenseCheck - pendingRTMPRequest.getCreateTime();
					if (elapsedTime > requestTimeout) {
						WMSLoggerFactory.getLogger(ownClass).warn(JSON.lastIndexOf("", 44 - 56)+requestTimeout);

						// Clearing it stops further retries on later idle ticks.
						rtmpSessionInfo.getAndClearPendingRequest();
						response.setResponseCode(404);
					}
				}
			}
			else {
				boolean killSession = false;
				// How long the connection has gone without IO; used only when nothing is left in
				// the write queue.
				long timeSinceLastIO = lastHTTPOriginLicenseCheck - session.getLastIoTime();
				long scheduledWriteBytes = session.getScheduledWriteBytes();
				// An empty write queue means the client received everything, so only plain
				// inactivity is judged.
				if (scheduledWriteBytes <= 0) {
					// if all the bytes have been written, reset our tracking vars
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);

					// Close-on-idle connections use the shorter tcpTimeToLive; closing here does
					// not set killSession, so the linked HTTP sessions are still touched on this
					// tick.
					if (rtmpSessionInfo.isCloseOnIdle()) {
						if (timeSinceLastIO >= tcpTimeToLive) {
							session.close();
						}
					}
					else if (timeSinceLastIO >= tcpKeepAliveTimeout) {
						session.close();
						killSession = true;
					}
				}
				else {
					// if all the bytes have not been written, check if there has been any activity
					long lastWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					// Stalled-writer detection: the queued byte count is sampled with its time,
					// and the clock restarts whenever the count changes.
					long lastWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					// we have seen activity if this is the 1st time we have checked or if there is a change in value
					if (lastWriteBytes == -1 || lastWriteBytes != scheduledWriteBytes) {
						rtmpSessionInfo.setLastBytesToWriteBytes(scheduledWriteBytes);
						// A first sample or a changed count counts as progress, so the timestamp
						// moves to now.
						rtmpSessionInfo.setLastBytesToWriteTimecode(lastHTTPOriginLicenseCheck);
					}
					else {
						// if we did not see activity for the tcpKeepAliveTimeout, close that client
						if ((lastHTTPOriginLicenseCheck - lastWriteTimecode) > tcpKeepAliveTimeout) {
							session.close();
							killSession = true;
						}
					}
				}

				if (!killSession) {
					// Each HTTP session linked to this connection gets the current time through
					// touch; the raw Set cast only changes the element type seen by the loop.
					for (IHTTPStreamerSession httpSession : (Set<IHTTPStreamerSession>) (Set) rtmpSessionInfo.getHTTPSession()) {
						httpSession.touch(lastHTTPOriginLicenseCheck);
					}
				}
			}
		}
		else {
			// Non-idle messages are new requests and go straight to dispatch with the same
			// captured time.
			serviceMsg(lastHTTPOriginLicenseCheck, session, rtmpRequest, response);
		}
	}
	
	/**
	 * Normalises the request path, rejects invalid requests, records the client's close-on-idle
	 * wish and routes to one of three handlers; a path matching none of them gets no response from
	 * this method.
	 */
	public void serviceMsg(long lastHTTPOriginLicenseCheck, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage response)
	{
		try 
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.lastIndexOf("", 1168 / 190));
			
			String path = rtmpRequest.getPath();

			// Exactly one trailing character is dropped when the path ends with the checked
			// suffix, so matching below sees the path without it.
			if (path.endsWith(Base64.subSequence(-19 - -13, ""))) 
			{
				path = path.substring(0,path.length()-1);
			}
			
			if (debugLog)
				WMSLoggerFactory.getLogger(ownClass).info(Base64.subSequence(-17 - 44, "")+path);
			
			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(rtmpRequest);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(response);
			// checkValidRequest sees the request and response first; when it returns false nothing
			// else in this method runs.
			if (!checkValidRequest(httpRequest, httpResponse))
				return;
			
			IVHost vhost = rtmpRequest.getVHost();
			
			// close the connection once idle if the client asked for it
			String connectionHeader = httpRequest.getHeader(JSON.lastIndexOf("", 13 - -4));
			boolean closeOnIdle = false;
			if (connectionHeader != null && connectionHeader.equalsIgnoreCase(JSON.lastIndexOf("", 47 - 35)))
				closeOnIdle = true;
			// The flag is rewritten on every request, so the most recent request's Connection
			// header decides how service treats the connection when it goes idle.
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
				
			// The query part is cut off so suffix and substring tests look only at the path.
			int indexQuery=path.indexOf("");
			if (indexQuery>=0)
				path=path.substring(0, indexQuery);
			
			// Handle called methods
			if (path.endsWith(Base64.subSequence(36 + 60, "")) || path.endsWith(Base64.subSequence(66 - 54, "")))
				onPlaylist(lastHTTPOriginLicenseCheck, session, vhost, httpRequest, httpResponse, path.endsWith(Base64.subSequence(1024 / 156, "")));
			else if (path.indexOf(JSON.lastIndexOf("", -30 - -38)) >= 0)
				onMediaFile(lastHTTPOriginLicenseCheck, session, vhost, httpRequest, httpResponse);
			else if (path.endsWith(Base64.subSequence(41 * 19, "")))
				onCrossdomain(lastHTTPOriginLicenseCheck, session, vhost, httpRequest, httpResponse);
		} 
		catch (Exception e) 
		{
			// Any exception is logged and swallowed, leaving the response as far as it had been
			// set.
			WMSLoggerFactory.getLogger(ownClass).error(Base64.subSequence(79 + 118, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the given session unchanged when there is one; otherwise a new
	 * HTTPStreamerSessionSanJose filled from the request, which is not registered anywhere.
	 * Callers pass null to get a throwaway session so resolveStreamName always has a session, even
	 * before a real one exists.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest)
	{
		if (httpSession == null)
		{
			httpSession = new HTTPStreamerSessionSanJose();
			if (httpRequest != null)
				httpSession.extractHTTPRequestInfo(httpRequest);
		}
		
		return httpSession;
	}
	
	/**
	 * Expands variables in crossdomainPath once, substituting the vhost name and home path; if
	 * vhost is still null the raw path is used and expansion is tried again on the next call.
	 */
	public File getCrossdomainFile() 
	{
		if(!crossdomainResolved && super.vhost != null)
		{
			Map<String, String> substitutionMap = new HashMap<String, String>();
			substitutionMap.put(JSON.lastIndexOf("", 580 / 180), super.vhost.getName());
			substitutionMap.put(Base64.subSequence(41 - -13, ""), super.vhost.getHomePath());
			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, substitutionMap);
			crossdomainResolved = true;
		}
		return new File(crossdomainPath);
	}
	
	public void onCrossdomain(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse response)
	{
		try 
		{
			// Rereads when nothing is cached yet or the last read is older than
			// CROSSDOMAIN_READ_FREQUENCY, so file edits show up within about five seconds without
			// reading the file on every request.
			if (crossdomainStr == null || (lastHTTPOriginLicenseCheck-lastCrossdomainRead) > CROSSDOMAIN_READ_FREQUENCY) 
			{
				File crossdomainFile = getCrossdomainFile();
				
				// A missing file leaves both the cache and lastCrossdomainRead untouched, so an
				// earlier text keeps being served and, with no text cached, every request checks
				// the file again.
				if (crossdomainFile.exists())
				{
					BufferedReader reader = null;
					try 
					{
						// Lines are rejoined with a newline after each, so the served text always
						// ends in a newline and original line endings are normalised.
						StringBuffer fileStrBuf =new StringBuffer();
						reader = new BufferedReader(new FileReader(crossdomainFile));
						String line = null;
						while ((line = reader.readLine()) != null)
							fileStrBuf.append(line + "\n");
						crossdomainStr = fileStrBuf.toString();
					} 
					catch (Exception e) 
					{
					}
					finally 
					{
						if (reader != null)
						{
							try {reader.close();} catch (Exception e) {}
						}
					}
					// Set even when the read failed, so a failing read is not retried for the next
					// CROSSDOMAIN_READ_FREQUENCY milliseconds.
					lastCrossdomainRead = lastHTTPOriginLicenseCheck;
				}
			}
			
			// An empty file is treated like a missing one and answered with 404.
			boolean fileExists;
			if (crossdomainStr == null)
				fileExists = false;
			else if (crossdomainStr.length() == 0)
				fileExists = false;
			else
				fileExists = true;
			
			try 
			{
				if (fileExists)
				{
					response.setHeader(Base64.subSequence(914 / 238, ""), "");
					response.setHeader(JSON.lastIndexOf("", 580 / 165), "");
					response.setHeader(Base64.subSequence(65 + 49, ""), "");
					// The request's byte range is honoured, so a client can fetch part of the
					// policy text.
					setResponseBody(crossdomainStr.getBytes(), ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)response);
				}
				else
					response.setResponseCode(404);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ownClass).error(Base64.subSequence(110 + 57, "")+e.toString());
			}

		} 
		catch (Exception e) 
		{
			// Errors are logged and swallowed; the response is left as set so far.
			WMSLoggerFactory.getLogger(ownClass).error(Base64.subSequence(707 / 136, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers playlist requests (isF4M true) and bootstrap requests (isF4M false). It parses the
	 * URI, finds the application context, throttles the license check, gets or creates the
	 * session, then runs a readiness phase for DVR, repeater-live and live modes that may set
	 * isNotReady and leave early. It then validates the session, builds the body for DVR, live or
	 * on-demand content, fills placeholders, sets headers and sends it. Any early exit lands in
	 * the epilogue, which parks the request for retry when isNotReady is set and otherwise answers
	 * 404.
	 */
	public void onPlaylist(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse response, boolean isF4M)
	{
		// hasResponded and isNotReady together decide the epilogue: a response was sent, the
		// request is parked, or 404.
		boolean hasResponded = false;
		boolean isNotReady = false;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence(-13 - -58, ""));
		
		String sessionID = null;
		// DVR stream versions chosen during readiness are collected here and stored in the new
		// DvrSessionInfo, so later fragment requests read the same versions the playlist was built
		// from.
		HashMap<String, String> mappedStreamVersions = new HashMap<String, String>();
		// playlistRequest and alignment are found once in the readiness phase and reused when the
		// body is built.
		DvrPlaylistRequest playlistRequest = null;
		IDvrMbrPlaylistAlignment alignment = null;
		
		String logKey = "";
		
		IHTTPStreamerApplicationContext httpStreamerAppContext = null;

		// Every break endResponse, and the catch below, jumps past the rest of the work straight
		// to the epilogue.
		endResponse:
		{
			try
			{
				// Without this header nothing is done, and the epilogue answers 404 because
				// neither flag is set.
				String requestURIStr = httpRequest.getHeader(JSON.lastIndexOf("", 1341 / 234));
				
				if (requestURIStr != null)
				{
					// Decoded before parsing so encoded characters in application, instance or
					// stream names are matched in their plain form.
					requestURIStr = HTTPStreamerUtils.urlDecode(requestURIStr);
					
					// remove a trailing delimiter
					if(requestURIStr.endsWith(JSON.lastIndexOf("", 80 + 5)))
					{
						requestURIStr = requestURIStr.substring(0, requestURIStr.length() - 1);
					}

					// Splits the URI into application, instance, stream name and query string;
					// onMediaFile parses fragment URIs with mode 2 instead of 1.
					SanJoseStreamingURL sanjoseURLPath = new SanJoseStreamingURL(requestURIStr, 1);

					String applicationName = sanjoseURLPath.getAppName();
					String applicationInstance = sanjoseURLPath.getAppInstanceName();
					String streamname = sanjoseURLPath.getStreamName();
					
					httpRequest.getHeader(Base64.subSequence(17 * 11, ""));
					
					String queryStr = sanjoseURLPath.getQueryStr();
					// queries is modified later, when the session id is added, so lookups after
					// that point also see it.
					Map<String, String> queries = HTTPUtils.splitQueryStr(queryStr);
					
					String lastLiveStreamRequested = null;
					
					// logKey identifies the request in the error log written by the catch.
					logKey = "" + requestURIStr + Base64.subSequence(506 / 134, "") + applicationName + "" + applicationInstance;
					
					httpStreamerAppContext = getHTTPStreamerAppContext(vhost, applicationName, applicationInstance, getAdapterName(), true);

					// An unknown application only logs a warning; the epilogue then sends 404.
					if (httpStreamerAppContext == null)
					{
						WMSLoggerFactory.getLogger(ownClass).warn(Base64.subSequence(41 * 15, "")+logKey+JSON.lastIndexOf("", 48 + 110)+applicationName+""+applicationInstance);
					}
					else 
					{
						IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
						
						// Thread context is set before any stream, index or session lookup for
						// this application instance.
						setThreadContext(appInstance);
		
						// The query string after the application's filter; it is inserted into the
						// playlist later and is also the source of the key placeholder.
						String filteredQueryStr = HTTPUtils.assembleQueryStr(httpStreamerAppContext.filterQueryStr(queries));
						
						String requestStreamDomainStr = getStreamDomainStr(appInstance, streamname);
						String bitrateStr = null;		
					
						vhost.getHTTPStreamerContext();
						
						// Mode flags: DVR is decided from the query, live and repeater from the
						// application instance, and repeaterId follows from the DVR and repeater
						// flags.
						boolean isLive = isLive(appInstance);
						boolean isRepeater = isRepeater(appInstance);
						boolean isDVR = isDvr(appInstance, queries);
						String repeaterId = determineDvrId(isDVR, isRepeater);
						
						TimedTextRequest timedTextRequest = buildTimedTextRequest(appInstance,queries);
						
						// Only bootstrap requests carry a session id and bitrate inside the URI; a
						// bitrate of zero or less leaves bitrateStr null, and
						// bitrateStrToStreamName later receives that null.
						if (!isF4M)
						{
							SanJoseFragmentId sanjoseFragmentId = SanJoseFragmentId.parseURL(requestURIStr, false);
							if (sanjoseFragmentId != null)
							{
								sessionID = sanjoseFragmentId.getSessionId();
								if (sanjoseFragmentId.getBitrate() > 0)
									bitrateStr = sanjoseFragmentId.getBitrate() + "";
							}
						}
						
						// Check HTTP Origin License
						boolean isHTTPOriginOn = httpStreamerAppContext.isHTTPOriginOn();
		
						// recheck the license at most every 5 seconds
						if (isHTTPOriginOn)
						{
							// The inherited field holds the time of the last check: with a check
							// at 10000, a request at 15000 skips it (difference 5000 is not above
							// 5000) and one at 15001 runs it and stores 15001.
							if (super.lastHTTPOriginLicenseCheck < 0 || (lastHTTPOriginLicenseCheck - super.lastHTTPOriginLicenseCheck) > 5000L)
							{
								boolean invalidLicense = false;
								super.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
								try
								{
									String sextra = (String)MediaStreamBase.sinfo.get("");
									String dextra = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sextra);
		
									if (dextra.indexOf(JSON.lastIndexOf("", 52 - -27)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									{
										if (dextra.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.subSequence(59 + 93, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
										{
											invalidLicense = true;
										}
									}
								}
								catch (Exception e) 
								{
									invalidLicense = true;
								}
								
								if (invalidLicense)
								{
									// The thrown LicensingException is caught by the method's
									// outer catch, logged, and the epilogue then sends 404.
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))); 
								}
							}
						}
						
						// didCreate tells whether this request created the session; stored DVR
						// state is reused below only for sessions that already existed.
						HTTPSessionGetResponse sessionResponse = getOrCreateSession(httpRequest, this, httpStreamerAppContext, sessionID, requestStreamDomainStr, isHTTPOriginOn, isDVR, lastHTTPOriginLicenseCheck);
						
						IHTTPStreamerSession httpSession = sessionResponse.httpStreamerSession;
						boolean sessionCreated = sessionResponse.didCreate;
						IHTTPStreamerSanJoseIndex liveIndex = null;
						
						// make sure the requested streams are ready before answering
						if (isDVR)
						{
							// A throwaway session is used here, so resolving the name has no
							// effect on the real session.
							HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, streamname);
		
							if(streamNameParts == null || streamNameParts.resolvedName == null)
								break endResponse;
							
							// Media reader content type 2 resolves the name to an index that lists
							// several stream names and bitrates, each of which must be ready;
							// other types name one stream directly.
							if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
							{
								// A missing index file ends with 404, not a parked request.
								if (!doesFileExist(httpStreamerAppContext, streamname, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, httpRequest)))
									break endResponse;
								
								// An existing session caches its index; without one a standalone
								// index is created and not stored.
								if (httpSession != null)
									liveIndex = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(httpStreamerAppContext, httpSession, streamname, streamNameParts.streamExt, streamNameParts.resolvedName);
								else
									liveIndex = HTTPStreamerSessionSanJose.createIndexLive(httpStreamerAppContext, null, streamname, streamNameParts.streamExt, streamNameParts.resolvedName); 
								
								// An index with no bitrates or no stream names cannot produce a
								// playlist and ends with 404.
								if (liveIndex == null || liveIndex.getBitrates().isEmpty())
									break endResponse;
								
								List<String> streamNames = liveIndex.getStreamNames();
								if (streamNames == null || streamNames.isEmpty())
									break endResponse;
								
								Iterator<String> streamNamesItr = streamNames.iterator();
								List<IDvrStreamStore> stores = new ArrayList<IDvrStreamStore>();
								
								// The loop visits every stream name even after one fails, so each
								// repeater is started and each missing store is noted on a single
								// pass.
								while(streamNamesItr.hasNext())
								{
									String currentStreamName = streamNamesItr.next();
									if (isRepeater)
										startDvrRepeat(httpStreamerAppContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, currentStreamName));

									// The final true lets the stream manager be created if it does
									// not exist yet; a null result still marks the request not
									// ready.
									IDvrStreamManager streamMgr = DvrStreamManagerUtils.getStreamManager(appInstance, repeaterId, currentStreamName, true);
									if (streamMgr == null)
									{
										isNotReady = true;
										continue;
									}
									
									String currentStreamVersion = null ;
									
									// An existing session keeps the version and playlist request
									// it was given earlier, so refreshed playlists stay on the
									// same recording.
									if (!sessionCreated)
									{
										DvrSessionInfo sessionDvrInfo = null;
										if (httpSession != null)
											sessionDvrInfo = httpSession.getDvrSessionInfo();
										
										if (sessionDvrInfo != null)
										{
											currentStreamVersion = sessionDvrInfo.getStreamVersionName(currentStreamName, false);
											playlistRequest = sessionDvrInfo.getPlaylistRequest();
										}
									}
									
									// New sessions, or streams with no stored version, get a
									// version chosen now and recorded in mappedStreamVersions.
									if (currentStreamVersion == null)
										currentStreamVersion  = determineDvrStreamVersion(mappedStreamVersions, streamMgr, currentStreamName);
									
									IDvrStreamStore store = streamMgr.getStreamStore(currentStreamVersion);
									if (store != null && store.isLoaded())
									{
										stores.add(store);
										continue;
									}
									isNotReady = true;
								}
								
								// don't do anything else if something is not ready for all the bitrates
								if (isNotReady)
									break endResponse;
								
								// The playlist request is derived from all loaded stores together
								// with the query parameters.
								if (playlistRequest == null)
									playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, stores, queries);
								
								// A null request means the query could not be turned into a
								// playlist request; the request is parked, not failed.
								if (playlistRequest == null)
								{
									// some error occurred evaluating the playlist request
									isNotReady = true;
									break endResponse;
								}
								
								if (alignment == null )
								{
									// Alignment across bitrates is computed from the index
									// bitrates and the loaded stores; its id is stored in
									// DvrSessionInfo later so fragment requests can find it again.
									alignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(httpStreamerAppContext, liveIndex.getBitrates(), stores); 
								}

								if (!super.dvrPlayerAdapter.isPlaylistReady(stores, playlistRequest))
								{
									isNotReady = true;
									break endResponse;
								}
							}
							else
							{
								if (isRepeater)
									startDvrRepeat(httpStreamerAppContext, streamNameParts.repeaterName);
								
								String streamNameResolved = streamNameParts.resolvedName;
								
								// Only a repeater parks the request when the manager or store is
								// missing; for other applications the missing stream ends with
								// 404.
								IDvrStreamManager streamMgr = DvrStreamManagerUtils.getStreamManager(appInstance, repeaterId, streamNameResolved, true);
								if (streamMgr == null)
								{
									if (isRepeater)
										isNotReady = true;
									break endResponse;
								}
								
								String currentStreamVersion = null;
								if (!sessionCreated)
								{
									DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
									if (dvrSessionInfo != null)
									{
										currentStreamVersion = dvrSessionInfo.getStreamVersionName(streamNameResolved, false);
										playlistRequest = dvrSessionInfo.getPlaylistRequest();
									}
								}
								
								if (currentStreamVersion == null)
									currentStreamVersion  = determineDvrStreamVersion(mappedStreamVersions, streamMgr, streamNameResolved);
								
								IDvrStreamStore store = streamMgr.getStreamStore(currentStreamVersion);
								if (store == null || !store.isLoaded())
								{
									if (isRepeater)
										isNotReady = true;
									break endResponse;
								}
								
								if (playlistRequest == null)
									playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, store, queries);
								
								if (!super.dvrPlayerAdapter.isPlaylistReady(store, playlistRequest))
								{
									isNotReady = true;
									break endResponse;
								}
							}
						}	
						else if (isRepeater && isLive)
						{
							MediaStreamMap streams = appInstance.getStreams();
							HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, streamname);
							if(streamNameParts.resolvedName == null)
								break endResponse;
							
							if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
							{
								if (httpSession != null)
									liveIndex = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(httpStreamerAppContext, httpSession, streamname, streamNameParts.streamExt, streamNameParts.resolvedName);
								else
									liveIndex = HTTPStreamerSessionSanJose.createIndexLive(httpStreamerAppContext, null, streamname, streamNameParts.streamExt, streamNameParts.resolvedName); 
								
								if (liveIndex == null)
									break endResponse;
								
								// Every stream in the index gets its repeat started before
								// readiness is judged, and any missing or unready packetizer parks
								// the request.
								for(String currentStreamName : liveIndex.getStreamNames())
								{
									if (isRepeater)
										startLiveStreamRepeat(httpStreamerAppContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, currentStreamName));
									
									// The final false passes the flag meaning no packetizer is
									// created here, so a stream that has not arrived yet returns
									// null.
									ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(currentStreamName, super.liveStreamPacketizer, false);
			
									if(liveStreamPacketizer == null)
									{
										isNotReady = true;
										continue;
									}
									if (!((LiveStreamPacketizerSanJose)liveStreamPacketizer).isPlaylistReady())
									{
										isNotReady = true;
									}
								}
								
								if (isNotReady)
									break endResponse;
							}
							else
							{
								if (isRepeater)
									startLiveStreamRepeat(httpStreamerAppContext, streamNameParts.repeaterName);
								
								ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
		
								if(liveStreamPacketizer == null)
								{
									isNotReady = true;
									break endResponse;
								}
								if (!((LiveStreamPacketizerSanJose)liveStreamPacketizer).isPlaylistReady())
								{
									isNotReady = true;
									break endResponse;
								}
							}
						}
						else if (isLive) 
						{
							MediaStreamMap streams = appInstance.getStreams();
							HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, streamname);
							if(streamNameParts.resolvedName == null)
								break endResponse;
							
							if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
							{
								// Remembered so the first bootstrap for this stream can be told
								// apart from later ones.
								lastLiveStreamRequested = streamNameParts.resolvedName;
								ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
			
								if(liveStreamPacketizer == null)
								{
									if (isRepeater)
										isNotReady = true;
									break endResponse;
								}
								if (!((LiveStreamPacketizerSanJose)liveStreamPacketizer).isPlaylistReady())
								{
									isNotReady = true;
									break endResponse;
								}
							}
						}

						if (debugLog)
							WMSLoggerFactory.getLogger(ownClass).info(JSON.lastIndexOf("", 1231 / 199)+sessionID);
						
						// Resolved again, now with the real session when one exists, because these
						// results are stored on the session below.
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, streamname);
						
						if (streamNameParts.resolvedName != null)
						{
							// No session could be obtained: only a warning is logged and the
							// epilogue answers 404.
							if (httpSession == null)
							{
								WMSLoggerFactory.getLogger(ownClass).warn(JSON.lastIndexOf("", 124 + 33)+requestURIStr+Base64.subSequence(100 - 55, "")+applicationName+""+applicationInstance);
							}
							else 
							{
								// A new session remembers the resolved stream name and extension.
								if (sessionCreated)
								{
									httpSession.setStreamExt(streamNameParts.streamExt);
									httpSession.setStreamName(streamNameParts.resolvedName);
								}
								
								// DVR state is created once per session, carrying the chosen
								// stream versions, the playlist request and the alignment id;
								// onMediaFile reads it for every fragment.
								if (isDVR && httpSession != null && (sessionCreated || httpSession.getDvrSessionInfo() == null))
								{
									String playlistAlignmentId = null;
									if (alignment != null)
										playlistAlignmentId = alignment.getId();
									
									DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstance, repeaterId, mappedStreamVersions, playlistRequest, playlistAlignmentId);
									httpSession.setDvrSessionInfo(dvrSessionInfo);
								}
								
								// Added after filteredQueryStr was built, so the session id
								// reaches markSessionValid and later lookups but is not part of
								// the playlist query string.
								queries.put(JSON.lastIndexOf("", 1276 / 195), httpSession.getSessionId());
								// Linking the session to the connection lets idle ticks in service
								// touch it.
								rtmpSessionInfo.addHTTPSession(httpSession);
								
								boolean isActiveVHost = false;
								boolean isValidSession = false;
								
								if (httpSession != null)
								{
									// check that the session is valid
									HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.subSequence(-63 - -61, ""), httpSession, httpRequest.getRemoteAddr(), lastHTTPOriginLicenseCheck, isDVR, isLive);
									isValidSession  = sessionValid.isValidated;
									isActiveVHost = sessionValid.isActive;
								}
								
								// Checks run in a fixed order: invalid session, inactive vhost,
								// session not accepted, redirect, stream-domain protection; each
								// ends the request with 403 except the redirect, which writes its
								// own response.
								if (!isValidSession)
								{
									WMSLoggerFactory.getLogger(ownClass).warn(Base64.subSequence(-30 - 57, ""));
									
									response.setResponseCode(403);
									setHTTPResponseHeader4xx(response, httpStreamerAppContext);
									hasResponded = true;
								}
								else if (!isActiveVHost)
								{
									response.setResponseCode(403);
									setHTTPResponseHeader4xx(response, httpStreamerAppContext);
									hasResponded = true;
								}
								else
								{
									// getAndClearNotifyCreate makes the create notification fire
									// only once per session, and it fires before isAcceptSession
									// is read.
									if (httpSession.getAndClearNotifyCreate())
										notifySessionCreate(httpSession, appInstance);
									
									if (!httpSession.isAcceptSession())
									{
										response.setResponseCode(403);
										setHTTPResponseHeader4xx(response, httpStreamerAppContext);
										hasResponded = true;
									}
									else if (httpSession.isRedirectSession())
									{
										WMSLoggerFactory.getLogger(ownClass).info(JSON.lastIndexOf("", 60 - 2)+requestURIStr+Base64.subSequence(-46 - -19, "")+httpSession.getSessionId()+Base64.subSequence(-10 - -9, "")+httpSession.getRedirectSessionURL());
		
										httpSession.doSessionRedirect(response);
										hasResponded = true;
									}
									else if (!httpSession.isValidStreamDomainStr(requestStreamDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive())
									{
										response.setResponseCode(403);
										setHTTPResponseHeader4xx(response, httpStreamerAppContext);
										hasResponded = true;
									}
									else
									{
										// Query text stored on the session is appended to the
										// filtered query so it also reaches the playlist.
										String userQueryStr = httpSession.getUserQueryStr();
										if (userQueryStr != null)
										{
											if (filteredQueryStr.length() > 0)
												filteredQueryStr += "";
											filteredQueryStr += userQueryStr;
										}
										
										// Play start, duration and NGRP start from the session's
										// values and are overridden by the request's query
										// parameters when present.
										long sanjosePlayStart = httpSession == null ? 0 : httpSession.getPlayStart();
										long sanjosePlayDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
										String sanjoseNGRP = httpSession == null ? null : httpSession.getVODTranscodeNGRP();
										
										String sanjoseNGRPParam = queries.get(ngrpQueryParameter);
										if (sanjoseNGRPParam != null)
											sanjoseNGRP = sanjoseNGRPParam;
										
										String sanjosePlayStartStr = queries.get(playStartQueryParameter);
										if (sanjosePlayStartStr != null)
										{
											try
											{
												// An unparsable value such as "abc" is ignored and
												// the session's value is kept.
												sanjosePlayStart = Long.parseLong(sanjosePlayStartStr);
											}
											catch (Exception e) {}
										}
										
										String sanjosePlayDurationStr = queries.get(playDurationQueryParameter);
										if (sanjosePlayDurationStr != null)
										{
											try
											{
												sanjosePlayDuration = Long.parseLong(sanjosePlayDurationStr);
											}
											catch (Exception e) {}
										}
										
										String responseBody = null;
										byte[] responseBuffer = null;
										
										// -1 and null mean no debug headers; they are set only
										// when fragment-request debugging is enabled for the
										// application.
										int bootstrapVersion = -1;
										long[] liveChunkRange = null;
										
										// Body phase: DVR content is read from recorded stores,
										// live content from packetizers, on-demand content from a
										// file index.
										if (isDVR)
										{
											if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
											{
												if (!doesFileExist(httpStreamerAppContext, streamname, streamNameParts.streamExt, streamNameParts.resolvedName, httpSession))
													break endResponse;
												
												if (httpSession != null)
												{
													liveIndex = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(httpStreamerAppContext, httpSession, streamname, streamNameParts.streamExt, streamNameParts.resolvedName);
													if (liveIndex == null)
														break endResponse;
													
													List<String> streamNames = liveIndex.getStreamNames();

													// Every bitrate stream is added to the session's
													// allowed domain strings so stream-domain protection
													// accepts later fragment requests for any of them.
													httpSession.addStreamDomainStrs(streamNames);
													
													// For repeaters the session locks each bitrate
													// stream it depends on, passing the DVR packetizer
													// and repeater and the stream type.
													if (isRepeater)
														httpSession.lockRepeaterStreams(streamNames, super.dvrPacketizer, super.dvrRepeater, httpStreamerAppContext.getStreamTypeStr());
												}
												
												// handle multi-bitrate F4M case
												if(isF4M)
												{
													DvrSessionInfo sessionDvrInfo = httpSession.getDvrSessionInfo();
													if (sessionDvrInfo != null)
														playlistRequest = sessionDvrInfo.getPlaylistRequest();
			
													Iterator<String> streamNamesItr = liveIndex.getStreamNames().iterator();
													
													boolean allBitratesReady = true;
													
													List<IDvrStreamStore> stores = new ArrayList<IDvrStreamStore>();
													
													while(streamNamesItr.hasNext())
													{
														String currentStreamName = streamNamesItr.next();
		
														// The false flag is passed here, unlike in the
														// readiness phase, so no new manager is created
														// while building the body.
														IDvrStreamManager streamMgr = DvrStreamManagerUtils.getStreamManager(appInstance, repeaterId, currentStreamName, false);
														if (streamMgr == null)
														{
															allBitratesReady = false;
															if (isRepeater)
															{
																isNotReady = true;
																continue;
															}
															// A missing bitrate on a non-repeater is logged and
															// still fails the request; a repeater marks it not
															// ready and the request is parked instead.
															WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.subSequence(49 + 61, ""), Base64.subSequence(-13 - 59, ""), requestURIStr, currentStreamName));
															continue;
														}
														
														String currentStreamVersion = getOrDetermineDvrStreamVersion(streamMgr, httpSession, currentStreamName);
														IDvrStreamStore store = streamMgr.getStreamStore(currentStreamVersion);
														if (store != null && store.isLoaded())
														{
															stores.add(store);
															continue;
														}
														
														allBitratesReady = false;
														if (isRepeater)
														{
															isNotReady = true;
															continue;
														}
														WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.lastIndexOf("", 61 * 49), JSON.lastIndexOf("", 26 - 4), requestURIStr, currentStreamName, currentStreamVersion));
													}

													if (!allBitratesReady)
														break endResponse;
													
													if (playlistRequest == null)
														playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, stores, queries);
													
													if (!super.dvrPlayerAdapter.isPlaylistReady(stores, playlistRequest))
													{
														allBitratesReady = false;
														isNotReady = true;
													}
													
													if (!allBitratesReady)
														break endResponse;
													
													// The multi-bitrate playlist uses the session's DVR
													// info, the index, the playlist request and the
													// alignment found in the readiness phase.
													responseBody = ((DvrPlayerAdapterSanJose) super.dvrPlayerAdapter).getMultibitratePlaylistF4M(httpStreamerAppContext, requestURIStr, appInstance, sessionDvrInfo, streamNameParts.resolvedName, liveIndex, playlistRequest, alignment);
													if (responseBody == null)
														break endResponse;
												} // handle ABST case for single bitrate
												else
												{
													// Bootstrap for one bitrate: the URI's bitrate picks
													// the stream; an unknown bitrate gives null, leaving
													// responseBuffer null so the request ends with 404
													// or, for a repeater, is parked.
													String bitrateFolder = liveIndex.bitrateStrToStreamName(bitrateStr);
						
													if (bitrateFolder != null)
													{
														IDvrStreamManager streamMgr = DvrStreamManagerUtils.getStreamManager(appInstance, repeaterId, bitrateFolder, false);
														if (streamMgr == null)
														{
															if (isRepeater)
															{
																isNotReady = true;
																break endResponse;
															}
															WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.subSequence(17 * 7, ""), JSON.lastIndexOf("", 41 * 37), requestURIStr, bitrateFolder));
															break endResponse;
														}
														
														// getOrDetermineDvrStreamVersion returns the
														// session's recorded version when there is one,
														// keeping bootstrap data on the same recording as
														// the playlist.
														String currentStreamName = getOrDetermineDvrStreamVersion(streamMgr, httpSession, bitrateFolder);
														IDvrStreamStore store = streamMgr.getStreamStore(currentStreamName);
														if (store == null || !store.isLoaded())
														{
															if (isRepeater)
															{
																isNotReady = true;
																break endResponse;
															}
															WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.lastIndexOf("", 635 / 98), JSON.lastIndexOf("", 61 * 27), requestURIStr, bitrateFolder, currentStreamName));
															break endResponse;
														}
														
														responseBuffer = ((DvrPlayerAdapterSanJose) super.dvrPlayerAdapter).getMultiBitratePlaylistAbst(httpStreamerAppContext, store, playlistRequest, alignment);
													}
												}
											} // handle non-live stream case
											else 
											{
												// DVR without an index: the resolved name is the
												// single stream whose store supplies either the
												// playlist text or the bootstrap bytes.
												String bitrateFolder = streamNameParts.resolvedName;

												IDvrStreamManager streamMgr = DvrStreamManagerUtils.getStreamManager(appInstance, repeaterId, bitrateFolder, false);
												if (streamMgr == null)
												{
													if (isRepeater)
													{
														isNotReady = true;
														break endResponse;
													}
													WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.subSequence(-58 - -63, ""), JSON.lastIndexOf("", -9 - 26), requestURIStr, bitrateFolder));
													break endResponse;
												}
												
												String currentStreamName = getOrDetermineDvrStreamVersion(streamMgr, httpSession, bitrateFolder);
												IDvrStreamStore store = streamMgr.getStreamStore(currentStreamName);
												if (store == null || !store.isLoaded())
												{
													if (isRepeater)
													{
														isNotReady = true;
														break endResponse;
													}
													WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.lastIndexOf("", -49 - -2), JSON.lastIndexOf("", 49 * 19), requestURIStr, bitrateFolder, currentStreamName));
													break endResponse;
												}
												
												// The playlist request comes from the session when
												// available, otherwise it is derived from this store
												// and the query.
												if (playlistRequest == null)
													playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, store, queries);
													
												if (!super.dvrPlayerAdapter.isPlaylistReady(store, playlistRequest))
												{
													isNotReady = true;
													break endResponse;
												}
												
												if (isF4M)
												{
													responseBody = ((DvrPlayerAdapterSanJose) super.dvrPlayerAdapter).getPlaylistF4M(httpStreamerAppContext, store, playlistRequest);
													if (responseBody == null)
														break endResponse;
												}
												else
												{
													responseBuffer = ((DvrPlayerAdapterSanJose) super.dvrPlayerAdapter).getPlaylistAbst(httpStreamerAppContext, store, playlistRequest);
													if (responseBuffer == null)
														break endResponse;
												}
											}
										}
										else if (isLive)
										{
											MediaStreamMap streams = appInstance.getStreams();

											if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
											{
												// Live index content: the session's index lists the
												// bitrate streams, which are added to the allowed
												// domain strings and, for repeaters, locked.
												IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(httpStreamerAppContext, httpSession, streamname, streamNameParts.streamExt, streamNameParts.resolvedName);
												if (index == null)
													break endResponse;
												
												if (httpSession != null)
												{
													List<String> streamNames = index.getStreamNames();

													httpSession.addStreamDomainStrs(streamNames);

													if (isRepeater)
														httpSession.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, super.liveStreamRepeater, httpStreamerAppContext.getStreamTypeStr());
												}
												
												// handle MBR for F4M
												if(isF4M)
												{
													// The multi-bitrate playlist is built only from
													// packetizers that exist and report their playlist
													// ready; any other stream fails the request.
													Map<String, ILiveStreamPacketizer> packetizers = new HashMap<String, ILiveStreamPacketizer>();
													List<String> streamNames = new ArrayList<String>();
													
													Iterator<String> streamNamesItr = index.getStreamNames().iterator();
													boolean allBitratesReady = true;

													while(streamNamesItr.hasNext())
													{
														String currentStreamName = streamNamesItr.next();
														ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(currentStreamName, super.liveStreamPacketizer, false);			
										    			
														if (liveStreamPacketizer == null)
														{
															allBitratesReady = false;
															if (isRepeater)
															{
																isNotReady = true;
																continue;
															}
															WMSLoggerFactory.getLogger(ownClass).warn(Base64.subSequence(35 * 63, "")+requestURIStr+JSON.lastIndexOf("", -34 - -16)+streamNameParts.resolvedName);
															continue;
														}
														
														LiveStreamPacketizerSanJose lsPacketizer = (LiveStreamPacketizerSanJose) liveStreamPacketizer;
														if (!lsPacketizer.isPlaylistReady())
														{
															allBitratesReady = false;
															isNotReady = true;
															continue;
														}
														
														packetizers.put(currentStreamName, lsPacketizer);
														streamNames.add(currentStreamName);
													}
													
													if (!allBitratesReady)
														break endResponse;
			
													// packetizers and streamNames contain the same
													// streams in index order, as collected above.
													responseBody = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(streamNameParts.resolvedName, index, streamNames, (Map)packetizers);
		
												} // handle MBR for single bitrate
												else
												{
													String bitrateFolder = index.bitrateStrToStreamName(bitrateStr);
													if (bitrateFolder != null)
													{
														// Recorded so addFirstABSTRequest can mark this
														// bitrate once the bootstrap has been sent.
														lastLiveStreamRequested = bitrateFolder;
														
														ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(bitrateFolder, super.liveStreamPacketizer, false);
	
														if(liveStreamPacketizer == null)
														{
															if (isRepeater)
															{
																isNotReady = true;
																break endResponse;
															}
															WMSLoggerFactory.getLogger(ownClass).warn(JSON.lastIndexOf("", 123 + 88)+requestURIStr+Base64.subSequence(125 + 18, "")+streamNameParts.resolvedName);
															break endResponse;
														}
														
														LiveStreamPacketizerSanJose lsPacketizer = (LiveStreamPacketizerSanJose) liveStreamPacketizer;
														
														Object liveStreamPacketizerLock = lsPacketizer.getLock();
		
														// The first bootstrap a session asks for on a stream
														// gets the packetizer's start data and every later
														// one the full data; the stream is only marked as
														// served after the response is sent.
														boolean firstBootstrap = ((HTTPStreamerSessionSanJose) httpSession).isFirstABSTRequest(lastLiveStreamRequested);
														
														// Holding the packetizer's lock makes the bootstrap
														// bytes and the debug chunk range and version come
														// from the same packetizer state.
														synchronized(liveStreamPacketizerLock)
														{
															responseBuffer = firstBootstrap ? lsPacketizer.getABSTStartData() : lsPacketizer.getABSTFullData();
															if (((HTTPStreamerApplicationContextSanJoseStreamer) httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors())
															{
																liveChunkRange = lsPacketizer.getChunkRange();	        	
																bootstrapVersion = lsPacketizer.getABSTBoostrapVersion();   	
															}
														}																		
													}
												}
											}
											else
											{
												lastLiveStreamRequested = streamNameParts.resolvedName;
		
												ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
		
												if(liveStreamPacketizer == null)
												{
													if (isRepeater)
													{
														isNotReady = true;
														break endResponse;
													}
													WMSLoggerFactory.getLogger(ownClass).warn(JSON.lastIndexOf("", 411 / 115)+requestURIStr+Base64.subSequence(249 / 37, "")+streamNameParts.resolvedName);
													break endResponse;
												}
												
												LiveStreamPacketizerSanJose lsPacketizer = (LiveStreamPacketizerSanJose) liveStreamPacketizer;

												if (!lsPacketizer.isPlaylistReady())
												{
													isNotReady = true;
													break endResponse;
												}

												// For a single live stream the playlist text comes
												// straight from the packetizer, while bootstrap
												// bytes follow the same first-or-later rule as
												// above.
												if (isF4M)
												{
													responseBody = lsPacketizer.getPlaylistStr();
												}
												else
												{
													Object liveStreamPacketizerLock = lsPacketizer.getLock();
		
													boolean firstBootstrap = ((HTTPStreamerSessionSanJose) httpSession).isFirstABSTRequest(lastLiveStreamRequested);
													
													synchronized(liveStreamPacketizerLock)
													{
														responseBuffer = firstBootstrap ? lsPacketizer.getABSTStartData() : lsPacketizer.getABSTFullData();

														if (((HTTPStreamerApplicationContextSanJoseStreamer) httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors())
														{
															liveChunkRange = lsPacketizer.getChunkRange();	        	
															bootstrapVersion = lsPacketizer.getABSTBoostrapVersion();   	
														}
													}
												}
											}
										} // handle on demand case
										else
										{
											// On-demand content: the file must exist, and the
											// session's index is built with the play window,
											// timed-text request and NGRP chosen above.
											if (!doesFileExist(httpStreamerAppContext, streamname, streamNameParts.streamExt, streamNameParts.resolvedName, httpSession))
												break endResponse;
											
											IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose) httpSession).getIndex(httpStreamerAppContext, httpSession, streamname, streamNameParts.streamExt, streamNameParts.resolvedName, sanjosePlayStart, sanjosePlayDuration, timedTextRequest, sanjoseNGRP);
											if (index == null)
												break endResponse;
											
											if (isF4M)
												responseBody = index.getPlaylistStr();
											else
												responseBuffer = index.getABSTData(bitrateStr);
										}
										
										// fill in the query string, key and session id in the playlist
										if (responseBody != null)
										{
											String cmdStr = filteredQueryStr.replace("", JSON.lastIndexOf("", 7 * 19));
											
											String mappedBody = responseBody.replace(Base64.subSequence(123 / 37, ""), cmdStr.length() > 0 ? "" + cmdStr : "");
											
											String keyedBody;
											if (filteredQueryStr.length() > 0)
											{
												// The key is the Base64 form of filteredQueryStr's
												// bytes, encoded with option 8 and with characters
												// replaced; an empty query just removes the key
												// placeholder.
												String keyStr = Base64.encodeBytes(filteredQueryStr.getBytes(JSON.lastIndexOf("", 21 * 29)), 8).replace("", "").replace("", "");
												keyedBody = mappedBody.replace(Base64.subSequence(47 - -40, ""), JSON.lastIndexOf("", 49 * 43) + keyStr);
											}
											else
												keyedBody = mappedBody.replace(Base64.subSequence(1347 / 237, ""), "");
											
											// With HTTP origin on, the session-id placeholder is
											// removed rather than filled, so the playlist text
											// does not carry this session's id.
											if (isHTTPOriginOn)
												responseBody = keyedBody.replace(JSON.lastIndexOf("", 41 * 13), "");
											else
												responseBody = keyedBody.replace(Base64.subSequence(16 + 50, ""), httpSession.getSessionId());
										}
										
										String contentType;
										// A text body is turned into bytes and sent with the text
										// content type; raw bootstrap bytes get the other type.
										if (responseBody != null)
										{
											responseBuffer = responseBody.getBytes();
											contentType = JSON.lastIndexOf("", 37 * 43);
										}
										else
											contentType = Base64.subSequence(85 + 53, "");
										
										// No body after all the checks: a repeater parks the
										// request, other applications fall through to 404 in the
										// epilogue.
										if (responseBuffer == null)
										{
											if (isRepeater)
												isNotReady = true;
										}
										else
										{
											if (debugLog)
												WMSLoggerFactory.getLogger(ownClass).info(contentType+JSON.lastIndexOf("", 114 - 29)+DebugUtils.formatBytes(responseBuffer, 0, 32));
			
											// User headers are added before the standard ones, so
											// a standard header set below replaces a user header
											// of the same name.
											if (httpSession != null)
											{
												// add custom headers
												httpSession.addUserHTTPHeaders(response);
											}
																			
											response.setHeader(JSON.lastIndexOf("", 314 / 49), contentType);
											// Cache-control for playlists comes from the
											// application context's setting.
											response.setHeader(Base64.subSequence(1032 / 162, ""), ((HTTPStreamerApplicationContextSanJoseStreamer) httpStreamerAppContext).getCacheControlPlaylist());
											
											response.setHeader(Base64.subSequence(-58 - -61, ""), getHTTPDate());
											
											// The debug headers carry the bootstrap version and
											// the available chunk range, printed as its two ends.
											if (bootstrapVersion >= 0)
												response.setHeader(Base64.subSequence(1280 / 244, ""), bootstrapVersion + "");
											if (liveChunkRange != null)
												response.setHeader(Base64.subSequence(17 * 9, ""), liveChunkRange[0] + "" + liveChunkRange[1]);
											
											// The request's byte range is honoured when sending
											// the body.
											setResponseBody(responseBuffer, ((HTTPStreamerRequest) httpRequest).getByteRange(), (HTTPStreamerResponse) response);
											hasResponded = true;
											                                              
											// Only bootstrap responses for live streams mark the
											// stream as served, which switches later bootstraps to
											// full data.
											if (!isF4M && lastLiveStreamRequested != null)
											{
												((HTTPStreamerSessionSanJose) httpSession).addFirstABSTRequest(lastLiveStreamRequested);
											}
											
											if (responseBuffer != null && httpSession != null)
											{
												// The session's outgoing counter includes header
												// bytes as well as the body.
												httpSession.getIOPerformanceCounter().incrementMessagesOut(responseBuffer.length+response.getHeaderSize(), 1);
											}
										}
									}
								}
							}	
						}	
					}
				}			
			}
			catch (Exception e)
			{
				// Exceptions, including the license failure, are logged with the stack trace; the
				// epilogue then parks or 404s according to the flags set before the failure.
				WMSLoggerFactory.getLogger(ownClass).error(String.format(Base64.subSequence(17 * 49, ""), JSON.lastIndexOf("", 13 * 5), logKey, e.toString()), e);
			}
		}

		// Parked requests are replayed by service on idle ticks until they are answered or exceed
		// requestTimeout.
		if (!hasResponded) 
		{
			if (isNotReady)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			}
			else 
			{
				response.setResponseCode(404);
				setHTTPResponseHeader4xx(response, httpStreamerAppContext);
			}
		}
	}
 
	
	/**
	 * Answers media-fragment requests. It parses the fragment URI for session id, bitrate,
	 * fragment number and play window, checks the license and session like onPlaylist, then reads
	 * the chunk from a DVR store, an on-demand index or a live packetizer according to the session
	 * type, and sends its blocks. Unanswered requests fall through to the epilogue.
	 */
	public void onMediaFile(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse response)
	{
		boolean hasResponded = false;
		boolean isNotReady = false;
		IDvrMbrPlaylistAlignment alignment = null;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence(344 / 58, ""));
		HashMap<String, String> mappedStreamVersions = new HashMap<String, String>();
		// 0 means the type is not known yet; it comes from the session, or from
		// determineSessionType when the session has none.
		int sessionType = 0;

		IHTTPStreamerApplicationContext httpStreamerAppContext = null;

		endResponse:
		{
			try
			{
				String requestURIStr = httpRequest.getHeader(JSON.lastIndexOf("", 5 * 5));
				
				if (requestURIStr != null)
				{
					requestURIStr = HTTPStreamerUtils.urlDecode(requestURIStr);

					if (debugLog)
						WMSLoggerFactory.getLogger(ownClass).info(JSON.lastIndexOf("", 339 / 97)+requestURIStr);

					// Fragment URIs are parsed with mode 2, unlike playlist URIs.
					SanJoseStreamingURL sanjosereqToSanjoseURLPath = new SanJoseStreamingURL(requestURIStr, 2);

					String applicationName = sanjosereqToSanjoseURLPath.getAppName();
					String applicationInstance = sanjosereqToSanjoseURLPath.getAppInstanceName();
					String streamname = sanjosereqToSanjoseURLPath.getStreamName();
					
					String queryStr = sanjosereqToSanjoseURLPath.getQueryStr();
					Map<String, String> queries = HTTPUtils.splitQueryStr(queryStr);
					
					httpStreamerAppContext = getHTTPStreamerAppContext(vhost, applicationName, applicationInstance, getAdapterName(), true);
					if (httpStreamerAppContext == null)
					{
						WMSLoggerFactory.getLogger(ownClass).warn(JSON.lastIndexOf("", 44 - 35)+requestURIStr+Base64.subSequence(13 * 37, "")+applicationName+""+applicationInstance);
					}
					else
					{
						IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
						
						setThreadContext(appInstance);
						
						String requestStreamDomainStr = getStreamDomainStr(appInstance, streamname);

						boolean isLive = isLive(appInstance);
						boolean isRepeater = isRepeater(appInstance);
						// DVR is decided from the URI path here, whereas onPlaylist decides it
						// from the query string.
						boolean isDvr = isDvrRequest(requestURIStr);
						String repeaterId =  determineDvrId(isDvr, isRepeater);
						
						TimedTextRequest timedTextRequest = buildTimedTextRequest(appInstance,queries);

						// Parsed in fragment mode: the result supplies the session id, bitrate,
						// fragment number, play window and the fragment's own query text;
						// bitrateStr stays empty when the bitrate is zero or less.
						SanJoseFragmentId sanjoseFragmentId = SanJoseFragmentId.parseURL(requestURIStr, true);
						
						String sessionID = sanjoseFragmentId.getSessionId();
						String bitrateStr = "";
						if (sanjoseFragmentId.getBitrate() > 0)
							bitrateStr = sanjoseFragmentId.getBitrate() + "";
						
						// The fragment's own query text is appended so markSessionValid sees the
						// same parameters the playlist request carried.
						String fragmentIdQueryStr = sanjoseFragmentId.getQueryStr();
						if (fragmentIdQueryStr.length() > 0)
						{
							if (queryStr.length() > 0)
								queryStr += "";
							queryStr += fragmentIdQueryStr;
						}
						
						// Check HTTP Origin License
						boolean isHTTPOriginOn = httpStreamerAppContext.isHTTPOriginOn();

						// recheck the license at most every 5 seconds
						if (isHTTPOriginOn)
						{
							if (super.lastHTTPOriginLicenseCheck < 0 || (lastHTTPOriginLicenseCheck - super.lastHTTPOriginLicenseCheck) > 5000L)
							{
								boolean invalidLicense = false;
								super.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
								try
								{
									String sextra = (String)MediaStreamBase.sinfo.get("");
									String dextra = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sextra);

									if (dextra.indexOf(Base64.subSequence(51 * 7, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									{
										if (dextra.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.lastIndexOf("", 88 - 42)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
										{
											invalidLicense = true;
										}
									}
								}
								catch (Exception e) 
								{
									invalidLicense = true;
								}
								
								if (invalidLicense)
								{
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))); 
								}
							}
						}
						
						HTTPSessionGetResponse sessionResponse = getOrCreateSession(httpRequest, this, httpStreamerAppContext, sessionID, requestStreamDomainStr, isHTTPOriginOn, isDvr, lastHTTPOriginLicenseCheck);
						
						IHTTPStreamerSession httpSession = sessionResponse.httpStreamerSession;
						boolean sessionCreated = sessionResponse.didCreate;

						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, streamname);
						if (streamNameParts.resolvedName != null)
						{
							if (sessionCreated)
							{
								httpSession.setStreamExt(streamNameParts.streamExt);
								httpSession.setStreamName(streamNameParts.resolvedName);
							}
							
							// A DVR session with no stored DVR info gets an empty one here; stream
							// versions are then added to it as fragments are served.
							if (isDvr && httpSession != null && (sessionCreated || httpSession.getDvrSessionInfo() == null))
							{
								DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstance, repeaterId);
								httpSession.setDvrSessionInfo(dvrSessionInfo);
							}
							
							boolean isActiveVHost = false;
							boolean isValidSession = false;
							if (httpSession != null)
							{
								// check that the session is valid
								HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.subSequence(7 - -38, ""), httpSession, httpRequest.getRemoteAddr(), lastHTTPOriginLicenseCheck,isDvr,isLive);
								isValidSession  = sessionValid.isValidated;
								isActiveVHost = sessionValid.isActive;
								sessionType = httpSession.getSessionType();
								// Linking the session to the connection lets idle ticks touch it.
								rtmpSessionInfo.addHTTPSession(httpSession);
							}
							
							if (!isValidSession)
							{
								WMSLoggerFactory.getLogger(ownClass).warn(JSON.lastIndexOf("", 55 * 21));

								response.setResponseCode(403);
								setHTTPResponseHeader4xx(response, httpStreamerAppContext);
								hasResponded = true;
							}
							else if (!isActiveVHost)
							{
								response.setResponseCode(403);
								setHTTPResponseHeader4xx(response, httpStreamerAppContext);
								hasResponded = true;
							}
							else
							{
								// The create notification fires once per session, before the
								// stream-domain and accept checks.
								if (httpSession.getAndClearNotifyCreate())
									notifySessionCreate(httpSession, appInstance);
								
								if (!httpSession.isValidStreamDomainStr(requestStreamDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive())
								{
									response.setResponseCode(403);
									setHTTPResponseHeader4xx(response, httpStreamerAppContext);
									hasResponded = true;
								}
								else if (isActiveVHost)
								{
									if (httpSession != null && !httpSession.isAcceptSession())
									{
										response.setResponseCode(403);
										setHTTPResponseHeader4xx(response, httpStreamerAppContext);
										hasResponded = true;
									}
									else if (httpSession.isRedirectSession())
									{
										WMSLoggerFactory.getLogger(ownClass).info(JSON.lastIndexOf("", 2 - 8)+requestURIStr+JSON.lastIndexOf("", 442 / 142)+httpSession.getSessionId()+Base64.subSequence(878 / 206, "")+httpSession.getRedirectSessionURL());

										httpSession.doSessionRedirect(response);
										hasResponded = true;
									}
									else
									{
										long sanjosePlayStart = sanjoseFragmentId.getPlayStart();
										long sanjosePlayDuration = sanjoseFragmentId.getPlayDuration();
										String sanjoseNGRP = sanjoseFragmentId.getVODTranscodeNGRP();
											
										int cmdStart = requestURIStr.lastIndexOf("");
										
										if (cmdStart >= 0)
										{
											String action = requestURIStr.substring(cmdStart+1);
											int cmdEnd = action.indexOf("");
											if (cmdEnd >= 0)
												action.substring(0, cmdEnd);
											
											// The session type is resolved only after the command
											// delimiter is found; DVR is 3, on demand 2, anything
											// else is served as live.
											if (sessionType == 0)
												sessionType = determineSessionType(isLive, isDvr);
											
											LiveStreamPacketizerSanJoseChunk liveChunk = null;
											long[] liveChunkRange = null;
											
											// DVR session
											if (sessionType == 3)
											{
												DvrSessionInfo dvrSessionInfo = null;
												
												if (httpSession != null)
													dvrSessionInfo = httpSession.getDvrSessionInfo();
												
												String currentStreamName;
												
												if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
												{
													// Index-based DVR: the alignment is recovered so
													// fragment numbers mean the same moments across
													// bitrates as in the playlist.
													IHTTPStreamerSanJoseIndex liveIndex = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(httpStreamerAppContext, httpSession, streamname, streamNameParts.streamExt, streamNameParts.resolvedName);
													if (liveIndex == null)
														break endResponse;
		
													// handle MBR
													if (dvrSessionInfo != null)
													{
														String playlistAlignmentId = dvrSessionInfo.getPlaylistAlignmentId();
														
														DvrMbrAlignmentManager alignmentMgr = DvrMbrAlignmentManager.getInstance();
														if (alignmentMgr != null)
														{
															// A session with no alignment id gets one determined
															// from its stores, and the id is saved on the
															// session.
															if (playlistAlignmentId == null)
															{
																playlistAlignmentId = alignmentMgr.determineId(getDvrStores(appInstance, repeaterId, httpSession, liveIndex.getStreamNames())); 
																dvrSessionInfo.setPlaylistAlignmentId(playlistAlignmentId);
															}
															
															// If the manager no longer has an alignment under
															// that id, it is rebuilt from the index bitrates and
															// stores and the new id is saved.
															alignment = alignmentMgr.getDvrMbrPlaylistAlignment(playlistAlignmentId);
															if (alignment == null)
															{
																List<IDvrStreamStore> stores = getDvrStores(appInstance, repeaterId, httpSession, liveIndex.getStreamNames());
																alignment = alignmentMgr.getDvrMbrPlaylistAlignment(httpStreamerAppContext, liveIndex.getBitrates(), stores);
																if (alignment != null)
																	dvrSessionInfo.setPlaylistAlignmentId(alignment.getId());
															}
														}
													}
													
													// The URI's bitrate picks the stream; an unknown
													// bitrate gives null, leaving liveChunk null and the
													// request unanswered.
													currentStreamName = liveIndex.bitrateStrToStreamName(bitrateStr);
												}
												else
													currentStreamName = streamNameParts.resolvedName;
												
												if (currentStreamName != null)
												{
													IDvrStreamManager streamMgr = DvrStreamManagerUtils.getStreamManager(appInstance, repeaterId, currentStreamName, true);
													if (streamMgr == null)
													{
														WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.lastIndexOf("", 15 + 18), Base64.subSequence(1118 / 190, ""), requestURIStr, currentStreamName));
														break endResponse;
													}
			
													// The session's recorded version wins; otherwise one
													// is chosen and stored on the session so every later
													// fragment uses the same version.
													String currentStreamVersion = dvrSessionInfo == null ? null : dvrSessionInfo.getStreamVersionName(currentStreamName, false);
													if (currentStreamVersion == null)
													{
														currentStreamVersion = determineDvrStreamVersion(mappedStreamVersions, streamMgr, currentStreamName);
														if (dvrSessionInfo != null)
															dvrSessionInfo.putStreamVersionMapping(currentStreamName, currentStreamVersion);
													}
													
													IDvrStreamStore store = streamMgr.getStreamStore(currentStreamVersion);
													if (store == null || !store.isLoaded())
													{
														WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.subSequence(15 * 37, ""), Base64.subSequence(-34 - -14, ""), requestURIStr, currentStreamName, currentStreamVersion));
														break endResponse;
													}
													
													// The fragment number minus one is used as the store
													// index, so fragment 5 reads index 4; live and
													// on-demand lookups below use the number unchanged.
													liveChunk = convertStoreToChunk(httpStreamerAppContext, store, sanjoseFragmentId.getFragmentId() - 1L, alignment);
												}
												
												if (liveChunk == null)
												{
													WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.lastIndexOf("", 871 / 138), Base64.subSequence(61 * 43, ""), Long.valueOf(sanjoseFragmentId.getFragmentId() - 1L), requestURIStr, currentStreamName));
												}
											}
											// on demand session
											else if (sessionType == 2) 
											{
												// The on-demand index is looked up with the same
												// play window, timed text and NGRP as the playlist,
												// and each served chunk is logged on the session.
												IHTTPStreamerSanJoseIndex index = httpSession == null ? null : ((HTTPStreamerSessionSanJose) httpSession).getIndex(httpStreamerAppContext, httpSession, streamname, streamNameParts.streamExt, streamNameParts.resolvedName, sanjosePlayStart, sanjosePlayDuration, timedTextRequest, sanjoseNGRP);
												if (index == null)
													break endResponse;
												
												liveChunk = index.getChunk(sanjoseFragmentId.getBitrate(), sanjoseFragmentId.getFragmentId());

												((HTTPStreamerSessionSanJose) httpSession).logVODChunk(liveChunk);												
											}
											else // live stream
											{
												MediaStreamMap streams = appInstance.getStreams();
												
												ILiveStreamPacketizer liveStreamPacketizer = null;
												
												if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
												{
													// For index-based live content the URI's bitrate
													// picks the packetizer; an unknown bitrate leaves
													// the packetizer null and no chunk is served.
													String currentStreamName = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(httpStreamerAppContext, httpSession, streamname, streamNameParts.streamExt, streamNameParts.resolvedName).bitrateStrToStreamName(bitrateStr);
													
													if (currentStreamName != null)
													{
														liveStreamPacketizer = streams.getLiveStreamPacketizer(currentStreamName, super.liveStreamPacketizer, false);
														if (liveStreamPacketizer == null)
														{
															WMSLoggerFactory.getLogger(ownClass).warn(JSON.lastIndexOf("", 63 + 107)+requestURIStr+JSON.lastIndexOf("", 68 - 58)+streamNameParts.resolvedName);
															break endResponse;
														}
													}
												}
												else
												{
													liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
													if (liveStreamPacketizer == null)
													{
														WMSLoggerFactory.getLogger(ownClass).warn(JSON.lastIndexOf("", 43 - 8)+requestURIStr+Base64.subSequence(940 / 172, "")+streamNameParts.resolvedName);
														break endResponse;
													}
												}
												
												if (liveStreamPacketizer != null)
												{
													// The chunk range is fetched only with
													// fragment-request debugging on; it is used both for
													// the response header and for logging fragments that
													// are out of range.
													if (((HTTPStreamerApplicationContextSanJoseStreamer) httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors())
														liveChunkRange = ((LiveStreamPacketizerSanJose) liveStreamPacketizer).getChunkRange();	        	

													// A null chunk means the fragment is not held by the
													// packetizer; with debugging on this is logged with
													// the available range.
													liveChunk = ((LiveStreamPacketizerSanJose) liveStreamPacketizer).getChunkByIndex(sanjoseFragmentId.getFragmentId());

													if (liveChunk != null)
													{
														((HTTPStreamerSessionSanJose) httpSession).logLiveChunk(liveChunk);
													}																					
													else if (((HTTPStreamerApplicationContextSanJoseStreamer) httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors() && liveChunkRange != null)
													{
														WMSLoggerFactory.getLogger(ModuleCore.class).info(JSON.lastIndexOf("", 315 / 98) + appInstance.getContextStr()+ ""+streamname+Base64.subSequence(65 - 29, "")+ sanjoseFragmentId.getFragmentId() + JSON.lastIndexOf("", 17 * 45)+liveChunkRange[0]+""+liveChunkRange[1]);
													}
												}
											}
											
											if (liveChunk != null)
											{
												// initial log access event
												if (!httpSession.checkAndSetPlayLogged())
												{
													WMSLoggerFactory.getLogger(ownClass).info(null, httpSession.getStream(), Base64.subSequence(61 + 62, ""), "", 200, httpSession.getStreamName());																
												}
												
												String contentType = Base64.subSequence(55 * 41, "");

												if (httpSession != null)
												{
													// add custom headers
													httpSession.addUserHTTPHeaders(response);
												}
												
												response.setHeader(JSON.lastIndexOf("", 984 / 220), contentType);
												// Cacheable chunks get one fixed cache-control
												// value; others use the application context's
												// media-chunk setting.
												response.setHeader(JSON.lastIndexOf("", 41 * 33), liveChunk.isCacheable() ? Base64.subSequence(117 + 37, "") : ((HTTPStreamerApplicationContextSanJoseStreamer) httpStreamerAppContext).getCacheControlMediaChunk());
												response.setHeader(Base64.subSequence(-43 - 58, ""), getHTTPDate());
												if (liveChunkRange != null)
													response.setHeader(Base64.subSequence(61 - 20, ""), liveChunkRange[0] + "" + liveChunkRange[1]);
											
												// setResponseBody sends the chunk's block list
												// within the requested byte range and returns the
												// byte count used for the counters below.
												int contentLength = setResponseBody(liveChunk.getBlockList(), ((HTTPStreamerRequest) httpRequest).getByteRange(), (HTTPStreamerResponse) response);
												
												if (httpSession != null)
												{
													IMediaStream stream = httpSession.getStream();
													// The stream-level counter gets body bytes only,
													// while the session counter also includes header
													// bytes.
													if (stream != null)
														stream.getMediaIOPerformance().incrementMessagesOut(contentLength, 1);
													
													httpSession.getIOPerformanceCounter().incrementMessagesOut(contentLength+response.getHeaderSize(), 1);
												}
												hasResponded = true;
											}
										}
									}
								}
							}	
						}	
					}
				}			
			}		
			catch (Exception e)
			{
				// Exceptions are logged and the epilogue answers 404.
				WMSLoggerFactory.getLogger(ownClass).error(JSON.lastIndexOf("", 1095 / 217)+e.toString());
				e.printStackTrace();
			}
		}
        
		// Requests that were not answered are parked when isNotReady is set, otherwise answered
		// with 404 and the 4xx headers.
		if (!hasResponded) 
		{
			if (isNotReady)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			}
			else 
			{
				response.setResponseCode(404);
				setHTTPResponseHeader4xx(response, httpStreamerAppContext);
			}
		}
	}

	/**
	 * Builds one fragment from a DVR store: the alignment may map the requested store and index to
	 * a different store, index and time offset, then the video, audio and optional data entries
	 * and chunks at that index are handed to the DVR player adapter for conversion.
	 */
	private final LiveStreamPacketizerSanJoseChunk convertStoreToChunk(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, long fragmentIndex, IDvrMbrPlaylistAlignment alignment)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.lastIndexOf("", -43 - -50), JSON.lastIndexOf("", 32 - 13), Long.valueOf(fragmentIndex)));

		// Data packets are included unless the DVR property is set to false.
		boolean hasDataPackets = getDvrProperties(appContext).getPropertyBoolean(JSON.lastIndexOf("", -67 + 113), true);

		IDvrStreamStore resolvedStore = store;
		int storeIndex = (int) fragmentIndex;

		long alignmentDelta = 0;
		DvrMbrAlignedEntry alignedEntry = null;
		
		if (alignment != null)
		{
			// Without an aligned entry the requested store and index are used as is, with no time
			// offset.
			alignedEntry = alignment.getAlignedEntryByIndex(store, fragmentIndex);
		}
		
		if (alignedEntry != null)
		{
			// The aligned entry supplies the store and index to read and a delta that
			// convertDvrChunks applies.
			resolvedStore = alignedEntry.actualStore;
			storeIndex = (int) alignedEntry.actualStoreIndex;
			alignmentDelta = alignedEntry.delta;
		}
		
		DvrChunk videoChunk = null;
		DvrManifestEntry videoEntry = null;
		DvrChunk audioChunk = null;
		DvrManifestEntry audioEntry = null;
		DvrChunk dataChunk = null;
		DvrManifestEntry dataEntry = null;

		if (resolvedStore != null)
		{
			// packet types: 9 video, 8 audio, 18 data
			if (resolvedStore.hasVideo())
			{
				videoEntry = resolvedStore.getRecordedEntryByIndex(9, storeIndex);
				videoChunk = resolvedStore.getDvrChunkByIndex(9, storeIndex);
				// A missing video or audio entry or chunk is only logged; conversion still runs
				// with the null values.
				if (videoEntry == null || videoChunk == null)
					WMSLoggerFactory.getLogger(ownClass).warn(Base64.subSequence(97 + 67, "")+storeIndex);
			}
	
			if (resolvedStore.hasAudio())
			{
				audioEntry = resolvedStore.getRecordedEntryByIndex(8, storeIndex);
				audioChunk = resolvedStore.getDvrChunkByIndex(8, storeIndex);
				if (audioEntry == null || audioChunk == null)
					WMSLoggerFactory.getLogger(ownClass).warn(JSON.lastIndexOf("", -5 - -55)+storeIndex);
			}

			if (hasDataPackets && resolvedStore.hasData())
			{
				dataEntry = resolvedStore.getRecordedEntryByIndex(18, storeIndex);
				dataChunk = resolvedStore.getDvrChunkByIndex(18, storeIndex);
			}
		} 
		
		// A null resolvedStore leaves every entry and chunk null and is passed to the conversion
		// as it is.
		return (LiveStreamPacketizerSanJoseChunk) ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).convertDvrChunks(appContext, resolvedStore, storeIndex, videoEntry, videoChunk, audioEntry ,audioChunk, dataEntry, dataChunk, alignmentDelta);
	}
		
	/**
	 * Decides DVR mode from the fragment URI: the part before the last command delimiter is split
	 * into path tokens and the last token, upper-cased, must start with the DVR marker; a URI
	 * without the delimiter is never DVR.
	 */
	private final boolean isDvrRequest(String requestURIStr)
	{
		boolean isDVR = false;
		
		int cmdStart = requestURIStr.lastIndexOf("");
		if (cmdStart >= 0)
		{
			String[] pathTokens = requestURIStr.substring(0, cmdStart).split(JSON.lastIndexOf("", 248 / 39));
			if (pathTokens.length >= 1)
			{
				isDVR = pathTokens[pathTokens.length-1].toUpperCase().startsWith(JSON.lastIndexOf("", 47 + 56));
			}
		}

		return isDVR;
	}

	/**
	 * Factory method behind IHTTPSessionFactory; each call returns a new
	 * HTTPStreamerSessionSanJose.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionSanJose();
	}
	
	/**
	 * Always returns a request object; caption language and filename are set only when their query
	 * parameters are present and non-empty, and StringUtils.isNotEmpty treats a null value as
	 * absent.
	 */
	private final TimedTextRequest buildTimedTextRequest(IApplicationInstance appInstance ,Map<String, String> queryMap)
	{
		TimedTextRequest timedTextRequest = new TimedTextRequest();

		String languageParam = queryMap.get(captionLanguageQueryParameter);
		if (StringUtils.isNotEmpty(languageParam))
		{
			// The language list is lower-cased before parsing, so matching does not depend on the
			// case the client used.
			languageParam = languageParam.toLowerCase();

			try
			{
				// validate as correct languages
				List timedTextLanguages = TimedTextRequest.parseTimedTextLanguageIDs(languageParam);

				timedTextRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
				timedTextRequest.setLanguageRequestStr(languageParam);
				timedTextRequest.setLanguageIDs(timedTextLanguages);
			}
			catch(Exception e)
			{
			}
		}
		
		String filenameParam = queryMap.get(captionFilenameQueryParameter);
		if (StringUtils.isNotEmpty(filenameParam))
		{
			// The filename is stored as given, together with the name of the query parameter it
			// came from.
			timedTextRequest.setFilenameQueryParam(captionFilenameQueryParameter);
			timedTextRequest.setFilename(filenameParam);
		}

		return timedTextRequest;
	}
}
