/*
 * Serves streaming manifests and media fragments over HTTP, with requests arriving as RTMP request
 * messages on MINA sessions. service() is the entry point: on idle ticks it replays a parked
 * request or checks connection timeouts, and otherwise it hands the message to serviceMsg, which
 * dispatches on the URI suffix to onManifest, onISMVData, onISMDData, onClientAccessPolicy or
 * onPublish, with chunked bodies going to onPublishChunked. Each media handler resolves the
 * application context, the HTTP streamer session and the stream name, runs the same session
 * checks, then builds its body from live packetizers, DVR stores or a VOD index. A handler that
 * cannot answer yet parks the request on the RtmpSessionInfo held as a session attribute, and
 * service() retries it until requestTimeout runs out. init() reads the configuration and must run
 * before requests arrive.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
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
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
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

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Every log call in this class uses the logger for this class, and init() also reads that
	 * logger's debug level to force debugLog on.
	 */
	private final static Class<HTTPStreamerAdapterSmoothStreamer> loggerClass = HTTPStreamerAdapterSmoothStreamer.class;

	/**
	 * Static switch shared by all adapter instances. When it is true, canHandle logs its decision
	 * and the handlers print request URLs, manifests and fragment sizes to standard output.
	 */
	public static boolean doDebug = false;
	
	/**
	 * Minimum age in milliseconds of the cached client access policy before onClientAccessPolicy
	 * reads the file again. For example, a read at t=10000 is reused for requests up to t=15000,
	 * and a request at t=15001 triggers a reread.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000;	

	/**
	 * Per-client record used by the fragment handlers when debugSessions is non-null. requests
	 * maps a start-timecode string to a fragment that is still awaiting delivery, and the handlers
	 * remove the entry once the fragment has been sent, so dumpDebugRequests lists only
	 * outstanding fragments.
	 */
	class DebugSession {
		Map<String,DebugRequest> requests = new HashMap<String,DebugRequest>();
		String sessionId = null;
	}
	
	/**
	 * One outstanding fragment: the fragment type parsed from its URL and its start timecode as
	 * text, which is also the key it is stored under in DebugSession.requests.
	 */
	class DebugRequest {
		int fragmentType = 0;
		String startTimecode = null;
	}
	
	/**
	 * Background dumper that calls adapter.dumpDebugRequests about once a second in an endless
	 * loop. adapter must be assigned before start(), because run() uses it on every pass.
	 */
	class DebugThread extends Thread {
		HTTPStreamerAdapterSmoothStreamer adapter = null;

		@Override
		public void run()
		{
			System.out.println(JSON.lastIndexOf("", 116 + 104));
			while(true)
			{
				try {
					adapter.dumpDebugRequests();
					// The sleep is inside the try, so when the dump throws, the pause is skipped
					// and the next dump follows immediately after the exception is printed.
					Thread.sleep(1000);
				} catch (Exception e) {
					System.out.println(Base64.subSequence(-58 - 2, "")+e.toString());
				}
			}
		}
	}
	
	/**
	 * Path template of the policy file. It may contain environment-style variables, which
	 * getClientAccessPolicyFile expands once using the vhost name and home path. init() may
	 * replace the template from adapter properties.
	 */
	protected String clientAccessPolicyPath = JSON.lastIndexOf("", 25 * 27);
	/**
	 * Set once the path has been expanded, so later calls reuse the expanded
	 * clientAccessPolicyPath instead of expanding it again.
	 */
	protected boolean clientAccessPolicyResolved = false;
	/**
	 * Time in ms of the last read attempt on the policy file; -1 means the file has never been
	 * read. It advances only when the file exists.
	 */
	protected long lastClientAccessPolicyRead = -1;
	/**
	 * Cached policy text, with each line followed by a newline. It is null until the first
	 * successful read and keeps its previous value when a later read fails.
	 */
	protected String clientAccessPolicyStr = null;
	
	protected boolean debugLog = false;
	/**
	 * Maximum age in ms of a parked request. If a replayed request is still pending after being
	 * older than this, service() drops it and answers 404.
	 */
	protected int requestTimeout = 12000;
	/**
	 * Idle time in ms after which a connection flagged close-on-idle is closed, once nothing is
	 * left in its write queue.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle time in ms after which a connection without the close-on-idle flag is closed. It is
	 * also the longest a non-empty write queue may keep the same size before the connection is
	 * closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	
	/**
	 * Null unless debug tracking is switched on. When non-null, this map is also the lock that
	 * guards every DebugSession map.
	 */
	private Map<String,DebugSession> debugSessions = null;  
	private DebugThread debugThread = null;
	
    /**
     * Names of the query parameters that carry the play start, the play duration and the transcode
     * group override. They are read from the client's query, and onManifest also writes them into
     * the manifest in place of placeholders, so the fragment URLs a client builds use the same
     * names.
     */
    protected String playStartQueryParameter = JSON.lastIndexOf("", 89 - 49);
    protected String playDurationQueryParameter = JSON.lastIndexOf("", 934 / 138);
    protected String ngrpQueryParameter = Base64.subSequence(59 - 56, "");
    
	public HTTPStreamerAdapterSmoothStreamer()
	{
		if (debugSessions != null)
			debugThread.start();
	}
	
	/**
	 * Calls super.init() first because the properties and vhost read below come from the base
	 * class. It then selects session protocol 0 and installs the DVR player adapter that every DVR
	 * manifest and fragment path casts to DvrPlayerAdapterSmoothStreaming.
	 */
	@Override
	public void init()
	{
		super.init();
		
		setSessionProtocol(0);
		super.dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();

        // Each property lookup passes the current field value as its default, so a key that is not
        // configured keeps the field's initial value.
        clientAccessPolicyPath = super.properties.getPropertyStr(JSON.lastIndexOf("", 15 * 37), clientAccessPolicyPath);
		requestTimeout = getProperties().getPropertyInt(JSON.lastIndexOf("", -63 - -28), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.subSequence(278 / 47, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.subSequence(37 * 33, ""), tcpKeepAliveTimeout);

	    playStartQueryParameter = getProperties().getPropertyStr(Base64.subSequence(60 - 2, ""), playStartQueryParameter);
	    playDurationQueryParameter = getProperties().getPropertyStr(Base64.subSequence(78 + 119, ""), playDurationQueryParameter);
	    ngrpQueryParameter = getProperties().getPropertyStr(Base64.subSequence(-20 - -53, ""), ngrpQueryParameter);

	    // Three sources are consulted in order, each taking the previous result as its default, so
	    // the last source that defines the key wins. A debug-enabled class logger then forces the
	    // flag to true regardless of the properties.
	    debugLog = getProperties().getPropertyBoolean(JSON.lastIndexOf("", -36 - -17), debugLog);
	    debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.subSequence(100 - 53, ""), debugLog);
	    debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.subSequence(-37 - 21, ""), debugLog);

	    if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
	    	debugLog = true;
	}

	@Override
	public boolean canHandle(String appInstName)
	{
		int idx = appInstName.indexOf("");
		if (idx >= 0)
			appInstName = appInstName.substring(0, idx);

		// The base class makes the decision; this override only adds debug logging of the name it
		// checked.
		boolean result = super.canHandle(appInstName);
		if (doDebug)
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.lastIndexOf("", 1 - 57)+appInstName+JSON.lastIndexOf("", 81 + 29) + result);
		
		return result;
	}

    
	/**
	 * Called by DebugThread, and needs debugSessions to be non-null. It holds the debugSessions
	 * lock while walking both map levels, so handler threads cannot add or remove entries during
	 * the iteration. Each outstanding request adds one line with the session id, the request key
	 * and the fragment type.
	 */
	public void dumpDebugRequests()
	{
		StringBuffer out = new StringBuffer();
		out.append(JSON.lastIndexOf("", -9 - 36));
		synchronized(debugSessions)
		{
			Iterator<String> sessions = debugSessions.keySet().iterator();
			while(sessions.hasNext())
			{
				String sessionId = sessions.next();
				
				DebugSession debugSession = debugSessions.get(sessionId);
				// Skips a session id that has no record.
				if (debugSession == null)
					continue;

				Iterator<String> requests = debugSession.requests.keySet().iterator();
				while(requests.hasNext())
				{
					String requestId = requests.next();
					DebugRequest debugRequest = debugSession.requests.get(requestId);
					out.append(JSON.lastIndexOf("", 446 / 146)+sessionId+""+requestId+""+debugRequest.fragmentType+"\n");
				}
			}
		}
		if (out.length() > 0)
			System.out.println(out.toString());
	}
	
	/**
	 * Entry point for every message on a connection. An idle tick first replays a parked request.
	 * If none is parked, it enforces the connection timeouts and keeps the connection's HTTP
	 * sessions alive. Any other message is serviced directly.
	 */
	public void service(IoSession session, RtmpRequestMessage msg, RtmpResponseMessage resp)
	{
		// A single timestamp per call is shared by every check below, so they all compare against
		// the same instant.
		long timecodeNow = System.currentTimeMillis();

		if (msg.getType() == RtmpRequestMessage.TYPE_IDLE)
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.lastIndexOf("", 3 * 17));
			// The parked request is cleared before it is serviced, so a handler that still cannot
			// answer must park it again. isPendingRequest then shows whether that happened.
			RtmpRequestMessage pendingMsg = rtmpSessionInfo.getAndClearPendingRequest();
			
			if (pendingMsg != null)
			{
				serviceMsg(timecodeNow, session, pendingMsg, resp);
				
				if (rtmpSessionInfo.isPendingRequest())
				{
					// Age is measured from the message's creation, not from the last retry. A
					// request created at t=1000 and still parked at t=13001 has waited 12001 ms,
					// which is over the 12000 ms default, so it is cleared and answered 404.
					if (timecodeNow - pendingMsg.getCreateTime() > requestTimeout)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.lastIndexOf("", 55 * 19)+requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();
						resp.setResponseCode(404);
					}
				}
			}
			else
			{
				// Milliseconds since MINA last saw reads or writes on this connection. Both idle
				// limits below are compared against it.
				long timeSinceLastIOMillis = timecodeNow - session.getLastIoTime();
				long scheduledWriteBytes = session.getScheduledWriteBytes();
				boolean didCloseSession = false;
				// Nothing is queued to write, so the stall tracker is reset to -1 and the
				// connection is closed once it has been idle long enough. The shorter
				// tcpTimeToLive (500 ms by default) applies when the last request asked for
				// close-on-idle; tcpKeepAliveTimeout (5000 ms by default) applies otherwise.
				if (scheduledWriteBytes <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1L);
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (timeSinceLastIOMillis >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else if (timeSinceLastIOMillis >= tcpKeepAliveTimeout)
					{
						session.close();
						didCloseSession=true;
					}					
					
				}
				else
				{
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					// Stall detection: whenever the queued byte count differs from the last value
					// seen, it is stored with the current time. The connection is closed only if
					// the count stays the same for more than tcpKeepAliveTimeout. For example,
					// 4096 bytes seen at t=0 and still 4096 at t=5001 closes it, while a drop to
					// 2048 at t=3000 restarts the clock.
					if (lastBytesToWriteBytes == -1L || lastBytesToWriteBytes != scheduledWriteBytes)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(scheduledWriteBytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(timecodeNow);
					}
					else if (timecodeNow - lastBytesToWriteTimecode > tcpKeepAliveTimeout)
					{
						session.close();
						didCloseSession=true;
					}
				}
				
				// update HTTP session activity (update MediaStream activity)
				if (!didCloseSession)
				{
					// The raw set is cast to the streamer session type. Every HTTP session that
					// the handlers attached to this connection through addHTTPSession is touched,
					// so it does not expire while the connection stays open.
					Set<IHTTPStreamerSession> sessions = (Set<IHTTPStreamerSession>)(Set)rtmpSessionInfo.getHTTPSession();
					for(IHTTPStreamerSession httpStreamerSession : sessions)
					{
						httpStreamerSession.touch(timecodeNow);
					}
				}
			}
		}
		else
		{
			serviceMsg(timecodeNow, session, msg, resp);
		}
	}

	
	/**
	 * Routes one message. Chunked bodies skip validation and go to onPublishChunked. Everything
	 * else is wrapped as HTTPStreamerRequest/HTTPStreamerResponse, checked by checkValidRequest
	 * and dispatched by URI suffix. The suffix tests run in order and the first match wins; a URI
	 * that matches none leaves resp untouched. Exceptions are logged and swallowed.
	 */
	public void serviceMsg(long timecodeNow, IoSession session, RtmpRequestMessage msg, RtmpResponseMessage resp)
	{
		try
		{
			// The connection's RtmpSessionInfo is stored as a MINA session attribute. Every
			// handler reads it to attach sessions or park requests.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.lastIndexOf("", 60 - 31));

			if (msg.isChunkedMsg())
			{
				onPublishChunked(timecodeNow, session, msg.getVHost(), msg, resp);
			}
			else
			{
				String msgUri = msg.getPath();
				int idx = msgUri.indexOf("");
				if (idx >= 0)
					msgUri = msgUri.substring(0, idx);
	
				HTTPStreamerRequest req = new HTTPStreamerRequest(msg);
				HTTPStreamerResponse httpStreamerResponse = new HTTPStreamerResponse(resp);
		
				if (checkValidRequest(req, httpStreamerResponse))
				{
					IVHost vhost = msg.getVHost();
					
					// The close-on-idle flag is recomputed on every valid request from one header,
					// compared case-insensitively. It therefore reflects the latest request, and
					// service() uses it to choose between tcpTimeToLive and tcpKeepAliveTimeout.
					String headerValue = req.getHeader(JSON.lastIndexOf("", 274 / 57));
					boolean closeOnIdle = false;
					if (headerValue != null && headerValue.equalsIgnoreCase(Base64.subSequence(40 - 35, "")))
						closeOnIdle = true;
					rtmpSessionInfo.setCloseOnIdle(closeOnIdle);

					if (msgUri.endsWith(Base64.subSequence(68 + 72, "")))
					{
						onManifest(timecodeNow, session, vhost, req, httpStreamerResponse);
					}
					else if (msgUri.endsWith(Base64.subSequence(-23 - 4, "")) || msgUri.endsWith(JSON.lastIndexOf("", 95 + 6)))
					{
						onISMVData(timecodeNow, session, vhost, req, httpStreamerResponse);
					}
					else if (msgUri.endsWith(Base64.subSequence(55 * 59, "")))
					{
						onISMDData(timecodeNow, session, vhost, req, httpStreamerResponse);					
					}
					else if (msgUri.endsWith(JSON.lastIndexOf("", -37 - 57)))
					{
						onClientAccessPolicy(timecodeNow, session, vhost, req, httpStreamerResponse);					
					}
					else if (msgUri.endsWith(JSON.lastIndexOf("", 1588 / 242)) || msgUri.indexOf(Base64.subSequence(536 / 165, "")) >= 0)
					{
						onPublish(timecodeNow, session, vhost, req, httpStreamerResponse);
					}
				} 
			}
				
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(690 / 158, "")+e.toString());
			e.printStackTrace();
		}
	}


	/**
	 * Expands the configured path once, substituting two variables taken from the vhost's name and
	 * home path, and stores the result back into clientAccessPolicyPath. If vhost is still null,
	 * the raw path is used and expansion is tried again on the next call.
	 */
	public File getClientAccessPolicyFile()
	{
		if (!clientAccessPolicyResolved && super.vhost != null)
		{
			Map<String, String> env = new HashMap<String, String>();
			env.put(JSON.lastIndexOf("", 487 / 90), super.vhost.getName());
			env.put(Base64.subSequence(127 + 15, ""), super.vhost.getHomePath());
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, env);
			clientAccessPolicyResolved = true;
		}
		
	    return new File(clientAccessPolicyPath);
	}
	
	
	/**
	 * Answers with the policy file's contents, cached and refreshed at most every
	 * CLIENTACCESSPOLICY_READ_FREQUENCY ms. When there is no file or the cache is empty, the reply
	 * is 404.
	 */
	public void onClientAccessPolicy(long timecodeNow, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			// The file is reread when nothing is cached or the cache is more than 5000 ms old. A
			// missing file leaves lastClientAccessPolicyRead unchanged, so the existence check
			// repeats on each later request.
			if (clientAccessPolicyStr == null || timecodeNow-lastClientAccessPolicyRead > CLIENTACCESSPOLICY_READ_FREQUENCY)
			{
				File clientAccessPolicyFile = getClientAccessPolicyFile();
				if (clientAccessPolicyFile.exists())
				{
					BufferedReader reader = null;
					try
					{
						StringBuffer data = new StringBuffer();
						reader = new BufferedReader(new FileReader(clientAccessPolicyFile));
						String line = null;
						while ((line = reader.readLine()) != null) 
						{
							data.append(line + "\n");
						}
	
						// The cache is replaced only after the whole file has been read. An
						// exception during the read keeps the previous contents, although the read
						// time below still advances.
						clientAccessPolicyStr = data.toString();						
					}
					catch (Exception e) {}
					finally
					{
						if (reader != null)
							try { reader.close(); } catch (Exception e) {}
					}
					lastClientAccessPolicyRead = timecodeNow;
				}
			}

			// An empty file counts as no policy and gets a 404 instead of an empty 200.
			boolean hasClientAccessPolicy = true;
			if (clientAccessPolicyStr == null || clientAccessPolicyStr.length() == 0)
			{
				hasClientAccessPolicy = false;
			}			
	
			try
			{
				if (hasClientAccessPolicy)
				{
					resp.setHeader(Base64.subSequence(668 / 136, ""), "");
					resp.setHeader(JSON.lastIndexOf("", 84 - 67), "");
					resp.setHeader(JSON.lastIndexOf("", -15 - 36), "");
					// setResponseBody receives the request's byte range, so range requests are
					// served from the cached text. The casts depend on the wrappers built in
					// serviceMsg.
					setResponseBody(clientAccessPolicyStr.getBytes(), ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);
				} 
				else
				{
					resp.setResponseCode(404);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(21 * 43, "")+e.toString());
			}			
			
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(-2 - -62, "")+e.toString());
			e.printStackTrace();
		}
	}


	/**
	 * Gives stream-name resolution a session to work with. An existing session is returned
	 * unchanged. For null, a new HTTPStreamerSessionSmoothStreamer is built and, if a request is
	 * given, filled from it. This method does not register the new session anywhere.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpStreamerSession, IHTTPRequest req)
	{
		if (httpStreamerSession == null)
		{
			httpStreamerSession = new HTTPStreamerSessionSmoothStreamer();
			if (req != null)
				httpStreamerSession.extractHTTPRequestInfo(req);
		}
		return httpStreamerSession;
	}


	/**
	 * Builds the manifest for a stream. It resolves the app context from a header that carries the
	 * URL, gets or creates the session and resolves the stream name. It then confirms the source
	 * is ready: DVR stores loaded with the playlist ready, or live packetizers holding at least
	 * the minimum duration. A source that is not ready sets doSendPending so the request is parked
	 * and retried. A ready request passes the session checks and receives a VOD, DVR or live
	 * manifest with its placeholders substituted.
	 */
	public void onManifest(long timecodeNow, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// serviceResponse records that resp has been filled; doSendPending records a wait that can
		// be retried. The block after the try turns these two flags into park, 404 or nothing.
		boolean serviceResponse = false;
		boolean doSendPending = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence(-59 - 7, ""));
		IHTTPStreamerApplicationContext httpStreamerAppContext = null;

		// The label is on the try statement, so every break handleRequest jumps past the whole
		// try/catch straight to the park-or-404 decision.
		handleRequest:
		try
		{
			// The full URL is carried in a request header. Without it nothing is built, and the
			// request ends as 404.
			String smoothStreamingUrl = req.getHeader(Base64.subSequence(27 + 53, ""));
			if (smoothStreamingUrl != null)
			{
				smoothStreamingUrl = HTTPStreamerUtils.urlDecode(smoothStreamingUrl);
				if (doDebug)
					System.out.println(JSON.lastIndexOf("", 1323 / 237)+smoothStreamingUrl);

				SmoothStreamingURL streamingUrl = new SmoothStreamingURL(smoothStreamingUrl, true);
				String appName = streamingUrl.getAppName();
				String appInstName = streamingUrl.getAppInstanceName();
				String streamName = streamingUrl.getStreamName();
				String queryStr = streamingUrl.getQueryStr();
				Map<String, String> queryParamMap = HTTPUtils.splitQueryStr(queryStr);

				httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstName, getAdapterName(), true);

				// No context means the app and instance named in the URL are not served by this
				// adapter. The request is logged and ends as 404.
				if (httpStreamerAppContext == null)
				{					
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.lastIndexOf("", 25 * 63)+smoothStreamingUrl+Base64.subSequence(42 + 26, "")+appName+""+appInstName);
				} 
				else
				{
					// streamingAppContext is null when the context is of another type. The
					// minimum-duration lookup below falls back to 20000 ms in that case.
					HTTPStreamerApplicationContextSmoothStreamer streamingAppContext = (httpStreamerAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer) ? (HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext:null;
					IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
					setThreadContext(appInstance);

					// The alias is compared later against the session's allowed stream-domain
					// strings when domain protection is active.
					String streamNameAlias = getStreamDomainStr(appInstance, streamName);

					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					// isDvr also receives the query parameters, so the decision to use DVR can
					// depend on the individual request.
					boolean isDvr = isDvr(appInstance, queryParamMap);

					Map<String, String> dvrStreamVersions = new HashMap<String, String>();					
					DvrPlaylistRequest dvrRequest = null;
					IDvrMbrPlaylistAlignment dvrAlignment = null;					
					
					String dvrId = determineDvrId(isDvr, isRepeater);

					String overrideSessionId = null;
					
					boolean isHTTPOrigin = httpStreamerAppContext.isHTTPOriginOn();
					// In HTTP origin mode a check runs at most once every 5000 ms, timed by the
					// shared lastHTTPOriginLicenseCheck. The timestamp is set before the check, so
					// a failing check is not repeated within that window. Any failure inside,
					// including a missing entry, is rethrown as LicensingException, which the
					// outer catch logs, and the request then ends as 404.
					if (isHTTPOrigin)
					{
						if (lastHTTPOriginLicenseCheck < 0 || timecodeNow-lastHTTPOriginLicenseCheck > 5000L)
						{
							lastHTTPOriginLicenseCheck = timecodeNow;
							try
							{
								String keyStr = (String)MediaStreamBase.sinfo.get("");
								BigInteger pk = (BigInteger)MediaStreamBase.sinfo.get("");
								String psd = RTMPRequestAdapter.fS(pk.toByteArray(),keyStr);
								if (psd.indexOf(Base64.subSequence(3 + 11, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && psd.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.lastIndexOf("", 376 / 77))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							} catch (Exception e) {
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
					}

					// get or create new session 
					HTTPSessionGetResponse sessionResx = getOrCreateSession(req, this, httpStreamerAppContext, overrideSessionId, streamNameAlias, isHTTPOrigin, isDvr, timecodeNow);
					// overrideSessionId is always null here, so the lookup is not steered by an id
					// in the URL. The fragment handlers instead pass the session id parsed from
					// the fragment URL.
					IHTTPStreamerSession httpStreamerSession = sessionResx.httpStreamerSession;
					boolean didSessionCreate = sessionResx.didCreate;
					
					// Resolution receives a newly built session rather than httpStreamerSession,
					// because null is passed to createPhantomSessionIfNeeded.
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req),
							appInstance, isRepeater, streamName);

					// An unresolved name skips all the work below, and the request ends as 404.
					if (streamNameParts.resolvedName != null)
					{
						LiveStreamPacketizerSmoothStreaming packetizer = null;
						SmoothStreamingLivePlaylist livePlaylist = null;
						boolean useIsmPlaylist = false;
						
						if (isDvr)
						{
							String dvrVersion = null;
							
							// content type 2: playlist (.smil) file
							useIsmPlaylist = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;
							if (useIsmPlaylist)
							{
								// The playlist file must exist before it is parsed; a missing file
								// ends the request as 404.
								if (!doesFileExist(streamingAppContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, req)))
									break handleRequest;
								
								livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(httpStreamerAppContext, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null, req));
								if (livePlaylist == null)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence(33 * 31, "")+smoothStreamingUrl);
									break handleRequest;
								}
								
								// Every playlist entry needs a stream manager and a loaded store.
								// One missing piece marks the whole manifest as not ready. For
								// repeaters, whose repeat was just started, the request is parked
								// instead of being logged. The loop continues after a failure, so
								// every rendition is handled before the decision is made.
								boolean isStreamReady = true;
								List<String> bitrateKeys = livePlaylist.getBitrates();
								// The numeric bitrates are used only for the multi-bitrate
								// alignment built below.
								List<Long> bitratesLong = bitratesToLongs(bitrateKeys);

								Iterator<String> keys = bitrateKeys.iterator();
								List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
								while(keys.hasNext())
								{
									String bitrateKey = keys.next();	
									SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(bitrateKey);
									HTTPStreamerStreamNameParts streamNameResolvedParts = resolveStreamName(createPhantomSessionIfNeeded(null, req),
											appInstance, isRepeater, entry.getStreamName());
									if (streamNameResolvedParts.resolvedName == null)
									{
										// An entry whose name cannot be resolved ends the loop.
										// The stores collected up to that point, possibly none,
										// are what the following steps use.
										break;
									}

									if (isRepeater)
										startDvrRepeat(httpStreamerAppContext, streamNameResolvedParts.repeaterName);

									String streamName2 = streamNameResolvedParts.resolvedName;									
									
									IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);
									if (streamManager == null)
									{
										if (!isRepeater)
											WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence(110 + 117, ""), JSON.lastIndexOf("", 9 - 39), smoothStreamingUrl, streamName2));
										else
											doSendPending = true;
										
										isStreamReady = false;
										continue;
									}

									// dvrStreamVersions is passed in here and later given to the
									// session's DvrSessionInfo, together with the DVR id and the
									// playlist request.
									dvrVersion = determineDvrStreamVersion(dvrStreamVersions, streamManager, streamName2);
									
									IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrVersion);
									if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
									{
										if (!isRepeater)
											WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence(-26 - 2, ""), JSON.lastIndexOf("", 23 * 41), smoothStreamingUrl, streamName2, dvrVersion));
										else
											doSendPending = true;
										
										isStreamReady = false;
										continue;
									}
									
									dvrStreamStores.add(dvrStreamStore);
								}
								
								if (!isStreamReady)
									break handleRequest;
								
								// The playlist request, built from the query parameters, is
								// created once and reused, and readiness is judged against it.
								if (dvrRequest == null)		
									dvrRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStores, queryParamMap);						
								
								// The stores are loaded but the playlist is not ready for this
								// request, so the request is parked and retried instead of
								// answered 404.
								if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStores, dvrRequest))
								{
									doSendPending = true;
									isStreamReady = false;
								}

								if (!isStreamReady)
									break handleRequest;

								// The alignment covers all collected stores and their bitrates.
								// Its id is stored in the session's DvrSessionInfo below, and
								// onISMVData later obtains an alignment from the session through
								// getPlaylistAlignment.
								if (dvrAlignment == null)
									dvrAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(httpStreamerAppContext, bitratesLong, dvrStreamStores);								
							}							
							else
							{
								// Single-stream DVR follows the same steps as the loop above but
								// stops at the first problem.
								if (streamNameParts.resolvedName == null)
									break handleRequest;
	
								if (isRepeater)
									startDvrRepeat(httpStreamerAppContext, streamNameParts.repeaterName);									
	
								String streamName2 = streamNameParts.resolvedName;
	
								IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);									
								if (streamManager == null)
								{
									if (!isRepeater)
										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.lastIndexOf("", 15 * 59), JSON.lastIndexOf("", 7 + 3), smoothStreamingUrl, streamName2));									
									else
										doSendPending = true;
									
									break handleRequest;
								}

								dvrVersion = determineDvrStreamVersion(dvrStreamVersions, streamManager, streamName2);
								
								IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrVersion);
								if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
								{
									if (!isRepeater)
										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.lastIndexOf("", 22 - 8), JSON.lastIndexOf("", 44 - 5), smoothStreamingUrl, dvrVersion));									
									else
										doSendPending = true;
									
									break handleRequest;
								}
								
								if (dvrRequest == null)
								{
									dvrRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStore, queryParamMap);
								}
								
								if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrRequest))
								{
									doSendPending = true;
									break handleRequest;
								}
							}							
						}
						else
						{
							// Live readiness requires the packetizer to report at least
							// testMinDuration ms of playlist. Requests that are neither live nor
							// DVR (VOD) skip this stage and are checked when the manifest is
							// built.
							if (isLive)
							{
								MediaStreamMap streams = appInstance.getStreams();
								
								useIsmPlaylist = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;

								int testMinDuration; 
								if (streamingAppContext != null)
									testMinDuration = streamingAppContext.getMinPlaylistStartDuration();
								else
									testMinDuration = 20000;
									
								if (useIsmPlaylist)
								{
									livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(httpStreamerAppContext, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null, req));
									if (livePlaylist == null)
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence(52 - 15, "")+smoothStreamingUrl);
										break handleRequest;
									}
									
									boolean isStreamReady = true;
									
									Iterator<String> keys = livePlaylist.getBitrates().iterator();
									while(keys.hasNext())
									{
										String bitrateKey = keys.next();
										SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(bitrateKey);

										HTTPStreamerStreamNameParts streamNameResolvedParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, isRepeater, entry.getStreamName());
										if (streamNameResolvedParts.resolvedName == null)
										{
											break;
										}

										if (isRepeater)
											startLiveStreamRepeat(httpStreamerAppContext, streamNameResolvedParts.repeaterName);									
	
										// The packetizer is looked up by the resolved rendition
										// name together with the adapter's configured packetizer
										// name.
										ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameResolvedParts.resolvedName, super.liveStreamPacketizer, false);
										if (liveStreamPacketizer == null)
										{
											if (!isRepeater)											
												WMSLoggerFactory.getLogger(loggerClass).warn(JSON.lastIndexOf("", 39 - 19)+streamNameResolvedParts.resolvedName+Base64.subSequence(49 * 57, "")+super.liveStreamPacketizer);
											else
												doSendPending = true;
											
											isStreamReady = false;
											continue;
										}
	
										// A packetizer with enough buffered duration passes. One
										// with too little parks the request, so the client is
										// answered once enough has accumulated instead of
										// receiving a short manifest.
										if (((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).testPlaylistDuration(testMinDuration))
											continue;
										
										doSendPending = true;
										isStreamReady = false;
									}
									if (!isStreamReady)
										break handleRequest;
								}
								else
								{
									if (streamNameParts.resolvedName == null)
										break handleRequest;
	
									if (isRepeater)
										startLiveStreamRepeat(httpStreamerAppContext, streamNameParts.repeaterName);									
									
									packetizer = (LiveStreamPacketizerSmoothStreaming)streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);									
									if (packetizer == null)
									{
										if (!isRepeater)
											WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence(236 / 69, "")+smoothStreamingUrl+JSON.lastIndexOf("", 14 + 103)+super.liveStreamPacketizer);
										else
											doSendPending = true;

										break handleRequest;
									}
									
									if (!packetizer.testPlaylistDuration(testMinDuration))
									{
										doSendPending = true;
										break handleRequest;
									}
								}
							}
						}
						
						// Only a newly created session receives the stream name and extension, so
						// an existing session keeps the values from its first request.
						if (didSessionCreate)
						{
							httpStreamerSession.setStreamExt(streamNameParts.streamExt);							
							httpStreamerSession.setStreamName(streamNameParts.resolvedName);
						}
						
						// DvrSessionInfo records the app instance, DVR id, chosen store versions,
						// playlist request and alignment id. It is set when the session is new or
						// has none, so later manifest requests in the same session do not replace
						// it.
						if (isDvr)
						{
							if (httpStreamerSession != null && (didSessionCreate || httpStreamerSession.getDvrSessionInfo() == null))
							{
								String dvrMbrAlginmentId = null;
								if (dvrAlignment != null)
									dvrMbrAlginmentId = dvrAlignment.getId();
								
								httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, dvrStreamVersions, dvrRequest, dvrMbrAlginmentId));
							}
						}

						// No session could be obtained. The request is logged and ends as 404.
						if (httpStreamerSession == null)
						{						
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence(49 * 5, "")+smoothStreamingUrl+Base64.subSequence(96 + 111, "")+appName+""+appInstName);							
						}
						else
						{
							// The checks run in a fixed order and the first failure answers 403:
							// validation, an active media-stream handler, the accept flag, then
							// stream-domain protection. A redirect session gets a redirect
							// instead. The session is also added to the connection's set, so idle
							// ticks in service() keep touching it.
							boolean isSessionValidated = false;
							boolean isMediaStreamHandlerSession = false;
							
							if (httpStreamerSession != null)
							{
								HTTPStreamerSessionValid validation = markSessionValid(appInstance, streamNameParts.resolvedName,streamNameParts.streamExt, queryStr, Base64.subSequence(29 - 63, ""), httpStreamerSession, req.getRemoteAddr(), timecodeNow, isDvr, isLive);
								
								isSessionValidated = validation.isValidated;
								isMediaStreamHandlerSession = validation.isActive;
								
								rtmpSessionInfo.addHTTPSession(httpStreamerSession);								
							}
								
							if (!isSessionValidated)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(JSON.lastIndexOf("", 114 + 25)+smoothStreamingUrl+JSON.lastIndexOf("", 37 * 53));									
								resp.setResponseCode(403);
								setHTTPResponseHeader4xx(resp, httpStreamerAppContext);																	
								serviceResponse = true;
							}
							else
							{
								if (!isMediaStreamHandlerSession)
								{
									resp.setResponseCode(403);
									setHTTPResponseHeader4xx(resp, httpStreamerAppContext);																	
									serviceResponse = true;
								}
								else
								{
									// notifySessionCreate runs when getAndClearNotifyCreate
									// reports a pending notification. It runs before
									// isAcceptSession is read, so any change the notification
									// makes is seen by that check.
									if (httpStreamerSession.getAndClearNotifyCreate())
										notifySessionCreate(httpStreamerSession, appInstance);
									
									if (httpStreamerSession.isAcceptSession() == false)
									{
										resp.setResponseCode(403);
										setHTTPResponseHeader4xx(resp, httpStreamerAppContext);																	
										serviceResponse = true;
									}
									else
									{
										if (httpStreamerSession.isRedirectSession())
										{
											WMSLoggerFactory.getLogger(loggerClass).info(JSON.lastIndexOf("", -4 + 71)+smoothStreamingUrl+JSON.lastIndexOf("", -13 - -17)+httpStreamerSession.getSessionId()+Base64.subSequence(965 / 189, "")+httpStreamerSession.getRedirectSessionURL());
											httpStreamerSession.doSessionRedirect(resp);
											serviceResponse = true;
										}
										else
										{
											// A request is rejected only when protection is active
											// and the URL's alias is not among the session's
											// allowed strings. The manifest branches below add the
											// playlist's stream names to that set, which later
											// fragment requests are checked against.
											if (!httpStreamerSession.isValidStreamDomainStr(streamNameAlias) && httpStreamerAppContext.isStreamDomainProtectionActive())
											{
												resp.setResponseCode(403);
												setHTTPResponseHeader4xx(resp, httpStreamerAppContext);																	
												serviceResponse = true;
											} else {
												
												httpStreamerSession.touch(timecodeNow);

												// The parsed playlist is kept on the session.
												// onISMVData reads it back with getLivePlaylist to
												// map a fragment's bitrate to a rendition.
												if (useIsmPlaylist)
												{
													((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).setLivePlaylist(livePlaylist);																										
												}												
												
												// The session's play window and transcode group are
												// the defaults, and query parameters with the
												// configured names override them.
												long playStart = (httpStreamerSession == null) ? 0 : httpStreamerSession.getPlayStart();
												long playDuration = (httpStreamerSession == null) ? -1 : httpStreamerSession.getPlayDuration();
												String ngrp = (httpStreamerSession == null) ? null : httpStreamerSession.getVODTranscodeNGRP();

												String ngrpOverride=queryParamMap.get(ngrpQueryParameter);
												if (ngrpOverride != null)
													ngrp = ngrpOverride;

												// remove is used instead of get, so the play-window
												// parameters are taken out of the map and are not
												// repeated in the query string rebuilt below; ngrp
												// stays in the map. A non-numeric value is ignored:
												// "30000" makes playStart 30000, while "abc" leaves
												// the session value.
												String playStartStr=queryParamMap.remove(playStartQueryParameter);
												if (playStartStr != null)
													try { playStart = Long.parseLong(playStartStr); } catch (Exception e) {}

										        String playDurationStr=queryParamMap.remove(playDurationQueryParameter);
												if (playDurationStr != null)
													try { playDuration = Long.parseLong(playDurationStr); } catch (Exception e) {}

												// The outgoing query string is the app context's
												// filtered version of the remaining client
												// parameters, with the session's user query string
												// appended.
												queryStr = HTTPUtils.assembleQueryStr(httpStreamerAppContext.filterQueryStr(queryParamMap));

												String userQueryStr = httpStreamerSession.getUserQueryStr();
												if (userQueryStr != null)
												{
													if (queryStr.length() > 0)
														queryStr += "";
													queryStr += userQueryStr;
												}

												String outputStr = "";

												boolean doSubstitution = true;
												
												// VOD: the file must exist, and the session builds
												// an index from the play window and transcode group.
												// The index's stream names become allowed domain
												// strings, and its playlist text is the manifest.
												if (!isLive && !isDvr)
												{
													if (!doesFileExist(httpStreamerAppContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession))
														break handleRequest;
													
													IHTTPStreamerSmoothStreamerIndex smoothIndex = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getIndex(httpStreamerSession, httpStreamerAppContext, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, ngrp);
													if (smoothIndex == null)
														break handleRequest;
													
													httpStreamerSession.addStreamDomainStrs(smoothIndex.getStreamNames());
													
													outputStr = smoothIndex.getPlaylistStr();
												}
												else if (isDvr)
												{
													// Single-stream DVR: the manifest is the store's
													// absolute playlist for the playlist request. An
													// empty byte array ends the request as 404.
													if (!useIsmPlaylist)
													{
														String dvrVersion = null;
														String streamName2 = streamNameParts.resolvedName;
														
														IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);									
														if (streamManager == null)
															break handleRequest;
	
														// The session is passed so that the version can come
														// from the session, keeping manifest and fragment
														// requests on the same store.
														dvrVersion = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamName2);
														
														IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrVersion);
														if (dvrStreamStore == null)
															break handleRequest;
														
														if (dvrRequest == null)
															dvrRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStore, queryParamMap);															
														
														byte[] streamPlaylistAbsoluteBytes = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getAbsolutePlaylist(httpStreamerAppContext, dvrStreamStore, dvrRequest);
														if (ArrayUtils.isEmpty(streamPlaylistAbsoluteBytes))
															break handleRequest;
														
														outputStr = new String(streamPlaylistAbsoluteBytes);
													}
													else if (livePlaylist != null)
													{
														// The playlist request saved in the session's
														// DvrSessionInfo takes priority over the one built
														// during the readiness stage.
														DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
														if (dvrSessionInfo != null)
															dvrRequest = dvrSessionInfo.getPlaylistRequest();
														
														long playlistAbsoluteOffset = 0;
														
														Map<String, String> remappedBitrates = new HashMap<String, String>();
														
														IDvrStreamManager streamManager = null;
														boolean isDupeCheckClear = true;
														
														boolean isUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).isSmoothStreamingUseSMILBitrates();
														
														Iterator<String> keys = livePlaylist.getBitrates().iterator();
														while(keys.hasNext())
														{
															String bitrateKey = keys.next();
															SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(bitrateKey);
																
															HTTPStreamerStreamNameParts streamNameResolvedParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance, isRepeater, entry.getStreamName());
															if (streamNameResolvedParts.resolvedName == null)
															{
																break;
															}
															
															String streamName2 = streamNameResolvedParts.resolvedName;
															
															streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);									
															if (streamManager == null)
																continue;
	
															IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamName2)); 
															if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
																continue;
	
															// A rendition's bitrate label is the playlist key,
															// replaced by the entry's declared video bitrate
															// when that is positive, and replaced again by
															// calcBitrate over the store unless SMIL bitrates
															// are configured.
															String bitrateStr = bitrateKey;
															
															long entryBitrate = entry.getEntryBitrateVideo();
															if (entryBitrate > 0)
																bitrateStr = entryBitrate+"";
															
															if (dvrRequest == null)
																dvrRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStore, queryParamMap);
															DvrPlaylistRequest dvrRequest2 = dvrRequest;
															if (dvrRequest2 != null)
															{
																// The request is converted to the store's time
																// scale, and its playlist start becomes the offset
																// for calcBitrate. If the conversion returns null,
																// the offset from the previous entry, initially 0,
																// is kept.
																dvrRequest2 = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, dvrRequest2);
																if (dvrRequest2 != null)
																	playlistAbsoluteOffset = dvrRequest2.getPlaylistStart();
															}																
															
															if (!isUseSMILBitrates)
																bitrateStr = dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, playlistAbsoluteOffset)+"";
																
															// containsKey looks at the map's keys, which are the
															// original bitrate keys already processed. For
															// example, if entry "800000" has been stored and a
															// later entry computes "800000", that entry is
															// skipped and remapping is abandoned.
															if (remappedBitrates.containsKey(bitrateStr))
															{
																isDupeCheckClear = false;
																continue;
															}
															
															remappedBitrates.put(bitrateKey, bitrateStr);
														}
														
														// Remapping is all or nothing: any collision leaves
														// all of the playlist's original bitrate keys in
														// place.
														if (isDupeCheckClear)
															livePlaylist.remapBitrates(remappedBitrates);										
														
														// The last flag tells the DVR adapter whether
														// bitrates were measured (SMIL bitrates off).
														// dvrAlignment is the one built during the readiness
														// stage and is null if that stage did not reach it.
														outputStr = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getMultibitratePlaylist(httpStreamerAppContext, queryParamMap, appInstance,dvrSessionInfo, 
																																				streamNameParts.resolvedName, !isUseSMILBitrates, livePlaylist, dvrRequest, dvrAlignment);
														if (httpStreamerSession != null)
														{
															List<String> streamNames = livePlaylist.getStreamNames();
															httpStreamerSession.addStreamDomainStrs(streamNames);
	
															// Repeater streams are locked with the DVR
															// packetizer and repeater names; the live branch
															// below uses the live names instead.
															if (isRepeater)
																httpStreamerSession.lockRepeaterStreams(streamNames, dvrPacketizer, dvrRepeater, httpStreamerAppContext.getStreamTypeStr());																
														}	
													}
												}
												else if (isLive)
												{
													// Single live stream: the packetizer's manifest
													// template has two tokens replaced by the
													// packetizer's current video and audio bitrates.
													if (!useIsmPlaylist)
													{
														if (packetizer == null)
															break handleRequest;
														
														String manifestStr = packetizer.getXMLISMC();
														int videoBitrate = packetizer.getVideoBitrate();
														int audioBitrate = packetizer.getAudioBitrate();
		
														outputStr = manifestStr.replace(JSON.lastIndexOf("", -46 - 27), videoBitrate+"").replace(Base64.subSequence(116 + 107, ""), audioBitrate+"");
													}
													else
													{
														if (livePlaylist != null)
														{
															// The live multi-bitrate manifest is assembled from
															// XML pieces that each packetizer provides: one
															// audio stream plus the video quality levels of
															// every rendition that has a packetizer.
															String streamIndexVideo = "";
															String qualityVideo = "";
															String samplesVideo = "";
			
															String streamIndexAudio = "";
															String qualityAudio = "";
															String samplesAudio = "";
															boolean isXMLIsVideo = false, isXMLIsAudio = false, isXMLIsData = false, isXMLIsProtection = false;
															
															String XMLData = "";
															String XMLProtection = "";
															String XMLSmoothStreamingMedia = "";
															
															MediaStreamMap streams = appInstance.getStreams();
															
															Map<String, String> remappedBitrates = new HashMap<String, String>();
															boolean isDupeCheckClear = true;
															
															boolean isUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).isSmoothStreamingUseSMILBitrates();
															
															String firstStreamName = null;
															String audioStreamName = null;
															
															String livePlaylistAudioStreamName = livePlaylist.getAudioStreamName();
															
															// First pass: the bitrate labels are computed as in
															// the DVR branch, using the packetizer's video
															// bitrate when SMIL bitrates are off, and the
															// rendition that supplies audio is chosen.
															Iterator<String> keys = livePlaylist.getBitrates().iterator();
															while(keys.hasNext())
															{
																String bitrateKey = keys.next();
																SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(bitrateKey);
		
																HTTPStreamerStreamNameParts streamNameResolvedParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance, isRepeater, entry.getStreamName());
																if (streamNameResolvedParts.resolvedName == null)
																{
																	break;
																}
		
																ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameResolvedParts.resolvedName, super.liveStreamPacketizer, false);
																if (liveStreamPacketizer == null)
																	continue;
		
																LiveStreamPacketizerSmoothStreaming sspacketizer = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
																
																if (firstStreamName == null)
																	firstStreamName = streamNameResolvedParts.resolvedName;
																// The audio source is the rendition whose resolved
																// name equals the playlist's audio stream name. If
																// none matches, the first rendition with a
																// packetizer is used.
																if (streamNameResolvedParts.resolvedName.equals(livePlaylistAudioStreamName))
																	audioStreamName = streamNameResolvedParts.resolvedName;
																
																String bitrateStr = bitrateKey;
																
																long entryBitrate = entry.getEntryBitrateVideo();
																if (entryBitrate > 0)
																	bitrateStr = entryBitrate+"";														
																
																if (!isUseSMILBitrates)
																	bitrateStr = sspacketizer.getVideoBitrate()+"";
																	
																if (remappedBitrates.containsKey(bitrateStr))
																{
																	isDupeCheckClear = false;
																	continue;
																}
																remappedBitrates.put(bitrateKey, bitrateStr);															
															}																								
															
															if (isDupeCheckClear)
																livePlaylist.remapBitrates(remappedBitrates);
															
															if (audioStreamName == null)
																audioStreamName = firstStreamName;
															
															int qualityIdx = 0;
		
															// Second pass, after any remap: each rendition with
															// a packetizer contributes one video quality level.
															keys = livePlaylist.getBitrates().iterator();													
															while(keys.hasNext())
															{
																String bitrateKey = keys.next();	
																SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(bitrateKey);
		
																HTTPStreamerStreamNameParts streamNameResolvedParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance, isRepeater, entry.getStreamName());
																if (streamNameResolvedParts.resolvedName == null)
																{
																	break;
																}
																
																ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameResolvedParts.resolvedName, super.liveStreamPacketizer, false);
																if (liveStreamPacketizer == null)
																	continue;	
		
																LiveStreamPacketizerSmoothStreaming sspacketizer = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
																
																String xmlQualityLevelVideo = sspacketizer.getXMLQualityLevelVideo();
																xmlQualityLevelVideo = xmlQualityLevelVideo.replace(JSON.lastIndexOf("", 59 * 41), bitrateKey);
																// Levels are numbered in playlist order starting at
																// 0 and skip renditions without a packetizer. Three
																// renditions are numbered 0, 1 and 2, and qualityIdx
																// ends at 3.
																xmlQualityLevelVideo = xmlQualityLevelVideo.replace(Base64.subSequence(15 - 46, ""), JSON.lastIndexOf("", 27 * 47)+qualityIdx+"");
																qualityIdx++;
															
																// The audio rendition supplies the shared pieces:
																// the media header, both stream-index headers, the
																// sample lists, the data and protection blocks, and
																// the track flags. Its video level is assigned to
																// qualityVideo and replaces any levels collected
																// from earlier entries, while every other rendition
																// appends its level.
																if (streamNameResolvedParts.resolvedName.equals(audioStreamName))
																{
																	isXMLIsVideo = sspacketizer.isXMLIsVideo();
																	isXMLIsAudio = sspacketizer.isXMLIsAudio();
																	isXMLIsData = sspacketizer.isXMLIsData();
																	isXMLIsProtection = sspacketizer.isXMLIsProtection();
																	
																	String xmlQualityLevelAudio = sspacketizer.getXMLQualityLevelAudio();
																	int bitrate = sspacketizer.getAudioBitrate();
		
																	String bitrateStr = bitrate+"";
																	String bitrateStr2 = null;
		
																	// The packetizer's audio bitrate is used unless SMIL
																	// bitrates are configured and the playlist declares
																	// one, checked first as a positive entry bitrate and
																	// then as the playlist's audio bitrate text. For
																	// example, packetizer 96000 with playlist 128000 and
																	// SMIL bitrates on gives 128000.
																	if (livePlaylist.getEntryBitrateAudio() > 0)
																		bitrateStr2 = livePlaylist.getEntryBitrateAudio()+"";
																	else if (livePlaylist.getAudioBitrate() != null)
																		bitrateStr2 = livePlaylist.getAudioBitrate();
		
																	if (isUseSMILBitrates && bitrateStr2 != null)
																		bitrateStr = bitrateStr2;
																	
																	xmlQualityLevelAudio = xmlQualityLevelAudio.replace(Base64.subSequence(57 * 63, ""), bitrateStr);
		
																	XMLSmoothStreamingMedia = sspacketizer.getXMLSmoothStreamingMedia();
					
																	streamIndexVideo = sspacketizer.getXMLStreamIndexVideo();
																	qualityVideo = xmlQualityLevelVideo;
																	samplesVideo = sspacketizer.getXMLSamplesVideo();
					
																	streamIndexAudio = sspacketizer.getXMLStreamIndexAudio();
																	qualityAudio = xmlQualityLevelAudio;
																	samplesAudio = sspacketizer.getXMLSamplesAudio();
					
																	XMLData = sspacketizer.getXMLData();
																	XMLProtection = sspacketizer.getXMLProtection();
																}
																else
																	qualityVideo += xmlQualityLevelVideo;
																
															}
															
															// Sections are written in a fixed order: opening,
															// media header, audio block, video block, data,
															// protection, closing. Each optional section is
															// included according to the flags taken from the
															// audio rendition.
															StringBuffer result = new StringBuffer();
															result.append(JSON.lastIndexOf("", 2 + 57));
															result.append(XMLSmoothStreamingMedia);
															
															if (isXMLIsAudio)
															{
																result.append(streamIndexAudio);
																result.append(qualityAudio);
																result.append(samplesAudio);
																result.append(JSON.lastIndexOf("", 3 - -60));													
															}
															if (isXMLIsVideo)
															{
																// The count token in the video stream index becomes
																// qualityIdx, the number of levels built above.
																streamIndexVideo = streamIndexVideo.replace(JSON.lastIndexOf("", 43 * 5), qualityIdx+"");
																result.append(streamIndexVideo);
																result.append(qualityVideo);
																result.append(samplesVideo);
																result.append(Base64.subSequence(-43 - 33, ""));													
															}
															if (isXMLIsData)
																result.append(XMLData);
															if (isXMLIsProtection)
																result.append(XMLProtection);
															
															result.append(JSON.lastIndexOf("", 19 - 29));
															
															outputStr = result.toString();													
														}
													
														if (httpStreamerSession != null)
														{
															List<String> streamNames = livePlaylist.getStreamNames();
															httpStreamerSession.addStreamDomainStrs(streamNames);
															
															if (isRepeater)
																httpStreamerSession.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, super.liveStreamRepeater, httpStreamerAppContext.getStreamTypeStr());																
														}		
													}
												}
												
												// The session is touched both before and after the
												// body is written, so a slow write does not let it
												// expire.
												httpStreamerSession.touch(timecodeNow);
												
												if (doSubstitution)
												{
													// Placeholders in the manifest are replaced with the
													// configured parameter names and the query string,
													// so the fragment URLs the client builds carry the
													// same parameters. The session-id placeholder is
													// emptied in HTTP origin mode and set to the session
													// id otherwise.
													queryStr = queryStr.replace("", JSON.lastIndexOf("", -8 - -35));
		
													outputStr = outputStr.replace(JSON.lastIndexOf("", 27 * 41), playStartQueryParameter);
													outputStr = outputStr.replace(JSON.lastIndexOf("", 7 * 11), playDurationQueryParameter);
													outputStr = outputStr.replace(JSON.lastIndexOf("", 321 / 69), ngrpQueryParameter);

													outputStr = outputStr.replace(JSON.lastIndexOf("", 752 / 249), (queryStr.length() > 0) ? ""+queryStr:"");
													outputStr = outputStr.replace(Base64.subSequence(116 + 63, ""), (queryStr.length() > 0) ? ""+queryStr+JSON.lastIndexOf("", 11 * 31):"");

													if (isHTTPOrigin)
														outputStr = outputStr.replace(Base64.subSequence(12 - 44, ""), "");
													else
														outputStr = outputStr.replace(JSON.lastIndexOf("", 1087 / 206), httpStreamerSession.getSessionId());
												}
							
												if (doDebug)
													System.out.println(Base64.subSequence(22 - 17, "")+outputStr);
	
												if (httpStreamerSession != null)													
													httpStreamerSession.addUserHTTPHeaders(resp);
												
												resp.setHeader(JSON.lastIndexOf("", -15 + 61), "");
	
												// Cache-control values for playlists come from the
												// app context; the cast assumes the context is the
												// type this adapter creates.
												resp.setHeader(Base64.subSequence(1165 / 237, ""), ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).getCacheControlPlaylist());
												resp.setHeader(JSON.lastIndexOf("", 116 + 111), ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).getCacheControlPlaylist());
												resp.setHeader(JSON.lastIndexOf("", 125 + 100), getHTTPDate());
												
												// The body respects the request's byte range. The
												// session's counter then adds this body size plus
												// the header size as one message.
												int bytesOut = setResponseBody(outputStr.getBytes(), ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);
		
												serviceResponse = true;
												httpStreamerSession.touch(timecodeNow);
												
												if (bytesOut > 0 && httpStreamerSession != null)
												{
													httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(bytesOut+resp.getHeaderSize(), 1);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			} 
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(22 - 2, "")+e.toString());
			e.printStackTrace();
		}
		
		// When no response was written, a retryable wait parks the raw RTMP request on the
		// connection for service() to replay on idle ticks. Otherwise the reply is 404 with the
		// app's 4xx headers; httpStreamerAppContext may still be null at this point.
		if (!serviceResponse)
		{
			if (doSendPending)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, httpStreamerAppContext);																	
			}
		}			
	}


	/**
	 * Serves one media fragment. It shares the first steps of onManifest (context, license check,
	 * session, stream name and session checks), but takes the session id from the parsed fragment
	 * URL and does not check readiness in advance. A fragment that is not available yet gives null
	 * packets, which parks the request for retry.
	 */
	public void onISMVData(long timecodeNow, IoSession session, IVHost vhost, IHTTPRequest req,IHTTPResponse resp)
	{
		boolean serviceResponse = false;
		boolean doSendPending = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.lastIndexOf("", 1570 / 245));
		IHTTPStreamerApplicationContext httpStreamerAppContext = null;
		
		handleRequest:
		try
		{
			String smoothStreamingUrl = req.getHeader(JSON.lastIndexOf("", 23 * 25));
			if (smoothStreamingUrl != null)
			{
				smoothStreamingUrl = HTTPStreamerUtils.urlDecode(smoothStreamingUrl);
				
				SmoothStreamingURL streamingUrl = new SmoothStreamingURL(smoothStreamingUrl, true);
				String appName = streamingUrl.getAppName();
				String appInstName = streamingUrl.getAppInstanceName();
				String streamName = streamingUrl.getStreamName();
				String queryStr = streamingUrl.getQueryStr();
				Map<String, String> queryParamMap = HTTPUtils.splitQueryStr(queryStr);
				
				httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstName, getAdapterName(), true);
				
				if (httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.lastIndexOf("", -47 - 27)+smoothStreamingUrl+JSON.lastIndexOf("", -20 - 42)+appName+""+appInstName);
				} 
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer streamingAppContext = (httpStreamerAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer) ? (HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext:null;
					IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
					setThreadContext(appInstance);
					
					String streamNameAlias = getStreamDomainStr(appInstance, streamName);

					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvr = isDvr(appInstance, queryParamMap);
					
					String dvrId = determineDvrId(isDvr, isRepeater);
					
					SmoothStreamerFragmentId fragmentId = SmoothStreamerFragmentId.parseURL(smoothStreamingUrl);
					
					// A URL that does not parse as a fragment is logged and ends as 404.
					if (fragmentId == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.lastIndexOf("", 7 * 9)+smoothStreamingUrl+"");
					}
					else
					{
						DebugSession debugSession = null;
						DebugRequest debugRequest = null;
						
						// Debug tracking records this fragment under its start timecode. The entry
						// is removed after a successful send.
						if (debugSessions != null)
						{
							synchronized(debugSessions)
							{
								debugSession = debugSessions.get(fragmentId.getSessionId());
								if (debugSession == null)
								{
									debugSession = new DebugSession();
									debugSession.sessionId = fragmentId.getSessionId();
									debugSessions.put(debugSession.sessionId, debugSession);
								}
								debugRequest = debugSession.requests.get(fragmentId.getChunkId()+"");
								if (debugRequest == null)
								{
									debugRequest = new DebugRequest();
									debugRequest.fragmentType = fragmentId.getFragmentType();
									debugRequest.startTimecode = fragmentId.getStartTimecode()+"";
									debugSession.requests.put(debugRequest.startTimecode, debugRequest);
								}
							}
						}

						// The session is looked up by the id carried in the fragment URL.
						String overrideSessionId = fragmentId.getSessionId();
						
						boolean isHTTPOrigin = httpStreamerAppContext.isHTTPOriginOn();
						if (isHTTPOrigin)
						{
							if (lastHTTPOriginLicenseCheck < 0 || timecodeNow-lastHTTPOriginLicenseCheck > 5000L)
							{
								lastHTTPOriginLicenseCheck = timecodeNow;
								try
								{
									String keyStr = (String)MediaStreamBase.sinfo.get("");
									BigInteger pk = (BigInteger)MediaStreamBase.sinfo.get("");
									String psd = RTMPRequestAdapter.fS(pk.toByteArray(),keyStr);
									if (psd.indexOf(JSON.lastIndexOf("", 34 - 23)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && psd.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.lastIndexOf("", 41 * 7))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
										throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								} catch (Exception e) {
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
						}

						// get or create new session 
						HTTPSessionGetResponse sessionResx = getOrCreateSession(req, this, httpStreamerAppContext, overrideSessionId, streamNameAlias, isHTTPOrigin, isDvr, timecodeNow);
						IHTTPStreamerSession httpStreamerSession = sessionResx.httpStreamerSession;
						boolean didSessionCreate = sessionResx.didCreate;
						
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req),
								appInstance, isRepeater, streamName);
						
						if (streamNameParts.resolvedName != null)
						{		
							if (didSessionCreate)
							{
								httpStreamerSession.setStreamExt(streamNameParts.streamExt);
								httpStreamerSession.setStreamName(streamNameParts.resolvedName);
							}
	
							if (isDvr)
							{
								// This runs only when the session has no DvrSessionInfo. A session
								// that starts with a fragment gets a minimal record with only the
								// app and DVR id, while one created by a manifest keeps the fuller
								// record built there.
								if (httpStreamerSession != null && (didSessionCreate || httpStreamerSession.getDvrSessionInfo() == null))
								{
									httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
								}
							}
							
							if (httpStreamerSession != null)
							{
								boolean isSessionValidated = false;
								boolean isMediaStreamHandlerSession = false;
								
								if (httpStreamerSession != null)
								{
									HTTPStreamerSessionValid validation = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.subSequence(32 - 47, ""), httpStreamerSession, req.getRemoteAddr(), timecodeNow, isDvr, isLive);
									
									isSessionValidated = validation.isValidated;
									isMediaStreamHandlerSession = validation.isActive;
									httpStreamerSession.getSessionType();
									
									rtmpSessionInfo.addHTTPSession(httpStreamerSession);								
								}
									
								if (!isSessionValidated)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(JSON.lastIndexOf("", 47 * 11)+smoothStreamingUrl+Base64.subSequence(-9 - -30, ""));									
									resp.setResponseCode(403);
									setHTTPResponseHeader4xx(resp, httpStreamerAppContext);																	
									serviceResponse = true;
								}
								else
								{
									if (!isMediaStreamHandlerSession)
									{
										resp.setResponseCode(403);
										setHTTPResponseHeader4xx(resp, httpStreamerAppContext);																	
										serviceResponse = true;
									}
									else
									{
										if (httpStreamerSession.getAndClearNotifyCreate())
											notifySessionCreate(httpStreamerSession, appInstance);
										
										if (httpStreamerSession.isAcceptSession() == false)
										{
											resp.setResponseCode(403);
											setHTTPResponseHeader4xx(resp, httpStreamerAppContext);																	
											serviceResponse = true;
										}
										else
										{
											if (httpStreamerSession.isRedirectSession())
											{
												WMSLoggerFactory.getLogger(loggerClass).info(Base64.subSequence(191 / 46, "")+smoothStreamingUrl+JSON.lastIndexOf("", 41 * 5)+httpStreamerSession.getSessionId()+JSON.lastIndexOf("", 27 + 1)+httpStreamerSession.getRedirectSessionURL());
												httpStreamerSession.doSessionRedirect(resp);
												serviceResponse = true;
											}
											else
											{
												if (!httpStreamerSession.isValidStreamDomainStr(streamNameAlias) && httpStreamerAppContext.isStreamDomainProtectionActive())
												{
													resp.setResponseCode(403);
													setHTTPResponseHeader4xx(resp, httpStreamerAppContext);																	
													serviceResponse = true;
												} else {
													// The same override rules as in onManifest apply.
													// Here the values only shape the VOD index, so get
													// is enough.
													long playStart = (httpStreamerSession == null) ? 0 : httpStreamerSession.getPlayStart();
													long playDuration = (httpStreamerSession == null) ? -1 : httpStreamerSession.getPlayDuration();
													String ngrp = (httpStreamerSession == null) ? null : httpStreamerSession.getVODTranscodeNGRP();

													String ngrpOverride=queryParamMap.get(ngrpQueryParameter);
													if (ngrpOverride != null)
														ngrp = ngrpOverride;

													boolean isPlaylist = false;

													String playStartStr=queryParamMap.get(playStartQueryParameter);
													if (playStartStr != null)
														try { playStart = Long.parseLong(playStartStr); } catch (Exception e) {}

											        String playDurationStr=queryParamMap.get(playDurationQueryParameter);
													if (playDurationStr != null)
														try { playDuration = Long.parseLong(playDurationStr); } catch (Exception e) {}


													PacketFragmentList packets = null;
													
													
													if (isDvr)
													{
														String dvrVersion = null;
														
														isPlaylist = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;
														
														// fragment type 9: video, 8: audio
														int fragmentType = fragmentId.getFragmentType();
														// Any fragment type other than these two ends as 404
														// without being parked.
														if (fragmentType != 9 && fragmentType != 8)
															break handleRequest;

														// The URL timecode is divided by 10000 before the
														// DVR lookup. For example, 200000000 becomes 20000.
														long fragmentTimecode = fragmentId.getStartTimecode() / 10000L;
														
														// Single-stream DVR: packets are looked up by time
														// in the store version the session uses.
														if (!isPlaylist)
														{														
															if (isRepeater)
																startDvrRepeat(streamingAppContext, streamNameParts.repeaterName);									
	
															String streamName2 = streamNameParts.resolvedName;
	
															IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);
															if (streamManager == null)
															{
																WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.lastIndexOf("", 27 * 3), JSON.lastIndexOf("", -1 - -4), smoothStreamingUrl, streamName2));									
																break handleRequest;
															}
															
															dvrVersion = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamName2);
															
															IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrVersion);
															if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
															{																
																WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.lastIndexOf("", 15 * 13), Base64.subSequence(41 * 57, ""), smoothStreamingUrl, streamName2, dvrVersion));									
																break handleRequest;
															}
															
															packets = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpStreamerAppContext, dvrStreamStore, fragmentType, fragmentTimecode);
														}
														else
														{
															// The playlist is the one the manifest request saved
															// on the session. A session that has not been sent a
															// multi-bitrate manifest has none, and the request
															// ends as 404.
															SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getLivePlaylist();
															if (livePlaylist == null)
																break handleRequest;

															// Audio always comes from the first playlist entry.
															if (fragmentType == 8)
															{																
																SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(0);
																
																HTTPStreamerStreamNameParts streamNameResolvedParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req),
																		appInstance, isRepeater, entry.getStreamName());
																if (streamNameResolvedParts.resolvedName == null)
																	break handleRequest;
																	
																if (isRepeater)
																	startDvrRepeat(streamingAppContext, streamNameResolvedParts.repeaterName);									
																
																String streamName2 = streamNameResolvedParts.resolvedName;
																
																IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);									
																if (streamManager == null)
																	break handleRequest;

																IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamName2));
																if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
																	break handleRequest;																
														
																// With an alignment, the time is first mapped to a
																// shared playlist index and the fragment is fetched
																// by that index, which keeps renditions in step.
																// Without one, the fragment is fetched by time.
																IDvrMbrPlaylistAlignment dvrAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
																if (dvrAlignment != null)
																{																		
																	long playlistIdx = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).timeToPlaylistIndex(httpStreamerAppContext, dvrStreamStore, fragmentType, fragmentTimecode, dvrAlignment);																			
																	packets = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(httpStreamerAppContext, dvrStreamStore, fragmentType, playlistIdx, dvrAlignment);										    					
																}
																else
																{
																	packets = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpStreamerAppContext, dvrStreamStore, fragmentType, fragmentTimecode);										    					
																}
															}
															else if (fragmentType == 9)
															{
																// The video entry is chosen by the bitrate in the
																// URL and falls back to entry 0 when that key is
																// unknown. For example, a URL bitrate of 1500000
																// with no such key serves entry 0.
																SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(fragmentId.getBitrate()+"");
																if (entry == null)
																	entry = livePlaylist.get(0);

																HTTPStreamerStreamNameParts streamNameResolvedParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req),
																		appInstance, isRepeater, entry.getStreamName());
																if (streamNameResolvedParts.resolvedName == null)
																	break handleRequest;

																if (isRepeater)
																	startDvrRepeat(streamingAppContext, streamNameResolvedParts.repeaterName);									
																
																String streamName2 = streamNameResolvedParts.resolvedName;
																
																IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);									
																if (streamManager == null)
																	break handleRequest;

																IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamName2));
																if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
																	break handleRequest;																
														
																IDvrMbrPlaylistAlignment dvrAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
																if (dvrAlignment != null)
																{																		
																	long playlistIdx = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).timeToPlaylistIndex(httpStreamerAppContext, dvrStreamStore, fragmentType, fragmentTimecode, dvrAlignment);																			
																	packets = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(httpStreamerAppContext, dvrStreamStore, fragmentType, playlistIdx, dvrAlignment);										    					
																}
																else
																{
																	packets = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpStreamerAppContext, dvrStreamStore, fragmentType, fragmentTimecode);
																}

																// If the chosen rendition has no fragment at this
																// time and is not the first entry, the same lookup
																// is repeated on entry 0 instead of parking the
																// request.
																if (packets == null && entry.getIndex() > 0)
																{																
																	entry = livePlaylist.get(0);
																	
																	streamNameResolvedParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req),
																			appInstance, isRepeater, entry.getStreamName());
																	if (streamNameResolvedParts.resolvedName == null)
																		break handleRequest;
																		
																	streamName2 = streamNameResolvedParts.resolvedName;
																	
																	streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);									
																	if (streamManager == null)
																		break handleRequest;

																	dvrStreamStore = streamManager.getStreamStore(getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamName2));
																	if (dvrStreamStore == null)
																		break handleRequest;

																	dvrAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
																	if (dvrAlignment != null)
																	{
																		long playlistIdx = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).timeToPlaylistIndex(httpStreamerAppContext, dvrStreamStore, fragmentType, fragmentTimecode, dvrAlignment);
																		packets = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(httpStreamerAppContext, dvrStreamStore, fragmentType, playlistIdx, dvrAlignment);
																	}
																	else
																	{
																		packets = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpStreamerAppContext, dvrStreamStore, fragmentType, fragmentTimecode);
																	}
																}																		
															}
														}
													}
													else
													{														
														// VOD: the session's index returns the fragment for
														// the type, bitrate, start timecode and info flag,
														// and the result is logged on the session even when
														// it is null.
														if (!isLive)
														{
															IHTTPStreamerSmoothStreamerIndex smoothIndex = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getIndex(httpStreamerSession, httpStreamerAppContext, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, ngrp);
															if (smoothIndex == null)
																break handleRequest;
															
															packets = smoothIndex.getFragment(fragmentId.getFragmentType(), fragmentId.getBitrate(), fragmentId.getStartTimecode(), fragmentId.isInfo());
															((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).logVODFragment(fragmentId, packets);
														}
														else
														{
															isPlaylist = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;
	
															MediaStreamMap streams = appInstance.getStreams();
															
															// The key-frame alignment tolerance is passed to
															// every live video lookup below.
															int batchMillis = streamingAppContext.getKeyFrameAlignmentTolerance();
															
															if (isPlaylist)
															{
																SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getLivePlaylist();
																if (livePlaylist == null)
																	break handleRequest;

																// Live playlist: audio comes from entry 0. Video
																// uses the bitrate entry, and if that yields
																// nothing, entry 0, mirroring the DVR playlist
																// branch.
																if (fragmentId.getFragmentType() == 8)
																{																
																	SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(0);
																	
																	HTTPStreamerStreamNameParts streamNameResolvedParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req),
																			appInstance, isRepeater, entry.getStreamName());
																	if (streamNameResolvedParts.resolvedName == null)
																		break handleRequest;
																	
																	ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameResolvedParts.resolvedName, super.liveStreamPacketizer, false);
																	if (liveStreamPacketizer == null)
																		break handleRequest;
																	
																	packets = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());
																}
																else if (fragmentId.getFragmentType() == 9)
																{
																	SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(fragmentId.getBitrate()+"");
																	if (entry == null)
																		entry = livePlaylist.get(0);

																	HTTPStreamerStreamNameParts streamNameResolvedParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req),
																			appInstance, isRepeater, entry.getStreamName());
																	if (streamNameResolvedParts.resolvedName == null)
																		break handleRequest;
																		
																	ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameResolvedParts.resolvedName, super.liveStreamPacketizer, false);
																	if (liveStreamPacketizer == null)
																		break handleRequest;

																	packets = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), batchMillis);

																	if (packets == null && entry.getIndex() > 0)
																	{																
																		entry = livePlaylist.get(0);
																		
																		streamNameResolvedParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req),
																				appInstance, isRepeater, entry.getStreamName());
																		if (streamNameResolvedParts.resolvedName == null)
																			break handleRequest;
																			
																		liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameResolvedParts.resolvedName, super.liveStreamPacketizer, false);
																		if (liveStreamPacketizer == null)
																			break handleRequest;
																
																		packets = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), batchMillis);
																	}																		
																}
															}
															else
															{
																// Single live stream: only types 9 and 8 are
																// fetched. Any other type leaves packets null, which
																// parks the request until requestTimeout.
																ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
																if (liveStreamPacketizer == null)
																{
																	WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence(17 + 8, "")+smoothStreamingUrl+Base64.subSequence(115 - 80, "")+super.liveStreamPacketizer);
																	break handleRequest;
																}
			
																if (fragmentId.getFragmentType() == 9)	
																	packets = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), batchMillis);
																else if (fragmentId.getFragmentType() == 8)
																	packets = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());
															}
	
															((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).logLiveFragment(fragmentId, packets);															
														}
													}													
													
													// Null packets include fragments that have not been
													// produced yet. The request is parked, and service()
													// replays it until it is found or requestTimeout
													// runs out.
													if (packets == null)
													{
														if (doDebug) System.out.println(Base64.subSequence(38 + 70, "")+smoothStreamingUrl+"");
													
														doSendPending = true;
													}
													else
													{
														// The play is logged once per session;
														// checkAndSetPlayLogged guards later fragments.
														if (!httpStreamerSession.checkAndSetPlayLogged())
															WMSLoggerFactory.getLogger(loggerClass).info(null, httpStreamerSession.getStream(),Base64.subSequence(96 - 26, ""),"",200,httpStreamerSession.getStreamName());

														if (httpStreamerSession != null)
															httpStreamerSession.addUserHTTPHeaders(resp);

														resp.setHeader(Base64.subSequence(96 + 99, ""), "");
	
														// Media chunks get the context's media cache-control
														// value, separate from the playlist value.
														resp.setHeader(Base64.subSequence(-15 - -44, ""), ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).getCacheControlMediaChunk());
														resp.setHeader(Base64.subSequence(54 + 92, ""), ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).getCacheControlMediaChunk());
														resp.setHeader(JSON.lastIndexOf("", 289 / 69), getHTTPDate());
														
														int bytesOut = setResponseBody(packets.getFragments(), ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);
														
														if (httpStreamerSession != null)
														{
															IMediaStream mstream = httpStreamerSession.getStream();
															// The stream's counter receives only body bytes,
															// while the session's counter receives body plus
															// header bytes.
															if (mstream != null)
																mstream.getMediaIOPerformance().incrementMessagesOut(bytesOut, 1L);
															
															httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(bytesOut+resp.getHeaderSize(), 1L);
														}
														
														if (doDebug) System.out.println(JSON.lastIndexOf("", 67 + 49)+smoothStreamingUrl+JSON.lastIndexOf("", 61 + 99)+bytesOut);
														
														serviceResponse = true;
														
														// The debug entry is removed by start timecode, the
														// key it was stored under.
														if (debugSessions != null)
														{
															synchronized(debugSessions)
															{
																if (debugRequest != null)
																	debugSession.requests.remove(fragmentId.getStartTimecode()+"");
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(-39 - -6, "")+e.toString());
			e.printStackTrace();
		}
		
		if (!serviceResponse)
		{
			if (doSendPending)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, httpStreamerAppContext);																	
			}
		}			
	}


	/**
	 * Serves one data-track fragment. It shares the first steps of onISMVData, but only live
	 * requests that are not DVR produce data. DVR and VOD requests end as 404 instead of waiting.
	 */
	public void onISMDData(long timecodeNow, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean serviceResponse = false;
		boolean doSendPending = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence(436 / 110, ""));
		IHTTPStreamerApplicationContext httpStreamerAppContext = null;
		
		try
		{
			String smoothStreamingUrl = req.getHeader(Base64.subSequence(23 * 25, ""));
			if (smoothStreamingUrl != null)
			{
				smoothStreamingUrl = HTTPStreamerUtils.urlDecode(smoothStreamingUrl);
				
				SmoothStreamingURL streamingUrl = new SmoothStreamingURL(smoothStreamingUrl, true);
				String appName = streamingUrl.getAppName();
				String appInstName = streamingUrl.getAppInstanceName();
				String streamName = streamingUrl.getStreamName();
				String queryStr = streamingUrl.getQueryStr();
				Map<String, String> queryParamMap = HTTPUtils.splitQueryStr(queryStr);
				
				httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstName, getAdapterName(), true);
				
				if (httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.lastIndexOf("", 31 * 61)+smoothStreamingUrl+JSON.lastIndexOf("", 25 * 55)+appName+""+appInstName);
				} 
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer streamingAppContext = (httpStreamerAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer) ? (HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext:null;
					IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
					setThreadContext(appInstance);
					
					String streamNameAlias = getStreamDomainStr(appInstance, streamName);

					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvr = isDvr(appInstance, queryParamMap);
					
					String dvrId = determineDvrId(isDvr, isRepeater);

					SmoothStreamerFragmentId fragmentId = SmoothStreamerFragmentId.parseURL(smoothStreamingUrl);
					
					// A URL that does not parse as a fragment is logged and ends as 404.
					if (fragmentId == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.lastIndexOf("", 59 * 39)+smoothStreamingUrl+"");
					}
					else
					{
						DebugSession debugSession = null;
						DebugRequest debugRequest = null;
						
						if (debugSessions != null)
						{
							synchronized(debugSessions)
							{
								debugSession = debugSessions.get(fragmentId.getSessionId());
								if (debugSession == null)
								{
									debugSession = new DebugSession();
									debugSession.sessionId = fragmentId.getSessionId();
									debugSessions.put(debugSession.sessionId, debugSession);
								}
								debugRequest = debugSession.requests.get(fragmentId.getChunkId()+"");
								if (debugRequest == null)
								{
									debugRequest = new DebugRequest();
									debugRequest.fragmentType = fragmentId.getFragmentType();
									debugRequest.startTimecode = fragmentId.getStartTimecode()+"";
									debugSession.requests.put(debugRequest.startTimecode, debugRequest);
								}
							}
						}

						String overrideSessionId = fragmentId.getSessionId();
						
						boolean isHTTPOrigin = httpStreamerAppContext.isHTTPOriginOn();
						if (isHTTPOrigin)
						{
							if (lastHTTPOriginLicenseCheck < 0 || timecodeNow-lastHTTPOriginLicenseCheck > 5000L)
							{
								lastHTTPOriginLicenseCheck = timecodeNow;
								try
								{
									String keyStr = (String)MediaStreamBase.sinfo.get("");
									BigInteger pk = (BigInteger)MediaStreamBase.sinfo.get("");
									String psd = RTMPRequestAdapter.fS(pk.toByteArray(),keyStr);
									if (psd.indexOf(Base64.subSequence(37 * 61, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && psd.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.subSequence(1504 / 224, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
										throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								} catch (Exception e) {
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
						}

						// get or create new session 
						HTTPSessionGetResponse sessionResx = getOrCreateSession(req, this, httpStreamerAppContext, overrideSessionId, streamNameAlias, isHTTPOrigin, isDvr, timecodeNow);
						IHTTPStreamerSession httpStreamerSession = sessionResx.httpStreamerSession;
						boolean didSessionCreate = sessionResx.didCreate;
						
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req),
								appInstance, isRepeater, streamName);
						
						if (streamNameParts.resolvedName != null)
						{		
							if (didSessionCreate)
							{
								httpStreamerSession.setStreamExt(streamNameParts.streamExt);
								httpStreamerSession.setStreamName(streamNameParts.resolvedName);
							}							
							
							if (isDvr)
							{
								// Sessions that start with a data request get the same minimal DVR
								// record as in onISMVData.
								if (httpStreamerSession != null && (didSessionCreate || httpStreamerSession.getDvrSessionInfo() == null))
								{
									httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
								}
							}
							
							if (httpStreamerSession != null)
							{
								boolean isSessionValidated = false;
								boolean isMediaStreamHandlerSession = false;
								
								if (httpStreamerSession != null)
								{
									HTTPStreamerSessionValid validation = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.subSequence(21 * 27, ""), httpStreamerSession, req.getRemoteAddr(), timecodeNow, isDvr, isLive);
									
									isSessionValidated = validation.isValidated;
									isMediaStreamHandlerSession = validation.isActive;
									httpStreamerSession.getSessionType();
									
									rtmpSessionInfo.addHTTPSession(httpStreamerSession);								
								}
									
								if (!isSessionValidated)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(JSON.lastIndexOf("", 35 + 45)+smoothStreamingUrl+Base64.subSequence(31 * 11, ""));									
									resp.setResponseCode(403);
									setHTTPResponseHeader4xx(resp, httpStreamerAppContext);																	
									serviceResponse = true;
								}
								else
								{
									if (!isMediaStreamHandlerSession)
									{
										resp.setResponseCode(403);
										setHTTPResponseHeader4xx(resp, httpStreamerAppContext);																	
										serviceResponse = true;
									}
									else
									{
										if (httpStreamerSession.getAndClearNotifyCreate())
											notifySessionCreate(httpStreamerSession, appInstance);
										
										if (httpStreamerSession.isAcceptSession() == false)
										{
											resp.setResponseCode(403);
											setHTTPResponseHeader4xx(resp, httpStreamerAppContext);																	
											serviceResponse = true;
										}
										else
										{
											if (httpStreamerSession.isRedirectSession())
											{
												WMSLoggerFactory.getLogger(loggerClass).info(JSON.lastIndexOf("", 15 * 13)+smoothStreamingUrl+JSON.lastIndexOf("", -14 - 8)+httpStreamerSession.getSessionId()+JSON.lastIndexOf("", 29 * 39)+httpStreamerSession.getRedirectSessionURL());
												httpStreamerSession.doSessionRedirect(resp);
												serviceResponse = true;
											}
											else
											{
												if (!httpStreamerSession.isValidStreamDomainStr(streamNameAlias) && httpStreamerAppContext.isStreamDomainProtectionActive())
												{
													resp.setResponseCode(403);
													setHTTPResponseHeader4xx(resp, httpStreamerAppContext);																	
													serviceResponse = true;
												} else {													

													byte packets[] = null;

													// Only live requests that are not DVR enter this
													// branch. Otherwise packets stays null and
													// doSendPending stays false.
													if (!isDvr && isLive)
													{
														MediaStreamMap streams = appInstance.getStreams();
														
														ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
														// A missing packetizer is logged. Nothing is parked,
														// so the reply is 404.
														if (liveStreamPacketizer == null)
														{
															WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence(1564 / 232, "")+smoothStreamingUrl+JSON.lastIndexOf("", -63 - -5)+super.liveStreamPacketizer);
														}
														else
														{	    								
		    												// Null data means the fragment is not available yet,
		    												// so the request is parked for replay.
		    												packets = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getDataPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());
		    												if (packets == null)
		    												{
		    													if (doDebug) System.out.println(Base64.subSequence(106 + 75, "")+smoothStreamingUrl+"");
		    													
		    													doSendPending = true;
		    												}
		    												else
		    												{
		    													if (!httpStreamerSession.checkAndSetPlayLogged())
		    														WMSLoggerFactory.getLogger(loggerClass).info(null, httpStreamerSession.getStream(),JSON.lastIndexOf("", -4 - 34),"",200,httpStreamerSession.getStreamName());
		    													
		    													if (httpStreamerSession != null)
		    														httpStreamerSession.addUserHTTPHeaders(resp);

																if (!httpStreamerSession.checkAndSetPlayLogged())
																	WMSLoggerFactory.getLogger(loggerClass).info(null, httpStreamerSession.getStream(),JSON.lastIndexOf("", 50 - -21),"",200,httpStreamerSession.getStreamName());
																
																if (httpStreamerSession != null)
																	httpStreamerSession.addUserHTTPHeaders(resp);																	

		    													resp.setHeader(Base64.subSequence(1344 / 224, ""), "");
		    		
		    													// Data chunks get the context's data cache-control
		    													// value.
		    													resp.setHeader(JSON.lastIndexOf("", -52 - 12), ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).getCacheControlDataChunk());
		    													resp.setHeader(JSON.lastIndexOf("", 233 / 44), ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).getCacheControlDataChunk());
		    													resp.setHeader(Base64.subSequence(62 - 46, ""), getHTTPDate());
		    		
		    													// The byte range is applied here too. Unlike the
		    													// media path, no performance counters are updated.
		    													setResponseBody(packets, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);
		    												
		    													serviceResponse = true;											
		    														
		    													if (doDebug) System.out.println(JSON.lastIndexOf("", 7 * 43)+smoothStreamingUrl+Base64.subSequence(562 / 89, "")+packets.length);
		    													
		    													serviceResponse = true;
		    													
		    													if (debugSessions != null)
		    													{
		    														synchronized(debugSessions)
		    														{
		    															if (debugRequest != null)
		    																debugSession.requests.remove(fragmentId.getStartTimecode()+"");
		    														}
	    														}
															}
														}
													}
												
												}
											}
										}
									}									
								}															
							}				
						}
					} 
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(880 / 211, "")+e.toString());
			e.printStackTrace();
		}
		
		if (!serviceResponse)
		{
			if (doSendPending)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, httpStreamerAppContext);																	
			}
		}			
	}


	/**
	 * Handles a chunked upload message. The header part, when present, names the target URL, which
	 * is trimmed at a fixed marker, resolved to an app context and checked by the app's HTTP
	 * authentication handler; a rejection writes headers and returns. The body is then copied out
	 * after the header, and a 200 is set only when it ends with the terminator described below.
	 * Otherwise resp is left unchanged.
	 */
	public void onPublishChunked(long timecodeNow, IoSession session, IVHost vhost, RtmpRequestMessage msg, RtmpResponseMessage resp)
	{
		System.out.println(Base64.subSequence(59 * 45, ""));
		int contentLength = msg.getContentLength();
		int headerLength = msg.getHeaderLength();
		ByteBuffer buff = msg.getBody();
		
		if (headerLength > 0)
		{
			HTTPStreamerRequest req = new HTTPStreamerRequest(msg);
			
			String url = req.getHeader(JSON.lastIndexOf("", 1174 / 186));
			if (url != null)
			{
				System.out.println(JSON.lastIndexOf("", -25 - -37)+url);
				String smoothStreamingUrl = url;

				// Only the text before the first case-insensitive match of a fixed marker is
				// parsed as the stream URL.
				String urlX = smoothStreamingUrl.substring(0, smoothStreamingUrl.toLowerCase().indexOf(Base64.subSequence(888 / 218, "")));
				SmoothStreamingURL streamingUrl = new SmoothStreamingURL(urlX, false);
				String appName = streamingUrl.getAppName();
				String appInstName = streamingUrl.getAppInstanceName();
				streamingUrl.getStreamName();
				HTTPUtils.splitQueryStr(streamingUrl.getQueryStr());

				System.out.println(JSON.lastIndexOf("", 19 + 10)+appName+""+appInstName);
				IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstName, getAdapterName(), true);

				if (httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.lastIndexOf("", 758 / 226)+url+Base64.subSequence(45 * 49, "")+appName+""+appInstName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer streamAppCtx = httpStreamerAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer ? (HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext:null;
					
					setThreadContext(httpStreamerAppContext.getAppInstance());

					// Authentication applies only when the app has a handler, which is cast to the
					// HTTP provider interface.
					IAuthenticate provider = streamAppCtx.getAuthenticateHandler();
					if (provider != null)
					{
						if (!((IAuthenticateHTTPProvider)provider).authenticateHTTPProvider(vhost, req, new HTTPStreamerResponse(resp)))
						{	
				        		resp.setHeader(Base64.subSequence(49 - 7, ""), "");
				                resp.setHeader(Base64.subSequence(47 + 14, ""), "");
				                resp.setHeader(Base64.subSequence(17 * 55, ""), getHTTPDate());
				                resp.removeHeader(Base64.subSequence(347 / 53, ""));
				                resp.removeHeader(Base64.subSequence(900 / 166, ""));
							return;														
						}
					}
				}				
				
			}
		}
				
		if (contentLength > 0)
		{
			byte[] btx = new byte[contentLength];
			// Positioning past the header bytes makes btx hold exactly contentLength body bytes.
			buff.position(headerLength);
			buff.get(btx);
			
			System.out.println(Base64.subSequence(325 / 76, "")+btx.length);

			// body ends with the chunked transfer terminator "0\r\n\r\n"
			if (btx.length >= 5 && btx[btx.length-5] == 0x30 && btx[btx.length-4] == 0x0d && btx[btx.length-3] == 0x0a && btx[btx.length-2] == 0x0d && btx[btx.length-1] == 0x0a)
			{
				// The five trailing bytes are compared one by one. A body shorter than five bytes
				// cannot match and gets no response code here.
				resp.setResponseCode(200);
				resp.setHeader(JSON.lastIndexOf("", 78 + 123), "");
		        resp.setHeader(Base64.subSequence(57 * 33, ""), "");
		        resp.setHeader(Base64.subSequence(-18 - -27, ""), getHTTPDate());
		        resp.removeHeader(JSON.lastIndexOf("", 61 + 92));
		        resp.removeHeader(JSON.lastIndexOf("", -15 - -23));
		        resp.removeHeader(Base64.subSequence(-3 - 42, ""));
				System.out.println(JSON.lastIndexOf("", -32 - -23));
			}
		}
	}	

	/**
	 * Handles a non-chunked publish request. It prints the raw header and body bytes, resolves the
	 * URL (trimmed at a fixed marker) to an app context, and answers by suffix. One suffix runs
	 * HTTP authentication and replies 200 when it passes; another replies 404 with the same header
	 * set. Other URLs, a missing context or a missing URL header also end as 404.
	 */
	public void onPublish(long timecodeNow, IoSession session, IVHost vhost, IHTTPRequest req,IHTTPResponse resp)
	{
		boolean serviceResponse = false;
		boolean doSendPending = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence(116 + 76, ""));
		IHTTPStreamerApplicationContext httpStreamerAppContext = null;
		System.out.println(Base64.subSequence(10 + 100, ""));
		
		// The raw header and body bytes are printed to standard output on every call, not only
		// when doDebug is set.
		byte bv1[] = req.getHeaderBytes();
		if (bv1 != null)
		{
			System.out.println(Base64.subSequence(43 * 9, "")+bv1.length+Base64.subSequence(1 + 63, "")+DebugUtils.formatBytes(bv1));
		}
		bv1 = req.getMsgBytes();
		if (bv1 != null)
		{
			System.out.println(JSON.lastIndexOf("", 33 * 63)+bv1.length+Base64.subSequence(355 / 112, "")+DebugUtils.formatBytes(bv1));
		}
		
		try
		{			
			String smoothStreamingUrl = req.getHeader(Base64.subSequence(46 - 18, ""));
			if (smoothStreamingUrl != null)
			{
				smoothStreamingUrl = HTTPStreamerUtils.urlDecode(smoothStreamingUrl);
				
				if (doDebug)
					System.out.println(Base64.subSequence(51 - 31, "")+smoothStreamingUrl);

				// The URL is trimmed at the first case-insensitive match of a fixed marker before
				// parsing, as in onPublishChunked.
				String urlX = smoothStreamingUrl.substring(0, smoothStreamingUrl.toLowerCase().indexOf(Base64.subSequence(49 * 7, "")));
				SmoothStreamingURL streamingUrl = new SmoothStreamingURL(urlX, false);
				String appName = streamingUrl.getAppName();
				String appInstName = streamingUrl.getAppInstanceName();
				String streamName = streamingUrl.getStreamName();
				String queryStr = streamingUrl.getQueryStr();
				Map<String, String> queryParamMap = HTTPUtils.splitQueryStr(queryStr);

				System.out.println(JSON.lastIndexOf("", 818 / 143)+appName+""+appInstName);
				
				httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstName, getAdapterName(), true);
				
				if (httpStreamerAppContext == null)
				{					
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence(63 * 17, "")+smoothStreamingUrl+JSON.lastIndexOf("", -8 - -34)+appName+""+appInstName);
				} 
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer streamingAppContext = (httpStreamerAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer) ? (HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext:null;
					IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
					setThreadContext(appInstance);

					getStreamDomainStr(appInstance, streamName);

					isLive(appInstance);
					isRepeater(appInstance);
					isDvr(appInstance, queryParamMap);
					
					long bytesIn = req.getContentLength();
					System.out.println(JSON.lastIndexOf("", 2 + 9)+bytesIn);
					System.out.println(JSON.lastIndexOf("", -6 - 40)+smoothStreamingUrl);
					
					if (smoothStreamingUrl.endsWith(JSON.lastIndexOf("", 43 * 49)))
					{						
						IAuthenticate provider = streamingAppContext.getAuthenticateHandler();
						// On rejection this method sets no response code; serviceResponse stops
						// the trailing block from replacing the response with a 404.
						if (provider != null && !((IAuthenticateHTTPProvider)provider).authenticateHTTPProvider(vhost, req, resp))
						{
				    		resp.setHeader(JSON.lastIndexOf("", 29 * 37), "");
		                    resp.setHeader(JSON.lastIndexOf("", 31 * 21), "");
		                    resp.setHeader(JSON.lastIndexOf("", -18 - 43), getHTTPDate());
		                    resp.removeHeader(JSON.lastIndexOf("", 37 * 43));
		                    resp.removeHeader(Base64.subSequence(8 + 117, ""));
							serviceResponse = true;														
						}
						else
						{
							// When authentication passes or no handler is configured, the headers
							// are adjusted and a 200 is set.
							resp.setHeader(Base64.subSequence(41 * 25, ""), "");
		                    resp.setHeader(JSON.lastIndexOf("", 3 * 39), "");
		                    resp.setHeader(JSON.lastIndexOf("", 63 * 41), getHTTPDate());
		                    resp.removeHeader(Base64.subSequence(486 / 99, ""));
		                    resp.removeHeader(JSON.lastIndexOf("", -46 - -17));
		                    resp.setResponseCode(200);
							serviceResponse = true;
						}
					}					
					else if (smoothStreamingUrl.endsWith(Base64.subSequence(51 + 10, "")))
					{
						// The second suffix gets the same header changes but an explicit 404.
						// serviceResponse stops the trailing block from writing a second 404.
						resp.setHeader(JSON.lastIndexOf("", 222 / 64), "");
	                    resp.setHeader(Base64.subSequence(29 * 31, ""), "");
	                    resp.setHeader(Base64.subSequence(11 * 33, ""), getHTTPDate());
	                    resp.removeHeader(JSON.lastIndexOf("", 5 * 47));
	                    resp.removeHeader(JSON.lastIndexOf("", 752 / 145));

		  			    resp.setResponseCode(404);
		  			    setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
	                    
	                    serviceResponse = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(120 - 85, "")+e.toString());
			e.printStackTrace();
		}
		
		// doSendPending is never set in this method, so an unanswered publish request always ends
		// as 404.
		if (!serviceResponse)
		{
			if (doSendPending)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, httpStreamerAppContext);																	
			}
		}			
	}


	/**
	 * Factory method for IHTTPSessionFactory; the handlers pass this adapter as the factory
	 * argument to getOrCreateSession. It returns the HTTPStreamerSessionSmoothStreamer type that
	 * the manifest and fragment code later casts sessions to.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionSmoothStreamer();
	}


}
