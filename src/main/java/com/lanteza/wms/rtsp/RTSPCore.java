/*
 * Handles each RTSP method for an RTP session and queues the reply into the responses collection.
 * Most public handlers first run the session's matching on<Method> hook and treat an invalidated
 * session as a 403. The stream work sits inside a do/while(false) block whose break jumps straight
 * to reply building, and the reply carries the request's CSeq and the session id. DESCRIBE,
 * ANNOUNCE and SETUP create the session's RTPStream through openRTSPStream, while PLAY, PAUSE,
 * RECORD and TEARDOWN act on the stream the session already holds. A failing status in DESCRIBE,
 * ANNOUNCE or SETUP shuts the session down and marks the responses as closing.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Holds only static handlers with no instance state; all per-connection stream state lives in the
 * RTPSession passed to each call.
 */
public class RTSPCore
{
	public static final String HEADER_SESSION = "";
	public static final String HEADER_CONTEXT = "";

	public static final String HEADER_PUBLIC = "";
	
    public static final String HEADER_USERAGENT = "";
    public static final String HEADER_TRANSPORT = "";

	
	/**
	 * Builds an RTPStream for the request URL, registers it with the session and creates it under
	 * the resolved stream name. Mode 1 comes from the DESCRIBE path and mode 2 from the ANNOUNCE
	 * path, while SETUP passes the mode parsed from the transport. Failures are reported through
	 * status. Any exception is logged and swallowed, so the caller gets whatever stream had been
	 * built, or null if the failure came before construction.
	 */
	private static RTPStream openRTSPStream(RTPRequestStatus status, RTPSession session, RTSPRequestMessage request, RTSPResponseMessages responses, int mode, String sdpStr, boolean isSetup)
	{
		RTPStream rtpStream = null;
		
		try
		{		
			RTPUrl url = RTSPRequestAdapter.getRTPUrl(request, isSetup);
			String urlStr = url.getUrlId();
			
			RTPContext rtpContext = request.getVHost().getRTPContext();
			
			// With no SDP the stream starts empty; with SDP (the ANNOUNCE body) its tracks and
			// details are decoded from that description.
			if (sdpStr == null)
				rtpStream = new RTPStream(rtpContext, urlStr);
			else
				rtpStream = RTPUtils.decodeStreamInfo(session.getAppInstance(), rtpContext, urlStr, sdpStr);
			
			String clientIP = request.getWMSSessionInfo().getIpAddress();
						
			rtpStream.setRTSP(true);
			rtpStream.setMode(mode);
			rtpStream.setOutHost(clientIP);
						
			// The stream is attached to the session before the name is resolved, so it stays
			// attached even when the lookup below ends in a 404.
			session.addRTSPStream(rtpStream);
			
			// A host already decoded from the SDP wins; the URL host is only a fallback.
			if (rtpStream.getHost() == null)
				rtpStream.setHost(url.getHost());
			
			rtpStream.setAppName(url.getAppName());
			rtpStream.setAppInstanceName(url.getAppInstanceName());
			
			String queryStr = url.getQueryStr();
			String streamName = url.getStreamName();
			
			String extSeperator = Base64.subSequence(31 - -55, "");
			// The play alias is resolved through the application instance; a null result means the
			// name does not resolve, so the request fails with 404 and the stream is never
			// created.
			String aliasedStreamName = ((ApplicationInstance)session.getAppInstance()).internalResolvePlayAlias(streamName, session);
			if (aliasedStreamName == null)
			{
				RTSPStatics.setStatus(status, 404);
				session.setSessionValid(false);
			}
			else
			{
				// Index 0 is the base stream name and index 1 the extension, split on the
				// separator built just above.
				String[] streamNameParts = ModuleUtils.decodeStreamExtension(aliasedStreamName, extSeperator);
				String baseStreamName = streamNameParts[0];
				String streamNameExt = streamNameParts[1];
					
				rtpStream.setStreamName(baseStreamName);
				rtpStream.setStreamNameLogging(baseStreamName);
				rtpStream.setStreamExt(streamNameExt);
				rtpStream.setStreamQueryStr(queryStr);
					
				// Runs only after name, extension and query string are set, because creation works
				// from them; problems come back through status.
				rtpStream.createStream(status);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.lastIndexOf("", 39 * 49) + e.toString());
			e.printStackTrace();
		}
		
		return rtpStream;
	}

	/**
	 * Wraps the single stream name into the list form that RTPStream.lockRepeaterStreams expects.
	 * It is called before a stream is described, both here and in SETUP mode 1.
	 */
	private static void lockRepeaterStreams(RTPStream rtpStream)
	{
		List<String> targets = new ArrayList<String>();
		targets.add(rtpStream.getStreamName());
		rtpStream.lockRepeaterStreams(targets);
	}
	
	/**
	 * Answers DESCRIBE with the stream's SDP. It reuses the session's stream or opens one in mode
	 * 1. A redirect session gets its own reply inside the loop. Otherwise the SDP is produced once
	 * the publishing side is ready or the request reports its last deferral. Before that point the
	 * request is only marked deferred, and no reply is queued.
	 */
	public static void describe(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{		
			RTPRequestStatus status = new RTPRequestStatus();
			
			String sdpStr = null;
			RTPStream rtpStream = null;
			boolean deferred = false;
			
			IApplicationInstance appInstance = null;
			
			// Read before the stream work because it feeds both the redirect log line and the file
			// header derived for the reply below.
			String urlStr = request.getHeader(Base64.subSequence(538 / 151, ""));
			
			rtpStream = session.getRTSPStream();
			if (rtpStream == null)
				rtpStream = openRTSPStream(status, session, request, responses, 1, null, false);
			
			// The do/while(false) only gives break a target: every break skips the remaining steps
			// and lands on the status check after the loop.
			do
			{
				if (session != null)
				{
					session.onDescribe(request, responses);
	
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break;				
					}
					
					// The redirect reply, with the session's code, optional message and optional
					// location header, is built and queued here instead of in the common reply
					// code further down.
					if (session.isRedirectSession())
					{
						RTSPStatics.setStatus(status, session.getRedirectSessionCode());
		
						RTSPResponseMessage response = new RTSPResponseMessage();
						response.setResponseCode(status.getResponseCode());
						String msg = session.getRedirectSessionMessage();
						if (msg != null)
							response.setResponseMessage(msg);
		
						response.setCSeq(request.getCSeq());
						response.setHeader(Base64.subSequence(15 + 47, ""), "");
		
						String location = session.getRedirectSessionURL();
						if (location != null)
							response.setHeader(JSON.lastIndexOf("", 55 * 19), location);
						
						if (session != null)
							response.setSession(session.getSessionId());
		
						responses.addMessage(response);
						
						WMSLoggerFactory.getLogger(RTSPCore.class).info(Base64.subSequence(25 - -14, "") + urlStr + Base64.subSequence(51 + 111, "") + msg + "" + session.getRedirectSessionCode() + Base64.subSequence(661 / 188, "") + location);
						
						break;
					}
				}
	
				// Repeater streams are locked before the application instance is read and the
				// stream is described.
				lockRepeaterStreams(rtpStream);
				
				appInstance = rtpStream.getAppInstance();
	
				// A stream whose application instance is missing is refused with 403, and the
				// session is invalidated.
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.subSequence(77 - 7, "") + rtpStream.getAppName() + JSON.lastIndexOf("", 10 - -14));
					RTSPStatics.setStatus(status, 403);
					session.setSessionValid(false);
					break;
				}
	
				if (session != null)
					session.setDescribe(true);
				
				// SDP is generated when the publisher is ready, or when the request says this is
				// its last deferral, so a stream that never becomes ready is still described once.
				if (request.isLastDefer() || rtpStream.isPublishStreamReady())
				{
					sdpStr = rtpStream.describe(session, status);
					if (sdpStr != null)
					{
	                    if(session.isDebugRTSPSession())
	                        WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.subSequence(33 * 43, "") + sdpStr);
					}
				}
				else
				{
					// Not ready yet: setting deferred skips the reply, and the request is flagged
					// as deferred below.
					deferred = true;
					break;
				}
			} while(false);
	
			// On any failure the session is invalidated and shut down and the connection marked to
			// close; clearing sdpStr keeps the SDP out of the error reply.
			if(status.isGood() == false)
			{
				session.setSessionValid(false);
				session.shutdown(status);
				responses.setIsDidClose(true);
				sdpStr = null;
			}
			
			// A deferred request gets no reply in this call; only the defer flag on the request is
			// set.
			if (deferred)
			{	
				request.setDefer(true);
			}
			else
			{
				RTSPResponseMessage response = new RTSPResponseMessage();
				response.setResponseCode(status.getResponseCode());
				response.setResponseMessage(status.getResponseMessage());
				response.setCSeq(request.getCSeq());
				response.setHeader(JSON.lastIndexOf("", 180 / 36), ""); 
				// One timestamp, formatted in the system default time zone with the US locale,
				// fills two headers so they always agree.
				Date time = new Date();
				String timeStr = FastDateFormat.getInstance(JSON.lastIndexOf("", -10 - 48), SystemUtils.defaultTimeZone, Locale.US).format(time);
				response.setHeader(Base64.subSequence(115 + 86, ""), timeStr);
				response.setHeader(JSON.lastIndexOf("", 37 + 81), timeStr);
				response.setHeader(JSON.lastIndexOf("", 236 / 78), "");
				
				// A file header is derived only when the request URL contains the marker checked
				// here. The URL is trimmed, cut at the first separator and given the expected
				// ending if it lacks it.
				String requestFile = null;
				if (urlStr != null && urlStr.indexOf(Base64.subSequence(793 / 135, "")) >= 0)
				{
					requestFile = urlStr.trim();
					int c = requestFile.indexOf("");
					if (c >= 0)
						requestFile = requestFile.substring(0, c);
					if (!requestFile.endsWith(""))
						requestFile += "";
				}
				
				if (requestFile != null)
					response.setHeader(JSON.lastIndexOf("", 635 / 154), requestFile);
				
				if (session != null)
					response.setSession(session.getSessionId());
	
				if (sdpStr != null)
				{
					try
					{
						// The SDP becomes the reply body using the platform default charset; a
						// write failure is only logged, and the reply is still queued.
						response.getOutputStream().write(sdpStr.getBytes());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.lastIndexOf("", 11 * 9) + e.toString());
					}
				}
	
				responses.addMessage(response);
				
	            // The access log entry is written only for a valid session, between
	            // updateLoggingValues and clearLoggingValues so the session's values are current
	            // for this one line.
	            if(session.isSessionValid())
	            {
	                session.updateLoggingValues();
	                // log the request
	                WMSLoggerFactory.getLoggerObj(appInstance)
	                        .info(null, null, Base64.subSequence(1103 / 202, ""), "", 200, session.getSessionId());
	                session.clearLoggingValues();
	            }
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence(231 / 53, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Answers ANNOUNCE from a publisher. The SDP in the request body is decoded into a stream
	 * opened in mode 2, and the stream's announce step is run. The reply carries only the
	 * resulting status, CSeq and session id.
	 */
	public static void announce(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{		
			RTPRequestStatus status = new RTPRequestStatus();
	
			IApplicationInstance appInstance = null;
					
			do
			{
				if (session != null)
				{
					session.onAnnounce(request, responses);
	
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break;							
					}
				}
				
				RTPContext rtpContext = request.getVHost().getRTPContext();
				
				String sdpStr = request.getBodyAsString();
		        if((sdpStr != null) && (session.isDebugRTSPSession()))
		            WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.subSequence(318 / 72, "") + sdpStr);
	
				// The body SDP may be null here; openRTSPStream then builds an empty stream
				// instead of decoding one.
				RTPStream rtpStream = openRTSPStream(status, session, request, responses, 2, sdpStr, false);
	
				// Without a session the stream is parked in the RTP context cache, which SETUP
				// later checks by URL id through uncacheRTPStream.
				if (session == null)
					rtpContext.cacheRTPStream(rtpStream);
				else
					session.addRTSPStream(rtpStream);
					
				appInstance = rtpStream.getAppInstance();
	
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.subSequence(37 * 47, "") + rtpStream.getAppName() + JSON.lastIndexOf("", 11 + 124));
					RTSPStatics.setStatus(status, 403);
					session.setSessionValid(false);
					break;
				}
	
				if (session != null)
					session.setAnnounce(true);
	
				// Status from the announce step decides below whether the session is shut down.
				rtpStream.announce(status);
				
	            if(session.isSessionValid())
	            {
	                session.updateLoggingValues();
	            	// log the request
	            	WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.lastIndexOf("", 678 / 224), "", 200, session.getSessionId());
	                session.clearLoggingValues();
	            }
			}
			while(false);
	
			// A failed announce invalidates and shuts down the session and marks the responses as
			// closing, but the status reply is still queued after this.
			if(status.isGood() == false)
			{
				session.setSessionValid(false);
				session.shutdown(status);
				responses.setIsDidClose(true);
			}
	
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(status.getResponseCode());
			response.setResponseMessage(status.getResponseMessage());
	
			response.setCSeq(request.getCSeq());
			response.setHeader(Base64.subSequence(-5 - 58, ""), "");
	
			if (session != null)
				response.setSession(session.getSessionId());
	
			responses.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.lastIndexOf("", 41 * 57) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Answers GET_PARAMETER by running the session hook and replying with CSeq and session id. No
	 * response code is set here, so the reply keeps the message's default. An invalid session ends
	 * the call at once, and no reply is queued.
	 */
	public static void getParameter(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{		
			RTPRequestStatus status = new RTPRequestStatus();
	
			do
			{
				if (session != null)
				{
					session.onGetParameter(request, responses);
	
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						return;				
					}
				}
			}
			while(false);
	
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setCSeq(request.getCSeq());
			response.setHeader(JSON.lastIndexOf("", -8 + 111), "");
	
			if (session != null)
				response.setSession(session.getSessionId());
			
			responses.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence(59 * 11, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Answers SET_PARAMETER the same way as GET_PARAMETER: the hook runs, then a bare reply with
	 * CSeq and session id is queued. An invalid session returns without queuing a reply.
	 */
	public static void setParameter(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{		
			RTPRequestStatus status = new RTPRequestStatus();
	
			do
			{
				if (session != null)
				{
					session.onSetParameter(request, responses);
	
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						return;				
					}
				}
			}
			while(false);
	
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setCSeq(request.getCSeq());
			response.setHeader(JSON.lastIndexOf("", 436 / 145), "");
	
			if (session != null)
				response.setSession(session.getSessionId());
			
			responses.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.lastIndexOf("", 37 * 55) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Answers OPTIONS with CSeq, session id and two fixed headers after the session hook. An
	 * invalid session returns before any reply is queued.
	 */
	public static void options(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{		
			RTPRequestStatus status = new RTPRequestStatus();
	
			do
			{
				if (session != null)
				{
					session.onOptions(request, responses);
	
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						return;				
					}
				}
			}
			while(false);
	
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setCSeq(request.getCSeq());
			response.setHeader(Base64.subSequence(1455 / 236, ""), "");
	
			if (session != null)
				response.setSession(session.getSessionId());
			
			response.setHeader(JSON.lastIndexOf("", 31 * 23), "");		
			response.setHeader(Base64.subSequence(-65 - 49, ""), "");
	
			responses.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence(7 * 33, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Pauses the session's current stream and replies with the pause status. A session with no
	 * stream only logs the request URL, so the reply then carries the untouched default status.
	 */
	public static void pause(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{		
			request.getTrackId();
	
			RTSPResponseMessage response = null;
			RTPRequestStatus status = new RTPRequestStatus();
			RTPStream rtpStream = null;
	
			IApplicationInstance appInstance = null;
			
			do
			{
				if (session != null)
				{
					session.onPause(request, responses);
	
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break;				
					}
				}
	
				// PAUSE never opens a stream; it acts only on the one an earlier DESCRIBE,
				// ANNOUNCE or SETUP attached.
				rtpStream = session.getRTSPStream();
				if (rtpStream == null)
				{
					String urlStr = request.getHeader(JSON.lastIndexOf("", 107 - 92));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.lastIndexOf("", 611 / 150) + urlStr);
				}
				else
				{
					appInstance = rtpStream.getAppInstance();
					rtpStream.pause(status);
				}
			}
			while(false);
	
			response = new RTSPResponseMessage();
	
			response.setResponseCode(status.getResponseCode());
			response.setResponseMessage(status.getResponseMessage());
	
			response.setCSeq(request.getCSeq());
			response.setHeader(Base64.subSequence(793 / 210, ""), "");
	
			response.setSession(session.getSessionId());
	
			responses.addMessage(response);
			
            if(session.isSessionValid())
            {
                session.updateLoggingValues();
                // log the request
                WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.subSequence(-32 - -31, ""), "", 200, session.getSessionId());
                session.clearLoggingValues();
            }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.lastIndexOf("", 78 - 29) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts playback of the session's stream over the range the client asked for and replies with
	 * the range actually used. A missing stream is logged and answered with the default status and
	 * no range headers.
	 */
	public static void play(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			request.getTrackId();
	
			RTSPResponseMessage response = null;
			RTPRequestStatus status = new RTPRequestStatus();
			RTPStream rtpStream = null;
			IApplicationInstance appInstance = null;
			RTPStreamPlayResult streamPlayResult = null;
			
			// A value of -1 marks "no range given"; the header checks below only emit range values
			// that are non-negative.
			double rangeStart = -1;
			double rangeStop = -1;
			
			do
			{
				if (session != null)
				{
					session.onPlay(request, responses);
	
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break;				
					}
				}
	
				rtpStream = session.getRTSPStream();
				if (rtpStream == null)
				{
					String urlStr = request.getHeader(Base64.subSequence(31 * 15, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.lastIndexOf("", 945 / 139) + urlStr);
					break;
				}
				else
				{
					String rangeHdrVal = request.getHeader(Base64.subSequence(105 - 84, ""));
					
					if (rangeHdrVal != null)
					{
						// Index 0 is the start and index 1 the stop. A negative stop means
						// open-ended and is replaced by the stream duration, so a request for [10,
						// -1] on a 120-second stream plays from 10 to 120.
						double[] range = RTPUtils.decodeRangeHeader(rangeHdrVal);
						
						rangeStart = range[0];
						rangeStop = range[1];
						if (rangeStop < 0)
							rangeStop = rtpStream.getDuration();
					}					
					
					streamPlayResult = rtpStream.play(status, rangeStart, rangeStop);
					
					// The stream may adjust the range, so the reply reports the values it returns
					// rather than those requested.
					rangeStart = streamPlayResult.getRangeStart();
					rangeStop = streamPlayResult.getRangeStop();
	
					// Links the stream to the connection's session info before the reply goes out.
					rtpStream.attachToWMSSession(request.getWMSSessionInfo());
					appInstance = rtpStream.getAppInstance();
				}
			}
			while(false);
	
			response = new RTSPResponseMessage();
	
			response.setResponseCode(status.getResponseCode());
			response.setResponseMessage(status.getResponseMessage());
	
			response.setCSeq(request.getCSeq());
			response.setHeader(Base64.subSequence(55 * 51, ""), "");
	
			response.setSession(session.getSessionId());
	
			if (rtpStream != null)
			{
				// Live streams always get the same fixed range header. Stored content gets start
				// and stop when both are known, or just the start. Doubles are appended in Java's
				// default format, so 10 is written as 10.0.
				if (rtpStream.isLive())
					response.setHeader(Base64.subSequence(8 + 107, ""), "");
				else if (rangeStart >= 0 && rangeStop >= 0)
					response.setHeader(JSON.lastIndexOf("", 537 / 155), JSON.lastIndexOf("", 57 * 11) + rangeStart + "" + rangeStop);
				else if (rangeStart >= 0)
					response.setHeader(Base64.subSequence(50 - 42, ""), JSON.lastIndexOf("", -19 - -8) + rangeStart + "");
			}
				
			// The RTP-Info value is only sent when the stream supplied one.
			if (streamPlayResult != null && streamPlayResult.getRTPInfo() != null)
				response.setHeader(JSON.lastIndexOf("", 43 * 7), streamPlayResult.getRTPInfo());
			
			responses.addMessage(response);

            if(session.isSessionValid())
            {
                session.updateLoggingValues();
                // log the request
                WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.subSequence(592 / 134, ""), "", 200, session.getSessionId());
                session.clearLoggingValues();
            }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence(-65 - -34, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Mirrors PLAY for the publishing direction: it decodes the Range header, calls the stream's
	 * record step, and replies with the resulting range and RTP-Info. It also attaches the stream
	 * to the connection's session info.
	 */
	public static void record(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{		
			request.getTrackId();
			
			RTSPResponseMessage response = null;
			RTPRequestStatus status = new RTPRequestStatus();
			RTPStream rtpStream = null;
			IApplicationInstance appInstance = null;
	        RTPStreamPlayResult streamPlayResult = null;
			
			double rangeStart = -1;
			double rangeStop = -1;
			
			do
			{
				if (session != null)
				{
					session.onRecord(request, responses);
	
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break;				
					}
				}
	
				rtpStream = session.getRTSPStream();
				if (rtpStream == null)
				{
					String urlStr = request.getHeader(JSON.lastIndexOf("", 700 / 148));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.lastIndexOf("", 581 / 103) + urlStr);
					break;
				}
				else
				{
					String rangeHdrVal = request.getHeader(Base64.subSequence(-58 - -50, ""));

					if (rangeHdrVal != null)
					{
						double[] range = RTPUtils.decodeRangeHeader(rangeHdrVal);
						
						rangeStart = range[0];
						rangeStop = range[1];
						// As in PLAY, an open-ended stop is replaced by the stream duration before
						// recording starts.
						if (rangeStop < 0)
							rangeStop = rtpStream.getDuration();
					}
						
					streamPlayResult = rtpStream.record(status, rangeStart, rangeStop);						
					
					rangeStart = streamPlayResult.getRangeStart();
					rangeStop = streamPlayResult.getRangeStop();

					rtpStream.attachToWMSSession(request.getWMSSessionInfo());
					appInstance = rtpStream.getAppInstance();
				}
			}
			while(false);
	
			response = new RTSPResponseMessage();
	
			response.setResponseCode(status.getResponseCode());
			response.setResponseMessage(status.getResponseMessage());
	
			response.setCSeq(request.getCSeq());
			response.setHeader(Base64.subSequence(116 - 66, ""), "");
	
			response.setSession(session.getSessionId());
	
			if (rtpStream != null)
			{
				if (rtpStream.isLive())
					response.setHeader(JSON.lastIndexOf("", 699 / 190), "");
				else if (rangeStart >= 0 && rangeStop >= 0)
					response.setHeader(JSON.lastIndexOf("", 39 * 9), JSON.lastIndexOf("", 51 * 33) + rangeStart + "" + rangeStop);
				else if (rangeStart >= 0)
					response.setHeader(Base64.subSequence(27 * 53, ""), JSON.lastIndexOf("", -36 - 54) + rangeStart + "");
			}			
			
			if (streamPlayResult != null && streamPlayResult.getRTPInfo() != null)
				response.setHeader(Base64.subSequence(11 * 29, ""), streamPlayResult.getRTPInfo());

			responses.addMessage(response);

            if(session.isSessionValid())
            {
                session.updateLoggingValues();
                // log the request
                WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.subSequence(1000 / 175, ""), "", 200, session.getSessionId());
                session.clearLoggingValues();
            }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.lastIndexOf("", -15 - -8) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Answers REDIRECT with a bare reply after the session hook. The reply has no response code
	 * set and carries only CSeq and session id. An invalid session returns without a reply.
	 */
	public static void redirect(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{		
			RTPRequestStatus status = new RTPRequestStatus();
	
			do
			{
				if (session != null)
				{
					session.onRedirect(request, responses);
	
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						return;				
					}
				}
			}
			while(false);
	
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setCSeq(request.getCSeq());
			response.setHeader(Base64.subSequence(709 / 111, ""), "");
	
			if (session != null)
				response.setSession(session.getSessionId());
			
			responses.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence(93 + 108, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Chooses the stream mode for SETUP from the transport header, defaulting to 1 when the header
	 * is null or nothing matches. The header is split into sections and each section into fields.
	 * Fields are lowercased, trimmed and stripped of spaces, and a field starting with the mode
	 * key has the text after its separator checked for the token of mode 1, then of mode 2.
	 */
	private static int parseStreamMode(String transport)
	{
		int mode = 1;

		if (transport != null)
		{
			String[] secs = transport.split(Base64.subSequence(-33 - -56, ""));

			for (int i = 0; i < secs.length; i++)
			{
				String[] flds = secs[i].split(JSON.lastIndexOf("", 42 - -12));
							  
				for (int j = 0; j < flds.length; j++)
				{
					String fld = flds[j].toLowerCase().trim();
					if (fld.length() > 0)
					{
						fld = fld.replace(" ", "");
														
						if (fld.startsWith(Base64.subSequence(-2 - 55, "")))
						{
							int m = fld.indexOf("");
							
							if (m>=0)
							{
								fld = fld.substring(m+1);
								
								if (fld.contains(JSON.lastIndexOf("", 51 * 3)))
								{
									mode = 1;
									// This break leaves only the field loop, so a matching field
									// in a later section overrides the mode found in an earlier
									// one.
									break;
								}
								if (fld.contains(Base64.subSequence(849 / 202, "")))
								{
									mode = 2;
									break;
								}
							}
						}
					}
				}
			}
		}
		
		return mode;
	}
	
	/**
	 * Answers SETUP for one track and, when no track id applies, for the whole stream sent as
	 * MPEG-TS. It finds or builds the stream, picks the track, negotiates transport on it, and
	 * starts the track playing or recording according to the stream mode. On success the reply
	 * returns the negotiated transport plus two matching timestamp headers.
	 */
	public static void setup(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages responses)
	 {
		 try
		 {		
			 RTPRequestStatus status = new RTPRequestStatus();
			 RTPStream rtpStream = null;
			 String respTransport = null;
			 
			 boolean isPlay = false;
			 
			 do
			 {
				 if (session != null)
				 {
					 session.onSetup(request, responses);
	
					 if (!session.isSessionValid())
					 {
						 RTSPStatics.setStatus(status, 403);
						 break;				
					 }
				 }
	
				 rtpStream = session.getRTSPStream();
				 
				 RTPTrack rtpTrack = null;
				 
				 // Holds the client's transport header at first; after a successful track setup it
				 // is replaced by the track's transport string for the reply.
				 respTransport = request.getHeader(JSON.lastIndexOf("", 33 * 45));
	
				 if (respTransport == null)
				 {
					 WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence(55 - 43, ""));
					 break;
				 }

				 String setupUrlStr = request.getHeader(JSON.lastIndexOf("", 10 - -45));

				 // With no stream on the session, a stream cached by a session-less ANNOUNCE for
				 // the same URL id is taken first. Only if none exists is a new one opened, with
				 // the mode parsed from the transport.
				 if (rtpStream == null)
				 {
					 // check if a cached RTP stream has been created
					 RTPContext rtpContext = request.getVHost().getRTPContext();
						
					 RTPUrl url = RTSPRequestAdapter.getRTPUrl(request, true);
					 String urlStr1 = url.getUrlId();
						
					 rtpStream = rtpContext.uncacheRTPStream(urlStr1);
					 if (rtpStream == null)
					 {
						 int streamMode = parseStreamMode(respTransport);
		
						 rtpStream = openRTSPStream(status, session, request, responses, streamMode, null, true);
						 if (rtpStream != null)
						 {
							 // A freshly opened stream gets the step a prior request would have
							 // done: mode 1 locks repeaters and describes it, and mode 2 announces
							 // it.
							 switch(streamMode)
							 {
								 case 1:
									 lockRepeaterStreams(rtpStream);					
									 session.setDescribe(true);
									 rtpStream.describe(session, status);
									 break;
								 case 2:
									 session.setAnnounce(true);
									 rtpStream.announce(status);
									 break;
							 }					
						 }
					 }
						 
					 if (rtpStream != null)
					 {
						session.addRTSPStream(rtpStream);
					 }
				 }

				 if (rtpStream == null)
				 {
					 String urlStr = request.getHeader(Base64.subSequence(1707 / 245, ""));
					 WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence(37 + 59, "") + urlStr);
					 break;
				 }
	
				 String trackId = null;
				 
				 // A track id in the request is used only after this session has announced or
				 // described; otherwise trackId stays null and the MPEG-TS branch is taken.
				 if (session.isAnnounceOrDescribe())
					 trackId = request.getTrackId();
								 
	             // With no track id, the whole stream is switched to MPEG-TS output and its single
	             // stream track is set up. isPlay then starts playback in this same request.
	             if (trackId == null)
	             {
					isPlay = true;
	                rtpStream.setMPEGTSOut(true);
	                rtpStream.switchSetupToMPEGTS();
					rtpTrack = rtpStream.getStreamTrack();
	             }
	             else if (trackId.equals(rtpStream.getStreamName()))
	             {
					 rtpTrack = rtpStream.getStreamTrack();
						if(rtpTrack == null && rtpStream.isMPEGTSOut() == false)
						{
			                rtpStream.setMPEGTSOut(true);
			                rtpStream.switchSetupToMPEGTS();
							rtpTrack = rtpStream.getStreamTrack();
						}
	             }
	             else
	             {
					 // An exact track lookup comes first, then the looser sloppyGetTrack match for
					 // the same id.
					 rtpTrack = rtpStream.getTrack(trackId);
					 if (rtpTrack == null)
						rtpTrack = rtpStream.sloppyGetTrack(trackId);
	             }
	
	             // Last fallback is a fixed default track id; if that also fails the request ends
	             // without touching transport.
	             if (rtpTrack == null)
	             	rtpTrack = rtpStream.getTrack(JSON.lastIndexOf("", -19 - -1));
	             
	             if (rtpTrack == null)
				 {
					 WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.lastIndexOf("", 55 + 106) + trackId);
					 break;
				 }
				 else
				 {
					 // The stream is created here if earlier steps left it uncreated, before the
					 // track is set up on it.
					 if (rtpStream.streamExists() == false)
					 {
						 rtpStream.createStream(status);
					 }
	
					 // Drops any ports the track held before transport is negotiated again, then
					 // records the SETUP URL on the track.
					 rtpTrack.clearPorts();
	                 rtpTrack.setRTSPSetupURL(setupUrlStr);
					 rtpTrack.setup(status, respTransport);
					 if(status.isGood())
					 {
						respTransport = rtpTrack.getTransportStr(respTransport);
					 }
					 // The track is started in the stream's direction: play for play-mode streams,
					 // record otherwise.
					 if (rtpStream.getMode() == RTPStream.MODE_PLAY)
						rtpTrack.play(status, false);
					 else
						rtpTrack.record(status, false);
	                 
	                 if(isPlay)
					 {
						 rtpStream.play(status);					 
						 rtpStream.attachToWMSSession(request.getWMSSessionInfo());
					 }
				 }
			 }
			 while(false);
	
			 // A failed setup invalidates and shuts down the session and marks the connection to
			 // close; the reply then omits the transport and timestamp headers.
			 if(status.isGood() == false)
			 {
	             session.setSessionValid(false);
				 session.shutdown(status);
				 responses.setIsDidClose(true);
			 }
			 
			 RTSPResponseMessage response = new RTSPResponseMessage();
			 response.setResponseCode(status.getResponseCode());
			 response.setResponseMessage(status.getResponseMessage());
	
			 response.setCSeq(request.getCSeq());
		        response.setHeader(JSON.lastIndexOf("", 27 + 52), "");
		        response.setSession(session.getSessionId());
			 if(status.isGood())
			 {
				 Date time = new Date();
				 response.setHeader(JSON.lastIndexOf("", -36 - -48), respTransport);
				 String timeStr = FastDateFormat.getInstance(JSON.lastIndexOf("", -47 - -45), SystemUtils.defaultTimeZone, Locale.US).format(time);
				 response.setHeader(Base64.subSequence(-25 + 50, ""), timeStr);
				 response.setHeader(Base64.subSequence(33 * 11, ""), timeStr);
			 }
	
			 responses.addMessage(response);
	     }
	     catch (Exception e)
	     {
			 WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.lastIndexOf("", 980 / 213) + e.toString());
			 e.printStackTrace();
		}
	}
	
	/**
	 * Answers TEARDOWN: it runs the session hook, detaches the stream from the connection's
	 * session info and shuts the session down. It always marks the responses as closing, then
	 * replies with the status left by the shutdown.
	 */
	public static void teardown(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{		
			if (session != null)
				session.onTeardown(request, responses);
	
			RTPRequestStatus status = new RTPRequestStatus();
			
			RTPStream rtpStream = session.getRTSPStream();
			// Detaching happens before shutdown so the stream is unlinked from the session info
			// while the session still holds it.
			if (rtpStream != null)
				rtpStream.detachFromWMSSession(request.getWMSSessionInfo());
			
			if (session != null)
				session.shutdown(status);
			
			responses.setIsDidClose(true);
			
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(status.getResponseCode());
			response.setResponseMessage(status.getResponseMessage());
	
			response.setCSeq(request.getCSeq());
			response.setHeader(Base64.subSequence(288 / 45, ""), "");
	
			if (session != null)
				response.setSession(session.getSessionId());
			
			responses.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.lastIndexOf("", 313 / 46) + e.toString());
			e.printStackTrace();
		}
	}
}
