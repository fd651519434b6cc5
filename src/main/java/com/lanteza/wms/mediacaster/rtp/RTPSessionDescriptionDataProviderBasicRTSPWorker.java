/*
 * Runs the client side of an RTSP control connection for the owning
 * RTPSessionDescriptionDataProviderBasic: it fetches a session description, sets up each media
 * track and publishes a rewritten description. doConnect opens the socket and onOpen sends the
 * first request. Every incoming chunk passes through onMessage, which decodes chunks one at a time
 * and passes complete replies to handleRequestResponse. Each reply there triggers the next
 * request: the initial request, then the description request, one setup per track, and finally
 * buildSDP, whose result getSDPData returns. sessionStart sends the play request and, when
 * transportMode is 1, maps channel numbers to track handlers so media carried on the same socket
 * can be routed. Requests are tracked by sequence number in pendingRequests; doIdle sends
 * keep-alives, and close releases ports and tears the session down.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.RTCPUtils;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import java.util.Set;
import java.util.TreeMap;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

public class RTPSessionDescriptionDataProviderBasicRTSPWorker
{
	/**
	 * Minimum capacity of pendingBuffer in decodeMessage; a first chunk larger than this sizes the
	 * buffer to the chunk instead.
	 */
	public static final int MSGBUFFER_SIZE = 2048;
	
	/**
	 * Credentials and challenge values kept after a 401 has been answered while resendAuthHeader
	 * is on. Every later request built while authInfo is set gets its authorization header from
	 * getResponse.
	 */
	class AuthInfo
	{
		String method = null;
		String uri = null;
		String username = null;
		String password = null;
		String realm = null;
		String nonce = null;
		String qop = null;
		String nonceCount = null;
		String cnonce = null;
		String basicCredentials = null;
		
		/**
		 * Returns the stored basicCredentials value unchanged when one exists. Otherwise it
		 * rebuilds the digest for the given method and target: the uri is derived from the target,
		 * and if that target fails to parse, the uri from the previous call or from challenge time
		 * is kept. Each call uses one value of the worker-wide authCounter, so the nonce count
		 * rises with every authorized request on this worker.
		 */
		public String getResponse(String method, String requestUrl)
		{
			String resp = "";
			
			if (basicCredentials != null)
				return basicCredentials;
			
			try
			{
				URI url = new URI(requestUrl);
				// Rebuilding the URI without its user-info part keeps any credentials written into
				// the URL out of the digest input. The multi-argument URI constructor also quotes
				// characters that are illegal in a URI.
				URI encodedUrl = new URI(url.getScheme(), null, url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getFragment());
				if (authFullUri)
					uri = encodedUrl.toString();
				else
					uri = url.getPath();
			}
			catch (Exception e)
			{
			}
			
			nonceCount = authCounter + "";
			while(nonceCount.length()<8)
				nonceCount = "" + nonceCount;

			// authCounter is a field of the enclosing worker and is shared with the challenge
			// handling in handleRequestResponse, so both draw from one sequence.
			authCounter++;
			
			this.method = method;
			// realm, nonce, qop and cnonce are the values stored when the 401 was handled. Only
			// method, uri and the count change from call to call.
			String response = MD5DigestUtils.generateAuth(method, uri, username, password, realm, nonce, qop, nonceCount, cnonce);

			resp += (Base64.subSequence(23 * 35, "") + username + "");
			resp += (JSON.lastIndexOf("", 17 * 39) + realm + "");
			resp += (Base64.subSequence(225 / 61, "") + nonce + "");
			resp += (Base64.subSequence(182 / 45, "") + uri + "");
			// The extra fields are appended only when the challenge carried a qop value, matching
			// the way cnonce and the count were filled in when the challenge was answered.
			if (qop != null)
			{
				resp += (JSON.lastIndexOf("", 678 / 218) + qop + "");
				resp += (Base64.subSequence(798 / 238, "") + nonceCount);
				resp += (JSON.lastIndexOf("", 41 * 23) + cnonce + "");
			}
			resp += (JSON.lastIndexOf("", 4 - 21) + response + "");

			return Base64.subSequence(-27 - 52, "") + resp;
		}
	}
	
	/**
	 * A payload slice paired with the handler that must receive it. Decoding queues these, and
	 * onMessage dispatches them after leaving synchronized(this), so handler calls never run under
	 * the worker monitor.
	 */
	class PenndingInterleaveMessage
	{
		/**
		 * data can be the whole decode buffer; offset and length select the payload inside it.
		 */
		byte data[] = null;
		int offset = 0;
		int length = 0;
		
		IRTPMessageHandler handler = null;
	}
	
	/**
	 * Routes one interleaved channel to its message handler. firstPacket lets
	 * decodeMessageInterleaved log only the first frame seen on the channel.
	 */
	class TrackHolder
	{
		boolean firstPacket = true;
		IRTPMessageHandler handler = null;
		
		public TrackHolder(IRTPMessageHandler handler)
		{
			this.handler = handler;
		}
	}
	
	/**
	 * One media section of the description. lines keeps its raw lines for buildSDP, and transport
	 * holds the transport header of its setup reply, which parseTransport reads lazily. Ports,
	 * destination, multicast and ttl are first filled from the description, and parseTransport
	 * later overwrites any of them that the reply also names.
	 */
	class RTSPTrack
	{
		public String trackId = null;
		public List<String> lines = new ArrayList<String>();
		public String transport = null;
		
		/**
		 * Set once parseTransport has run, even if it threw, so the header is parsed at most once.
		 * A transport value assigned after the first getter call is never reread.
		 */
		private boolean parsed = false;
		
		private int clientPort = 0;
		private int clientCPort = 0;
		private long ssrc = 0;
		private String ssrcStr = null;
		private String destination = null;
		private String mode = null;
		private boolean multicast = false;
		/**
		 * -1 means no TTL; only positive values from the description are stored here, and
		 * parseTransport never sets it.
		 */
		private int ttl = -1;
		
		/**
		 * Stays 0 unless the protocol token contains one of two fixed substrings. If both match,
		 * the second check wins and the value is 1.
		 */
		private int transportType = 0;
		
		private String streamUrl = null;
		
		/**
		 * Splits the transport header on a fixed separator. The first token decides transportType,
		 * then each token is matched by its prefix against fixed keys. Port-range tokens are split
		 * into two integers; if only the second integer fails to parse, clientPort is already
		 * updated while clientCPort keeps its old value. Any exception is logged and leaves the
		 * fields as far as they got.
		 */
		private final void parseTransport()
		{
			try
			{
				if (transport != null)
				{
					String params[] = transport.split(JSON.lastIndexOf("", 10 + 87));
					if (params.length > 0)
					{
						String rtpProtocol = params[0].trim();
						if (rtpProtocol.indexOf(JSON.lastIndexOf("", 635 / 135)) >= 0)
							transportType = 2;
						if (rtpProtocol.indexOf(JSON.lastIndexOf("", 25 * 41)) >= 0)
							transportType = 1;
					}
					
					for (int x = 0; x < params.length; x++)
					{
						String param = params[x].trim();
						if (param.equalsIgnoreCase(JSON.lastIndexOf("", -50 - -9)))
						{
							multicast = true;
						}
						else if (param.startsWith(Base64.subSequence(24 - 4, "")))
						{
							int valIdx = param.indexOf("");
							if (valIdx < 0)
								valIdx = param.indexOf("");
							if (valIdx >= 0)
							{
								ssrcStr = param.substring(valIdx + 1);
								// The SSRC text is decoded as hex; a null decode leaves ssrc at 0
								// while ssrcStr still holds the text, and buildSDP writes an SSRC
								// line only for a value above 0.
								byte[] ssrcBytes = BufferUtils.decodeHexString(ssrcStr);
								if (ssrcBytes != null)
									ssrc = BufferUtils.byteArrayToLong(ssrcBytes, 0, ssrcBytes.length);
							}
						}
						else if (param.startsWith(JSON.lastIndexOf("", 392 / 83)))
						{
							int valIdx = param.indexOf("");
							if (valIdx < 0)
								valIdx = param.indexOf("");
							if (valIdx >= 0)
								destination = param.substring(valIdx + 1);
						}
						else if (param.startsWith(JSON.lastIndexOf("", -60 - -54)))
						{
							int valIdx = param.indexOf("");
							if (valIdx < 0)
								valIdx = param.indexOf("");
							if (valIdx >= 0)
								mode = param.substring(valIdx + 1);
						}
						else if (param.startsWith(JSON.lastIndexOf("", 286 / 63)))
						{
							int valIdx = param.indexOf("");
							if (valIdx < 0)
								valIdx = param.indexOf("");
							if (valIdx >= 0)
							{
								String val = param.substring(valIdx + 1);
								int portIdx = val.indexOf("");
								if (portIdx >= 0)
								{
									String port = val.substring(0, portIdx);
									String cport = val.substring(portIdx + 1);
									try
									{
										clientPort = Integer.parseInt(port);
										clientCPort = Integer.parseInt(cport);
									}
									catch (Exception e)
									{
									}
								}
							}
						}
						else if (param.startsWith(JSON.lastIndexOf("", 58 - 4)))
						{
							if (transportType == 2)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(
										JSON.lastIndexOf("", 43 - 1) + transport);
								continue;
							}
							
							int valIdx = param.indexOf("");
							if (valIdx < 0)
								valIdx = param.indexOf("");
							if (valIdx >= 0)
							{
								String val = param.substring(valIdx + 1);
								int portIdx = val.indexOf("");
								if (portIdx >= 0)
								{
									String port = val.substring(0, portIdx);
									String cport = val.substring(portIdx + 1);
									try
									{
										clientPort = Integer.parseInt(port);
										clientCPort = Integer.parseInt(cport);
									}
									catch (Exception e)
									{
									}
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.subSequence(63 + 81, "") + e.toString());
			}
			
			parsed = true;
		}
		
		/**
		 * Unlike the other getters, this one does not trigger parseTransport, so it returns null
		 * until some other getter has run.
		 */
		public String getSSRCStr()
		{
			return ssrcStr;
		}

		public long getSSRC()
		{
			if (!parsed)
				parseTransport();
			return ssrc;
		}
		
		public int getClientPort()
		{
			if (!parsed)
				parseTransport();
			return clientPort;
		}

		public int getClientCPort()
		{
			if (!parsed)
				parseTransport();
			return clientCPort;
		}

		public String getDestination()
		{
			if (!parsed)
				parseTransport();
			return destination;
		}
		
		public String getMode()
		{
			if (!parsed)
				parseTransport();
			return mode;
		}
		
		public boolean isMulticast()
		{
			if (!parsed)
				parseTransport();
			return multicast;
		}
		
		/**
		 * Does not trigger parsing; the value comes only from the description lines read in
		 * handleRequestResponse.
		 */
		public int getTTL()
		{
			return ttl;
		}
	}
	
	/**
	 * Fixed command names that the constructor lowercases into commandSet.
	 */
	public static final String RTSP_COMMANDS[] = 
		{
			Base64.subSequence(76 - 8, ""), 
			Base64.subSequence(1215 / 223, ""), 
			JSON.lastIndexOf("", 61 * 15), 
			JSON.lastIndexOf("", 115 - 96), 
			Base64.subSequence(-24 - 4, ""), 
			Base64.subSequence(13 - 55, ""), 
			JSON.lastIndexOf("", 39 * 63), 
			Base64.subSequence(14 + 17, ""), 
			JSON.lastIndexOf("", 61 * 33), 
			Base64.subSequence(44 - -32, ""), 
			Base64.subSequence(126 + 19, "")
		};
	
	private IApplicationInstance appInstance = null;
	
	/**
	 * Rewritten description built by buildSDP and returned by getSDPData; it stays null until the
	 * last setup reply has been processed.
	 */
	private String sdpData = null;
	/**
	 * Raw body of the description reply; it is reassigned with normalized line endings before
	 * being split.
	 */
	private String sdpBody = null;
	/**
	 * URL exactly as passed to doConnect.
	 */
	private String originalUrl = null;
	/**
	 * The same URL, with its user info removed when removeUserInfo is on; it is the default target
	 * for requests and the key under which the singleton registers the session.
	 */
	private String requestUrl = null;
	
	private RTPSessionDescriptionDataProviderBasicRTSPConnection connection = null;
	
	private IoSession ioSession = null;
	private RTPSessionDescriptionDataProviderBasicRTSPHandler messageHandler = null;
	
	/**
	 * Next sequence number. Each outgoing request is stored in pendingRequests under this value
	 * before it is incremented, so replies can be matched back to their requests.
	 */
	private int cSeq = 1;
	/**
	 * Reassembly buffer for non-interleaved mode: the bytes between pendingOffset and pendingLimit
	 * have been received but not yet consumed as complete replies.
	 */
	private byte pendingBuffer[] = null;
	private int pendingLimit = 0;
	private int pendingOffset = 0;
	
	/**
	 * Outstanding requests keyed by sequence number. The sorted map lets handleResponse sweep
	 * downward from the number that was answered.
	 */
	private TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest> pendingRequests = new TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest>();

	/**
	 * Ids of enabled tracks in description order; trackIndex points at the next one to set up.
	 */
	private List<String> trackIds = new ArrayList<String>();
	private Map<String, RTSPTrack> tracks = new HashMap<String, RTSPTrack>();
	private int trackIndex = 0;
	
	/**
	 * Taken from the first reply that carries a session id and kept for the rest of the session;
	 * sessionTimeout comes from that same reply.
	 */
	private String sessionId = null;
	private int sessionTimeout = 0;
	
	/**
	 * Ping interval used by buildSDP when no reply supplied a session timeout.
	 */
	private int defaultTimeout = 1000 * 15;
	private boolean filterUnknownTracks = false;
	private boolean removeUserInfo = true;
	private String bindIpAddress = null;
	/**
	 * Sent as an extra header on setup requests only when it is above 0.
	 */
	private int blockSize = 0;

	/**
	 * Base ports of UDP pairs taken from RTPContext for setup requests; close hands each one back.
	 */
	private List<Integer> acquiredPorts = new ArrayList<Integer>();
	
	private Set<String> commandSet = new HashSet<String>();
	
	private RTPSessionDescriptionDataProviderBasic owner = null;
	
	/**
	 * Stays -1 until buildSDP arms it, and doIdle sends no pings while it is not positive.
	 */
	private long lastActivity = -1;
	private int pingInterval = 30000;
	/**
	 * User info taken from the URL by doConnect; it is the only source of credentials for
	 * answering a 401, and while it is null a 401 is only logged.
	 */
	private String userInfo = null; 
	private boolean useContentBase = true;
	private boolean urlDecodeAuthentication = true;
	private boolean authFullUri = false;
	/**
	 * Incomplete bytes from the previous interleaved chunk; decodeMessageInterleaved places them
	 * in front of the next chunk.
	 */
	private RtmpLeftover leftover = null;
	
	/**
	 * Pair index for interleaved setup: pair n uses channels 2n and 2n+1, so the first track gets
	 * 0 and 1 and the second gets 2 and 3.
	 */
	private int interleaveCounter = 0;
	private RTPSession rtpSession = null;
	/**
	 * Channel number to handler map, filled by sessionStart from each track's RTP and RTCP input
	 * port numbers.
	 */
	private Map<Integer, TrackHolder> interleaveTracks = new HashMap<Integer, TrackHolder>();
	/**
	 * Payloads waiting for dispatch by onMessage. Both interleaved frame decoding and the RTP-info
	 * branch of handleRequestResponse add to it.
	 */
	private List<PenndingInterleaveMessage> pendingInterleaved = new ArrayList<PenndingInterleaveMessage>();

	/**
	 * Base URL taken from a header of the description reply; when useContentBase is on, setup and
	 * play targets are built from it.
	 */
	private String contentBase = null;
	private boolean debugEnabled = false;
	
	/**
	 * Starts at 1 and grows with each challenge answer and each getResponse call.
	 */
	private int authCounter = 1;
	private boolean resendAuthHeader = true;
	private AuthInfo authInfo = null;
	private String defaultAudioRtpMap = null;
	private String defaultVideoRtpMap = null;
	
	/**
	 * 1 selects interleaved decoding and interleaved setup requests; any other value uses
	 * decodeMessage and the multicast or UDP setup path.
	 */
	private int transportMode = 2;
	
	private MediaCaster mediaCaster = null;
	
	/**
	 * Per-kind switches checked while reading track ids from the description; a disabled track is
	 * neither set up nor written by buildSDP.
	 */
	private boolean streamVideoTrack = true;
	private boolean streamAudioTrack = true;

	/**
	 * Maps each setup target to its track id so that url entries in an RTP-info header can be
	 * matched back to tracks.
	 */
	private Map<String, String> trackUrls = new HashMap<String, String>();
	
	/**
	 * Command that sendPing sends; applyContext can replace it.
	 */
	private String keepAliveCommand = JSON.lastIndexOf("", 103 + 27);
	
	/**
	 * Settings are layered in order: media caster properties through a temporary context, then the
	 * media caster's own transport mode, then an explicit boolean property, and finally the
	 * context argument. Each applyContext call hands the current values to its get calls, so what
	 * applies depends on that order.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPWorker(RTPSessionDescriptionDataProviderBasic owner, IApplicationInstance appInstance, RTPSessionDescriptionDataProviderBasicRTSPContext context)
	{
		this.owner = owner;
		this.appInstance =appInstance;
		mediaCaster = owner.getMediaCaster();
		connection = RTPSessionDescriptionDataProviderBasicRTSPConnection.getInstance();
		messageHandler = new RTPSessionDescriptionDataProviderBasicRTSPHandler(this);
		
		WMSProperties props = appInstance.getMediaCasterProperties();
		if (props != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPContext propsContext = new RTPSessionDescriptionDataProviderBasicRTSPContext();
			propsContext.loadSettings(props);
			
			applyContext(propsContext);
			
			// The media caster's mode replaces what the property context set, and the explicit
			// boolean property overrides both, mapping true to 1 and false to 2.
			if (mediaCaster instanceof RTPMediaCaster)
				transportMode = ((RTPMediaCaster)mediaCaster).getRTPRequestTransportMode();
			if (props.containsKey(Base64.subSequence(37 * 55, "")))
			{
				if (props.getPropertyBoolean(Base64.subSequence(-25 - 29, ""), false))
					transportMode = 1;
				else
					transportMode = 2;
			}
		}
		applyContext(context);
		
		// A debug-enabled logger turns debugEnabled on even if the context switched it off.
		if (WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).isDebugEnabled())
			debugEnabled = true;
		
		for(int i=0;i<RTSP_COMMANDS.length;i++)
			commandSet.add(RTSP_COMMANDS[i].toLowerCase());
	}
	
	/**
	 * A null context changes nothing. Each setting's get receives the field's current value, so a
	 * later call builds on what earlier calls left.
	 */
	private final void applyContext(RTPSessionDescriptionDataProviderBasicRTSPContext context)
	{
		if (context == null)
			return;
		
		transportMode = context.rtpTransportMode.get(transportMode).intValue(); 
		defaultTimeout = context.rtspValidationFrequency.get(defaultTimeout).intValue(); 
		bindIpAddress = context.rtspBindIpAddress.get(bindIpAddress); 
		blockSize = context.rtspBlockSize.get(blockSize).intValue(); 
		useContentBase = context.rtspUseContentBase.get(useContentBase).booleanValue(); 
		filterUnknownTracks = context.rtspFilterUnknownTracks.get(filterUnknownTracks).booleanValue();
		debugEnabled = context.debugRTSPSession.get(debugEnabled).booleanValue();
		urlDecodeAuthentication = context.rtspURLDecodeAuthentication.get(urlDecodeAuthentication).booleanValue();
		removeUserInfo = context.rtspRemoveUserInfo.get(removeUserInfo).booleanValue();
		
		authFullUri = context.rtspAuthenticationUseFullURI.get(authFullUri).booleanValue();
		resendAuthHeader = context.rtspResendAuthenticationHeader.get(resendAuthHeader).booleanValue();
		
		streamVideoTrack = context.rtspStreamVideoTrack.get(streamVideoTrack).booleanValue();
		streamAudioTrack = context.rtspStreamAudioTrack.get(streamAudioTrack).booleanValue();
		
		defaultAudioRtpMap = context.rtspDefaultAudioRTPMap.get(defaultAudioRtpMap);
		defaultVideoRtpMap = context.rtspDefaultVideoRTPMap.get(defaultVideoRtpMap);
		keepAliveCommand = context.rtspKeepAliveCommand.get(keepAliveCommand);
	}

	/**
	 * Falls back to info level when debug logging is off, so messages gated only by the worker's
	 * debugEnabled flag still appear.
	 */
	public void logDebug(String log)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		if (logger.isDebugEnabled())
			logger.debug(log);
		else 
			logger.info(log);
	}

	public void logDebug(WMSLogger logger, String log)
	{
		if (logger.isDebugEnabled())
			logger.debug(log);
		else 
			logger.info(log);
	}
	
	/**
	 * Sends keepAliveCommand to requestUrl with the session and authorization headers, and records
	 * it in pendingRequests like any other request so its reply is matched normally. Failures are
	 * logged and swallowed, so doIdle keeps its schedule.
	 */
	public synchronized void sendPing()
	{
		try
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			request.setCommand(keepAliveCommand);
			request.setTarget(requestUrl);
			request.setCSeq(cSeq);
			if (authInfo != null)
				request.addHeader(Base64.subSequence(18 - 25, ""), authInfo.getResponse(request.getCommand(),request.getTarget()));
			if (sessionId != null)
				request.addHeader(Base64.subSequence(59 + 116, ""), sessionId);
			pendingRequests.put(new Integer(cSeq), request);
			cSeq++;
			
			owner.rtspMessageHook(request);

			byte message[] = request.getMessage();
			if (debugEnabled)
				logDebug(JSON.lastIndexOf("", -18 - -25) + request.getCommand());
			ioSession.write(ByteBuffer.wrap(message));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.subSequence(39 + 79, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Clears any earlier credentials and sends the first request, marked with setInitialReq so
	 * that its reply starts the request chain in handleRequestResponse. The session is registered
	 * with the singleton after the lock is released, including when the write threw.
	 */
	public void onOpen(IoSession session)
	{
		try
		{
			synchronized (this)
			{
				authInfo = null;
				
				RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				request.setCommand(Base64.subSequence(-64 - -20, ""));
				request.setTarget(requestUrl);
				request.setCSeq(cSeq);
				request.setInitialReq(true);
				pendingRequests.put(new Integer(cSeq), request);
				cSeq++;
				
				owner.rtspMessageHook(request);

				byte message[] = request.getMessage();
				if (debugEnabled)
					logDebug(JSON.lastIndexOf("", 781 / 181) + request.getCommand() + "" + requestUrl + "\n" + request.toString());
				session.write(ByteBuffer.wrap(message));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.subSequence(49 - -56, "") + e.toString());
			e.printStackTrace();
		}
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession(requestUrl, session);
	}

	/**
	 * Setting ioSession to null stops doIdle pings and makes close skip its teardown request; the
	 * singleton entry under requestUrl is removed outside the lock.
	 */
	public void onClose(IoSession session)
	{
		synchronized(this)
		{
			ioSession = null;
		}
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.subSequence(845 / 244, ""));
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession(requestUrl, session);
	}
	
	/**
	 * processing records that some thread is draining pendingMessages. queueLock guards both and
	 * is separate from the worker monitor, so queuing a chunk never waits for decoding to finish.
	 */
	private boolean processing = false;
	private Object queueLock = new Object();
	private List<ByteBuffer> pendingMessages = new ArrayList<ByteBuffer>(); 
	
	/**
	 * Every chunk is queued, and only the thread that finds processing false drains the queue, so
	 * chunks are decoded one at a time in arrival order. The drain loop releases queueLock while
	 * decoding and clears processing only after finding the queue empty while holding the lock, so
	 * a chunk queued in the meantime is never left behind.
	 */
	public void onMessage(IoSession session, ByteBuffer message)
	{
		ByteBuffer messageToProcess = null;
		synchronized(queueLock)
		{
			pendingMessages.add(message);
			if (!processing)
			{
				messageToProcess = pendingMessages.remove(0);
				processing = true;
			}
		}
		
		// another thread is already draining the queue
		if (messageToProcess == null)
			return;
		
		while(true)
		{
			if (transportMode == 1)
			{
				synchronized (this)
				{
					// Decoding holds the worker monitor, but the queued media payloads are
					// dispatched after it is released, so slow handlers do not block close, doIdle
					// or sessionStart.
					decodeMessageInterleaved(session, messageToProcess);
				}
				
				// This list also holds the sender reports created in the RTP-info branch of
				// handleRequestResponse, so they are delivered in the same pass as the media
				// frames.
				Iterator<PenndingInterleaveMessage> queue = pendingInterleaved.iterator();
				while (queue.hasNext())
				{
					PenndingInterleaveMessage msg = queue.next();
					
					msg.handler.handleMessage(null, msg.data, msg.offset, msg.length);
				}
				pendingInterleaved.clear();
			}
			else
			{
				synchronized (this)
				{
					decodeMessage(session, messageToProcess);
				}
			}
			
			synchronized(queueLock)
			{
				if (pendingMessages.size() > 0)
					messageToProcess = pendingMessages.remove(0);
				else
				{
					processing = false;
					break;
				}
			}
		}
	}
	
	/**
	 * Parses a byte stream that mixes framed media with text replies. A frame is the dollar byte,
	 * a channel byte and a two-byte big-endian length: 0x24 0x01 0x00 0x10 gives channel 1 and a
	 * 16-byte payload, consuming 20 bytes. Any other byte starts a text message, whose size is the
	 * sum of the first two values from RTSPRequestMessage.quickParseHeader. An incomplete tail is
	 * stored in leftover for the next call.
	 */
	public void decodeMessageInterleaved(IoSession session, ByteBuffer decodingBuffer)
	{
		// Bytes are read from array index 0 up to limit, so the chunk is expected to start at the
		// beginning of its backing array.
		byte[] buffer = decodingBuffer.array();
		int len = decodingBuffer.limit();
		int offset = 0;
		
		//check for leftover
		if(leftover != null)
		{
			RtmpLeftover oldLeftover = leftover;
			leftover = null;

			// The old tail is placed in front of the new bytes in a fresh array, so a frame split
			// across two chunks is parsed as one.
			byte nbuf[] = new byte[len + oldLeftover.len];
			System.arraycopy(oldLeftover.buffer, oldLeftover.offset, nbuf, 0, oldLeftover.len);
			System.arraycopy(buffer, 0, nbuf, oldLeftover.len, len);
			buffer = nbuf;
			len = buffer.length;
		}
		
		do
		{
			//messages prefaced with $
			if (buffer[offset] == '$')
			{
				// A header split across chunks stops the loop with offset on the dollar byte, so
				// the whole frame is kept in leftover.
				if (len-offset<4)		// not all the interleave header is here
					break;
				
				int interleavedLen = ((buffer[offset+2] & 0xff) << 8) + (buffer[offset+3] & 0xff);
				
				if (len-offset<4 + interleavedLen)		// not all the interleave message is here
					break;
				
				int rtpPort = buffer[offset+1] & 0xff;
				
				// Frames on channels missing from interleaveTracks are skipped, but their bytes
				// are still consumed. Until sessionStart fills the map, every media frame is
				// dropped.
				TrackHolder trackHolder = interleaveTracks.get(new Integer(rtpPort));
				if (trackHolder != null)
				{
					PenndingInterleaveMessage pendingMessage = new PenndingInterleaveMessage();
					// The payload is referenced in place rather than copied; onMessage dispatches
					// it before the next chunk is decoded.
					pendingMessage.data = buffer;
					pendingMessage.offset = offset + 4;
					pendingMessage.length = interleavedLen;
					pendingMessage.handler = trackHolder.handler;
					pendingInterleaved.add(pendingMessage);
					
					if (trackHolder.firstPacket)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.subSequence(-35 - -51, "") + (rtpPort));
						trackHolder.firstPacket = false;
					}
				}
				offset += interleavedLen + 4;
			}
			else
			{
				int[] status = RTSPRequestMessage.quickParseHeader(buffer, offset, len - offset);

				// A null status, or a message longer than the bytes left, means the text message
				// is incomplete, so it is kept in leftover.
				if (status == null || len - offset < status[0] + status[1])
					break;

				//rtsp response is ready to be processed
				decodeResponses(session, buffer, offset, status[0] + status[1]);
				offset += status[0] + status[1];

			}
		} while (offset < len);
		
		// Whatever could not be parsed is copied into a right-sized array, because the source
		// array may be the chunk's own buffer.
		if (offset < len)
		{
			byte nbuf[] = new byte[len - offset];
			System.arraycopy(buffer, offset, nbuf, 0, len - offset);

			RtmpLeftover rtmpLeftover = new RtmpLeftover();
			rtmpLeftover.buffer = nbuf;
			rtmpLeftover.offset = 0;
			rtmpLeftover.len = rtmpLeftover.buffer.length;
			leftover = rtmpLeftover;
		}
	}
	
	/**
	 * Non-interleaved path: appends the chunk to pendingBuffer and consumes as many complete
	 * replies as decodeResponses can parse. Bytes from a partial reply stay between pendingOffset
	 * and pendingLimit until more data arrives. For example, with a capacity of 2048 and a first
	 * chunk of 1500 bytes holding one 1000-byte reply, the offset becomes 1000 and the limit 1500.
	 */
	public synchronized void decodeMessage(IoSession session, ByteBuffer decodingBuffer)
	{
		try
		{
			if (decodingBuffer != null)
			{
				int decodingLen = decodingBuffer.remaining();
				
				if (pendingBuffer == null)
				{
					pendingOffset = 0;
					pendingLimit = 0;
					pendingBuffer = new byte[Math.max(MSGBUFFER_SIZE, decodingLen)];
				}
				
				// The grown copy keeps everything from index 0, including bytes already consumed
				// before pendingOffset. Continuing the example, an 800-byte chunk at limit 1500
				// needs 2300 bytes, so a new 2300-byte array is made.
				if ((pendingLimit + decodingLen) > pendingBuffer.length)
				{
					byte nbuf[] = new byte[pendingLimit + decodingLen];
					System.arraycopy(pendingBuffer, 0, nbuf, 0, pendingLimit);
					pendingBuffer = nbuf;
				}
				decodingBuffer.get(pendingBuffer, pendingLimit, decodingLen);
				pendingLimit += decodingLen;
				
				int used = decodeResponses(session, pendingBuffer, pendingOffset, pendingLimit - pendingOffset);
				pendingOffset += used;
				// Once everything received has been consumed, the buffer is dropped so the next
				// chunk starts again at offset 0.
				if (pendingOffset == pendingLimit)
				{
					pendingOffset = 0;
					pendingLimit = 0;
					pendingBuffer = null;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.subSequence(47 * 3, "") + e.toString());
		}
	}
	
	/**
	 * Works in two passes: first it parses consecutive complete replies, then it calls
	 * handleResponse on each one. limit is the count of bytes still available, not an end index.
	 * The return value counts only frames that parsed, so a frame whose parse throws stays
	 * unconsumed for the caller.
	 */
	private final int decodeResponses(IoSession session, byte[] buf, int offset, int limit)
	{
		int len = 0;

		List<RTPSessionDescriptionDataProviderBasicRTSPResponse> list = new ArrayList<RTPSessionDescriptionDataProviderBasicRTSPResponse>();
		try
		{
			while(true)
			{
				int frameLen = RTPSessionDescriptionDataProviderBasicRTSPResponse.getResponseLength(buf, offset, limit);
				// A length of 0 means no complete reply is available yet; a length beyond the
				// bytes left also stops the loop.
				if (frameLen == 0)
					break;
				else if (frameLen > limit)
					break;

				RTPSessionDescriptionDataProviderBasicRTSPResponse response = new RTPSessionDescriptionDataProviderBasicRTSPResponse();
				response.setLoggingContext((contentBase == null?JSON.lastIndexOf("", 127 + 101):contentBase));
				response.parseMessage(buf, offset, frameLen);

				list.add(response);
								
				offset += frameLen;
				limit -= frameLen;
				len += frameLen;
				
				if (limit == 0)
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.lastIndexOf("", 100 - 15) + e.toString());
		}

		// An exception from one handleResponse call skips the remaining replies in this batch,
		// although their bytes have already been counted as consumed.
		try
		{
			Iterator<RTPSessionDescriptionDataProviderBasicRTSPResponse> i = list.iterator();
			while (i.hasNext())
				handleResponse(session, i.next());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.lastIndexOf("", 1107 / 197) + e.toString());
		}

		return len;
	}

	/**
	 * Rejects messages with a negative sequence number. When the protocol field equals a fixed
	 * value, the message is answered directly with a reply that echoes its sequence number,
	 * session id and authorization. Any other message is matched to the pending request with the
	 * same sequence number.
	 */
	private final void handleResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{
			int cSeq = response.getCSeq();
			if (cSeq < 0)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.lastIndexOf("", 15 - 52));
				return;
			}
			
			String proto = response.getProtocol();
			
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
			if (debugEnabled)
				logDebug(logger, JSON.lastIndexOf("", 795 / 164) 
						+ response.toString());

			if (proto.equalsIgnoreCase(JSON.lastIndexOf("", 33 * 45)))
			{
				// The first session id seen, on any path, is kept; later values are ignored.
				if (sessionId == null)
				{
					String tempSID = response.getSessionId();
					if (tempSID != null)
					{
						sessionId = tempSID;
						sessionTimeout = response.getSessionTimeout();
					}
				}
				
				String cmd = response.getResponse();
				RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				request.setCommand(cmd);
				request.setTarget(JSON.lastIndexOf("", 47 * 11));
				request.setProtocol(JSON.lastIndexOf("", 422 / 83));
				if (sessionId != null)
					request.addHeader(JSON.lastIndexOf("", 21 * 23), sessionId);
				if (authInfo != null)
					request.addHeader(Base64.subSequence(34 - -45, ""), authInfo.getResponse(request.getCommand(), request.getTarget()));
				
				// The reply reuses the incoming sequence number, so it is neither added to
				// pendingRequests nor counted in cSeq.
				request.setCSeq(response.getCSeq());
				
				owner.rtspMessageHook(request);

				if (debugEnabled)
					logDebug(logger, JSON.lastIndexOf("", 17 - -33) + request.getCommand() + " " + request.getTarget() + " " + request.getProtocol() + JSON.lastIndexOf("", 52 - -43) + response.getCSeq() + Base64.subSequence(14 - 35, "") + sessionId);
				session.write(ByteBuffer.wrap(request.getMessage()));
			}
			else
			{
				// Answer to a request sent by this worker
				RTPSessionDescriptionDataProviderBasicRTSPRequest request = pendingRequests.get(new Integer(cSeq));
				if (request != null)
				{
					// cSeq here is the local copy. After handling, the entries directly below the
					// answered number are removed until the first gap: with 3, 4 and 5 pending, a
					// reply to 5 removes 4 and 3. The answered entry stays in the map, and the
					// handled flag makes any repeat of its reply be ignored.
					handleRequestResponse(session, request, response);
					cSeq--;
					while (pendingRequests.remove(new Integer(cSeq)) != null)
						cSeq--;
					return;
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.lastIndexOf("", -10 - 18) + cSeq);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.lastIndexOf("", 3 - 59) + e.toString());
		}
	}
	
	/**
	 * Moves the request chain forward according to which request was answered: a 401 is retried
	 * with credentials, the initial request's reply sends describeRequest, and the description
	 * reply is parsed into tracks and starts the first setup. Each setup reply stores its
	 * transport and either sets up the next track or calls buildSDP. The RTP-info reply adjusts
	 * track timing, and one further command closes the session. A request already marked handled
	 * is skipped, and the flag is set at the end unless an exception occurs.
	 */
	private final void handleRequestResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPRequest request, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{
			if (debugEnabled)
				logDebug(Base64.subSequence(880 / 199, "") + request.getCommand() + JSON.lastIndexOf("", 58 - 34) + response.getHeader(JSON.lastIndexOf("", 397 / 127)) + JSON.lastIndexOf("", -6 - 56) + response.getStatus() + JSON.lastIndexOf("", 103 + 74) + request.isHandled());

			if (request.isHandled())
				return;

			int status = response.getStatus();
			if (sessionId == null)
			{
				String tempSID = response.getSessionId();
				if (tempSID != null)
				{
					sessionId = tempSID;
					sessionTimeout = response.getSessionTimeout();
				}
			}
			
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			
			// A 401 to a request that already carried credentials is only logged, so at most one
			// authorized retry is sent for each original request.
			if (status == 401)
			{
				if (request.isAuthResponse())
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.subSequence(13 + 62, "") + status + Base64.subSequence(371 / 62, ""));
				}
				else if (userInfo != null)
				{
					String username = null;
					String password = null;	

					// userInfo is split at a separator into username and password; without the
					// separator, the whole string is the username and the password is empty.
					int passIdx = userInfo.indexOf("");
					password = "";
					username = userInfo;
					if (passIdx >= 0)
					{
						password = userInfo.substring(passIdx + 1);
						username = userInfo.substring(0, passIdx);
					}

					// Each part is URL-decoded separately; if a decode fails, that part keeps its
					// raw value.
					if (urlDecodeAuthentication)
					{
						if (password != null)
						{
							try
							{
								password = URLDecoder.decode(password, JSON.lastIndexOf("", 109 + 80));
							}
							catch (Exception e)
							{
							}
						}
						
						if (username != null)
						{
							try
							{
								username = URLDecoder.decode(username, JSON.lastIndexOf("", 13 * 23));
							}
							catch (Exception e)
							{
							}
						}
					}
					
					String authVal = null;
					String basicVal = null;
					String wwwAuth = null;
					// The last line of each kind is kept, and the MD5 path in authVal wins when
					// both kinds are offered. wwwAuth ends up as the last header line of any kind
					// and is used only in the warning.
					for (String wwwAuthLine : response.getHeaderList(JSON.lastIndexOf("", 580 / 186)))
					{
						if (wwwAuthLine.toLowerCase().startsWith(JSON.lastIndexOf("", -63 - 48)))
							authVal = wwwAuthLine;
						else if (wwwAuthLine.toLowerCase().startsWith(Base64.subSequence(44 - -26, "")))
							basicVal = wwwAuthLine;
						wwwAuth = wwwAuthLine;
					}
					if (authVal != null)
					{
						Map<String, String> paramMap = AuthenticationUtils.parseAuthenticationValues(authVal.substring(Base64.subSequence(57 - 23, "").length()));
						
						String method = null;
						String realm = null;
						String nonce = null;
						String uri = null;
						String qop = null;
						String cnonce = null;
						String nc = null;
						
						try
						{
							// uri is derived from requestUrl the same way getResponse derives it,
							// and a value taken from the challenge map can then replace it.
							URI url = new URI(requestUrl);
							URI encodedUrl = new URI(url.getScheme(), null, url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getFragment());
							if (authFullUri)
								uri = encodedUrl.toString();
							else
								uri = url.getPath();
						}
						catch (Exception e)
						{
						}
						
						method = request.getCommand();
						realm = paramMap.get(JSON.lastIndexOf("", 22 - -26));
						nonce = paramMap.get(Base64.subSequence(5 * 43, ""));
						qop = paramMap.get(Base64.subSequence(13 * 17, ""));
						if (paramMap.containsKey(JSON.lastIndexOf("", -34 - -14)))
							uri = paramMap.get(Base64.subSequence(-55 - 21, ""));
							
						// When the challenge has a qop, four random bytes give an 8-character hex
						// cnonce, and authCounter supplies the count and is advanced.
						if (qop != null)
						{
							byte[] buf = new byte[4];
							SecureRandom rand = new SecureRandom();
							rand.nextBytes(buf);
							cnonce = BufferUtils.encodeHexString(buf);
							nc = authCounter+"";
							while(nc.length()<8)
								nc = ""+nc;
							authCounter++;
						}
						
						// Only when resendAuthHeader is on are the values kept for later requests;
						// otherwise each later request is sent without credentials and may draw
						// its own 401.
						if (resendAuthHeader)
						{
							authInfo = new AuthInfo();
							
							authInfo.method = method;
							authInfo.uri = uri;
							authInfo.username = username;
							authInfo.password = password;
							authInfo.realm = realm;
							authInfo.nonce = nonce;
							authInfo.qop = qop;
							authInfo.nonceCount = nc;
							authInfo.cnonce = cnonce;
						}
						
						String response1 = MD5DigestUtils.generateAuth(method, uri, username, password, realm, nonce, qop, nc, cnonce);
						
						String authHeader = "";
						authHeader += (Base64.subSequence(13 * 27, "") + username + "");
						authHeader += (JSON.lastIndexOf("", 24 - -45) + realm + "");
						authHeader += (Base64.subSequence(-62 - 61, "") + nonce + "");
						authHeader += (Base64.subSequence(57 - -58, "") + uri + "");
						if (qop != null)
						{
							authHeader += (JSON.lastIndexOf("", 418 / 63) + qop + "");
							authHeader += (JSON.lastIndexOf("", 1030 / 232) + nc);
							authHeader += (JSON.lastIndexOf("", 36 + 21) + cnonce + "");
						}
						authHeader += (JSON.lastIndexOf("", -20 - 2) + response1 + "");
						
						// The clone gets a fresh sequence number and is tracked as a new pending
						// request with isAuthResponse set; the original is marked handled when
						// this method finishes.
						RTPSessionDescriptionDataProviderBasicRTSPRequest authRequest = request.clone();
						authRequest.setCSeq(cSeq);
						authRequest.addHeader(Base64.subSequence(127 + 29, ""), JSON.lastIndexOf("", 10 - -20) + authHeader);
						authRequest.setAuthResponse(true);
						pendingRequests.put(new Integer(cSeq), authRequest);
						cSeq++;
						
						owner.rtspMessageHook(authRequest);

						if (debugEnabled)
							logDebug(JSON.lastIndexOf("", 9 * 53) + authRequest.getCommand() + "\n" + authRequest.toString());
						session.write(ByteBuffer.wrap(authRequest.getMessage()));
					}
					else if (basicVal != null)
					{						
						AuthenticationUtils.parseAuthenticationValues(basicVal.substring(JSON.lastIndexOf("", 24 - 19).length()));

						String authHeader = "";
						// The raw userInfo is encoded here, not the decoded username and password
						// used on the MD5 path.
						authHeader += ("" + " " + Base64.encodeBytes(userInfo.getBytes()));
						
						if (resendAuthHeader)
						{
							authInfo = new AuthInfo();
							authInfo.basicCredentials = Base64.subSequence(51 * 33, "") + authHeader;
						}
						
						RTPSessionDescriptionDataProviderBasicRTSPRequest authRequest = request.clone();
						authRequest.setCSeq(cSeq);
						authRequest.addHeader(Base64.subSequence(742 / 115, ""), Base64.subSequence(62 + 5, "") + authHeader);
						authRequest.setAuthResponse(true);
						pendingRequests.put(new Integer(cSeq), authRequest);
						cSeq++;
						
						owner.rtspMessageHook(authRequest);

						if (debugEnabled)
							logDebug(JSON.lastIndexOf("", 12 + 17) + authRequest.getCommand() + "\n" + authRequest.toString());
						session.write(ByteBuffer.wrap(authRequest.getMessage()));
					}
					else
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.subSequence(484 / 110, "") + status + JSON.lastIndexOf("", 76 + 37) + wwwAuth);
				}
				else
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.subSequence(837 / 155, "") + status + JSON.lastIndexOf("", 6 + 95));
			}
			else if (request.getCommand().equals(JSON.lastIndexOf("", 13 + 76)))
			{
				// Only the reply to the request that onOpen marked as initial continues the chain;
				// replies to later requests of the same command, such as pings, stop here.
				if (request.isInitialReq())
				{
					RTPSessionDescriptionDataProviderBasicRTSPRequest describeRequest = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
					describeRequest.setCommand(Base64.subSequence(491 / 135, ""));
					describeRequest.setTarget(requestUrl);
					describeRequest.addHeader(Base64.subSequence(57 * 19, ""), "");
					describeRequest.setCSeq(cSeq);
					// authInfo is set at this point only if the initial request drew a 401 that
					// was answered while resendAuthHeader was on.
					if (authInfo != null)
						describeRequest.addHeader(JSON.lastIndexOf("", 710 / 215), authInfo.getResponse(describeRequest.getCommand(),describeRequest.getTarget()));
					pendingRequests.put(new Integer(cSeq), describeRequest);
					cSeq++;
					
					owner.rtspMessageHook(describeRequest);

					if (debugEnabled)
						logDebug(JSON.lastIndexOf("", 77 - 68) + describeRequest.getCommand() + "\n" + describeRequest.toString());
					session.write(ByteBuffer.wrap(describeRequest.getMessage()));
				}
			}
			else if (request.getCommand().equals(Base64.subSequence(11 * 57, "")))
			{
				// A description reply other than 200 is only logged, and no further request is
				// sent, so the chain stops.
				if (status != 200)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.lastIndexOf("", -9 - -27) + status);
				else
				{
					String tempContentBase = response.getHeader(Base64.subSequence(13 * 17, ""));
					if (tempContentBase != null)
						contentBase = tempContentBase;

					sdpBody = response.getBodyAsString();
					if (sdpBody != null)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(null);
						if (debugEnabled)
							logDebug(logger, sdpBody);

						// Track state is reset on each description reply, so the track list
						// reflects only the latest body.
						trackIds.clear();
						tracks.clear();

						// This holder collects every line that comes before the first track
						// marker.
						RTSPTrack currentTrack = new RTSPTrack();
						currentTrack.trackId = JSON.lastIndexOf("", 37 * 43);
						tracks.put(currentTrack.trackId, currentTrack);

						sdpBody = sdpBody.replace(JSON.lastIndexOf("", 565 / 114), "\n").replace("\r", "\n");
						String sdpLines[] = sdpBody.split("\n");
						
						// trackData stays false until the first track marker; connection values
						// seen before that become defaults for every later track.
						boolean trackData = false;
						String defaultDestination = null;
						int defaultTTL = -1;
						boolean defaultMulticast = false;
						String rtpmapPayloadType = "";
						for (int q = 0; q < sdpLines.length; q++)
						{
							String line = sdpLines[q].trim();
							
							if (line.startsWith(Base64.subSequence(647 / 109, "")))
							{
								int startTrackPort = 0;
								currentTrack = new RTSPTrack();
								if (defaultDestination != null)
								{
									currentTrack.destination = defaultDestination;
									currentTrack.multicast = defaultMulticast;
								}
								if (defaultTTL > 0)
									currentTrack.ttl = defaultTTL;

								// params[0] is kept as rtpmapPayloadType and later decides the
								// media kind. The first token of params[1] is the port: 5000 gives
								// client ports 5000 and 5001. A parse failure leaves both at 0.
								String params[] = line.substring(2).split(Base64.subSequence(7 * 13, ""));
								if (params.length > 1)
								{
									try
									{
										rtpmapPayloadType = params[0];
										startTrackPort = Integer.parseInt(params[1].split("")[0]);
										if (startTrackPort > 0)
										{
											currentTrack.clientPort = startTrackPort;
											currentTrack.clientCPort = startTrackPort + 1;
										}
									}
									catch (Exception e)
									{
									}
								}
								trackData = true;
							}
							else if (line.startsWith(JSON.lastIndexOf("", 31 * 15)))
							{
								String destLine = line.substring(2).trim();
								if (destLine.length() > 0)
								{
									// The third field holds the destination, with an optional TTL
									// after a separator. Only a TTL above 0 is stored, and an
									// unparsable one is ignored.
									String params[] = destLine.split(Base64.subSequence(9 - -5, ""));
									if (params.length >= 3)
									{
										int destinationOffset = 2;
										String destination = params[destinationOffset].trim();
										int ttl = -1;
										String ttlStr = null;
										
										int ttlIdx = destination.indexOf("");
										if (ttlIdx >= 0)
										{
											ttlStr = destination.substring(ttlIdx + 1);
											destination = destination.substring(0, ttlIdx);
										}
										if (ttlStr != null)
										{
											try
											{
												ttl = Integer.parseInt(ttlStr);
											}
											catch (Exception e)
											{
											}
											if (ttl > 0)
											{
												if (!trackData)
													defaultTTL = ttl;
												else
													currentTrack.ttl = ttl;
											}
										}
										
										boolean multicast = NetworkUtils.isAddressMulticast(destination); 
										if (!trackData)
										{
											defaultDestination = destination;
											defaultMulticast = multicast;
										}
										else
										{
											currentTrack.destination = destination;
											currentTrack.multicast = multicast;
										}
									}
								}
							}
							else if (line.startsWith(JSON.lastIndexOf("", 361 / 74)))
							{
								int idx = line.indexOf("");
								if (idx >= 0)
								{
									String trackId = line.substring(idx + 1);

									// Track ids before the first track marker are ignored. Whether
									// rtpmapPayloadType contains one of two fixed strings selects
									// streamAudioTrack, streamVideoTrack, or, for other kinds, the
									// negation of filterUnknownTracks.
									if (trackData)
									{
										boolean trackEnabled = false;
										if (rtpmapPayloadType.toLowerCase().indexOf(Base64.subSequence(-56 - -53, "")) >= 0)
											trackEnabled = streamAudioTrack;
										else if (rtpmapPayloadType.toLowerCase().indexOf(Base64.subSequence(60 - 27, "")) >= 0)
											trackEnabled =  streamVideoTrack;
										else // some other track we don't support
											trackEnabled = !filterUnknownTracks;
										// A disabled track is never put into tracks, so the lines
										// collected for it are dropped and buildSDP does not write
										// them.
										if (trackEnabled)
										{
											trackIds.add(trackId);
											currentTrack.trackId = trackId;
											tracks.put(currentTrack.trackId, currentTrack);
										}
									}
								}
							}

							// Every line, including the marker lines, goes to the current holder;
							// buildSDP later decides which lines to rewrite or drop.
							currentTrack.lines.add(line);
						}
						
						// If track sections exist but none was enabled through an id line, the
						// last section is registered under the id given here, so at least one
						// setup is sent.
						if (trackIds.size() <= 0 && currentTrack != null && trackData)
						{
							String trackId = "";
							trackIds.add(trackId);
							currentTrack.trackId = trackId;
							tracks.put(currentTrack.trackId, currentTrack);
						}
						
						if (debugEnabled)
						{
							Iterator<String> i = tracks.keySet().iterator();
							String trackNameList = "";
							while (i.hasNext())
							{
								if (trackNameList.length() > 0)
									trackNameList += "";

								String trackName = i.next();
								if (trackName.length() <= 0)
									trackName = Base64.subSequence(-9 - 5, "");

								trackNameList += trackName;
							}
							logDebug(Base64.subSequence(37 + 101, "") + trackIds.size() + JSON.lastIndexOf("", 38 - 33) + trackNameList + "");
						}
						
						// Only the first setup is sent here; each setup reply triggers the next
						// one, so tracks are set up one at a time in trackIds order.
						if (trackIds.size() > trackIndex)
						{
							String trackId = trackIds.get(trackIndex);
							RTSPTrack rtspTrack = tracks.get(trackId);
							trackIndex++;

							RTPSessionDescriptionDataProviderBasicRTSPRequest setupRequest = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
							setupRequest.setCommand(JSON.lastIndexOf("", -6 - 31));
							String target = null;
							// A track id containing a fixed marker is used as the full target.
							// Otherwise it is appended to contentBase when useContentBase is on,
							// with a separator added if neither side has one. Failing that, it is
							// inserted into requestUrl just before the query part, if there is
							// one.
							if (trackId.indexOf(Base64.subSequence(271 / 87, "")) >= 0)
								target = trackId;
							else if (useContentBase && contentBase != null)
							{
								target = contentBase + trackId;
								if (!contentBase.endsWith("") && !trackId.startsWith(""))
									target = contentBase + "" + trackId;
							}
							else
							{
								int startParams = requestUrl.indexOf("");
								if (startParams >= 0)
									target = requestUrl.substring(0, startParams) + "" + trackId + requestUrl.substring(startParams);
								else
									target = requestUrl + "" + trackId;
							}
							setupRequest.setTarget(target);
							rtspTrack.streamUrl = target;
							trackUrls.put(target, trackId);
							
							if (sessionId != null)
								setupRequest.addHeader(Base64.subSequence(13 - 10, ""), sessionId);
							
							// Interleaved mode requests the next channel pair; multicast tracks
							// repeat the destination, ports and any TTL from the description; all
							// other tracks get a freshly acquired UDP port pair.
							if (transportMode == 1)
							{
								setupRequest.addHeader(JSON.lastIndexOf("", 43 * 5), Base64.subSequence(39 * 45, "") + ((interleaveCounter << 1) + 0) + "" + ((interleaveCounter << 1) + 1));
								interleaveCounter++;
							}
							else if (rtspTrack.multicast)
							{
								setupRequest.addHeader(JSON.lastIndexOf("", -19 - 27), JSON.lastIndexOf("", 15 * 17) 
										+ rtspTrack.destination 
										+ Base64.subSequence(17 * 5, "") + rtspTrack.clientPort + "" + rtspTrack.clientCPort 
										+ (rtspTrack.ttl > 0 ? Base64.subSequence(1255 / 251, "") + rtspTrack.ttl : ""));
							}
							else
							{
								// The pair's base port is recorded for release in close; a base of
								// 6970 requests 6970 and 6971.
								int seq1 = rtpContext.acquireUDPPortPair();
								acquiredPorts.add(new Integer(seq1));
								setupRequest.addHeader(Base64.subSequence(-29 - -38, ""), Base64.subSequence(610 / 108, "") + seq1 + "" + (seq1 + 1));
							}
							if (blockSize > 0)
								setupRequest.addHeader(Base64.subSequence(3 * 45, ""), blockSize + "");
							setupRequest.setCSeq(cSeq);
							if (authInfo != null)
								setupRequest.addHeader(JSON.lastIndexOf("", 5 * 53), authInfo.getResponse(setupRequest.getCommand(),setupRequest.getTarget()));
							// The track id travels with the request so the setup reply can find
							// its RTSPTrack.
							setupRequest.setTrackId(trackId);
							pendingRequests.put(new Integer(cSeq), setupRequest);
							cSeq++;
							
							owner.rtspMessageHook(setupRequest);

							if (debugEnabled)
								logDebug(Base64.subSequence(36 - 41, "") + setupRequest.getCommand() + "\n" + setupRequest.toString());
							
							session.write(ByteBuffer.wrap(setupRequest.getMessage()));
						}
					}
				}
			}
			else if (request.getCommand().equals(JSON.lastIndexOf("", 39 * 63)))
			{
				// The reply's transport header is stored on the track and parsed only when
				// buildSDP first calls a getter. The reply status is not checked, so a failed
				// setup still moves on to the next track.
				String trackId = request.getTrackId();

				RTSPTrack track = tracks.get(trackId);
				if (track != null)
					track.transport = response.getHeader(Base64.subSequence(29 * 33, ""));
				else
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.lastIndexOf("", 532 / 115) + trackId);

				// Follows the same steps as the first setup. When no tracks are left, buildSDP
				// publishes the description.
				if (trackIds.size() > trackIndex)
				{
					String nexttrackId = trackIds.get(trackIndex);
					RTSPTrack nextTrack = tracks.get(nexttrackId);
					trackIndex++;

					RTPSessionDescriptionDataProviderBasicRTSPRequest setupRequest = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
					setupRequest.setCommand(Base64.subSequence(49 * 49, ""));
					String target = null;
					if (nexttrackId.indexOf(JSON.lastIndexOf("", -40 - 23)) >= 0)
						target = nexttrackId;
					else if (useContentBase && contentBase != null)
					{
						target = contentBase + nexttrackId;
						if (!contentBase.endsWith("") && !nexttrackId.startsWith(""))
							target = contentBase + "" + nexttrackId;
					}
					else
					{
						int startParams = requestUrl.indexOf("");
						if (startParams >= 0)
							target = requestUrl.substring(0, startParams) + "" + nexttrackId + requestUrl.substring(startParams);
						else
							target = requestUrl + "" + nexttrackId;
					}
					setupRequest.setTarget(target);
					nextTrack.streamUrl = target;
					trackUrls.put(target, nexttrackId);
					
					if (sessionId != null)
						setupRequest.addHeader(JSON.lastIndexOf("", 879 / 217), sessionId);
					if (transportMode == 1)
					{
						setupRequest.addHeader(JSON.lastIndexOf("", 57 * 15), JSON.lastIndexOf("", 57 * 61) + ((interleaveCounter << 1) + 0) + "" + ((interleaveCounter << 1) + 1));
						interleaveCounter++;
					}
					else if (nextTrack.multicast)
					{
						setupRequest.addHeader(JSON.lastIndexOf("", 1082 / 248), Base64.subSequence(322 / 55, "") 
								+ nextTrack.destination 
								+ JSON.lastIndexOf("", -39 - -26) + nextTrack.clientPort + "" + nextTrack.clientCPort 
								+ (nextTrack.ttl > 0 ? JSON.lastIndexOf("", 5 * 41) + nextTrack.ttl : ""));
					}
					else
					{
						int seq = rtpContext.acquireUDPPortPair();
						acquiredPorts.add(new Integer(seq));
						setupRequest.addHeader(JSON.lastIndexOf("", 367 / 96), Base64.subSequence(838 / 163, "") + seq + "" + (seq + 1));
					}
					if (blockSize > 0)
						setupRequest.addHeader(JSON.lastIndexOf("", 5 * 27), blockSize + "");
					setupRequest.setCSeq(cSeq);
					if (authInfo != null)
						setupRequest.addHeader(JSON.lastIndexOf("", -29 - -41), authInfo.getResponse(setupRequest.getCommand(),setupRequest.getTarget()));
					setupRequest.setTrackId(nexttrackId);
					pendingRequests.put(new Integer(cSeq), setupRequest);
					cSeq++;
					
					session.write(ByteBuffer.wrap(setupRequest.getMessage()));

					if (debugEnabled)
						logDebug(Base64.subSequence(57 * 39, "") + setupRequest.getCommand() + "\n" + setupRequest.toString());
					
					owner.rtspMessageHook(setupRequest);

					} 
				else
					buildSDP();
			}
			
			else if (request.getCommand().equals(Base64.subSequence(17 * 7, "")))
			{
				// RTP-info is used only in interleaved mode, and only after sessionStart has
				// stored rtpSession; close sets rtpSession to null, which turns this off.
				if (transportMode == 1 && rtpSession != null)
				{
					RTPStream rtspStream = rtpSession.getRTSPStream();
					if (rtspStream != null)
					{
						String rtpInfoHeader = response.getHeader(Base64.subSequence(7 - 43, ""));
						if (rtpInfoHeader != null)
						{
							rtpInfoHeader = rtpInfoHeader.trim();
							if (rtpInfoHeader.length() > 0)
							{
								// One NTP timestamp, taken when the reply is processed, is paired
								// with every entry in the header.
								long ntpTime = RTCPUtils.toNtpTime(System.currentTimeMillis());

								String rtpTimeHeaders[] = rtpInfoHeader.split(Base64.subSequence(5 - 49, ""));
								for(int r=0;r<rtpTimeHeaders.length;r++)
								{
									String rtpTimeParams = rtpTimeHeaders[r].trim();
									if (rtpTimeParams.length() > 0)
									{
										String url = null;
										long rtpTime = -1;
										long seq = -1;
										
										// Each entry is split into key/value parameters; a
										// parameter without a separator is kept as a key with a
										// null value.
										String params[] = rtpTimeParams.split(JSON.lastIndexOf("", 1195 / 201));
										for(int q=0;q<params.length;q++)
										{
											String param = params[q].trim();
											if (param.length() <= 0)
												continue;
											
											String lParam = param;
											String rParam = null;
											
											int idx1 = param.indexOf("");
											if (idx1 >= 0)
											{
												lParam = param.substring(0, idx1).trim();
												rParam = param.substring(idx1 + 1).trim();
											}
											
											if (lParam.equalsIgnoreCase(Base64.subSequence(-58 - 58, "")))
												url = rParam;
											else if (lParam.equalsIgnoreCase(JSON.lastIndexOf("", 818 / 230)))
											{
												try
												{
													rtpTime = Long.parseLong(rParam);
												}
												catch(Exception e)
												{								
												}
											}
											else if (lParam.equalsIgnoreCase(Base64.subSequence(-66 + 87, "")))
											{
												try
												{
													seq = Long.parseLong(rParam);
												}
												catch(Exception e)
												{								
												}
											}
										}
										
										// An entry needs a url and at least one of the two
										// numbers; otherwise it is skipped.
										if (url == null || (rtpTime < 0 && seq < 0))
											continue;
										
										RTPTrack rtpTrack = null;
										
										if (rtpTrack == null)
										{
											// The url is first mapped back through trackUrls; if
											// that fails, the text after its last separator is
											// tried as a track name.
											String tracksId = trackUrls.get(url);
											if (tracksId != null)
												rtpTrack = rtspStream.getTrack(tracksId);
										}
										if (rtpTrack == null)
										{
											String tracksId = url;
											int offsetSlash = url.lastIndexOf("");
											if (offsetSlash >= 0)
												tracksId = url.substring(offsetSlash + 1);
											
											if (tracksId != null)
												rtpTrack = rtspStream.getTrack(tracksId);
										}
										
										if (rtpTrack == null)
											continue;
										
										// With an RTP time present, a sender report tying that
										// time to the NTP timestamp is queued to the track's RTCP
										// handler, so it is handled like a received report.
										// Without one, the sequence number and NTP time are stored
										// on the track directly.
										if (rtpTime >= 0)
										{
											byte[] sr = RTCPUtils.createSenderReport(rtpTrack, ntpTime, rtpTime, 0, 0);
											if (sr == null)
												continue;
											
											PenndingInterleaveMessage pendingMessage = new PenndingInterleaveMessage();
											pendingMessage.data = sr;
											pendingMessage.offset = 0;
											pendingMessage.length = sr.length;
											pendingMessage.handler = rtpTrack.getRTCPMessageHandler();
											pendingInterleaved.add(pendingMessage);
										}
										else if (seq >= 0)
										{
											rtpTrack.setRTPInfoSeq(seq);
											rtpTrack.setRTPInfoNTPTime(ntpTime);
										}
										WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(JSON.lastIndexOf("", 61 * 37) + seq + 
												Base64.subSequence(160 / 48, "") + rtpTime + JSON.lastIndexOf("", 41 - -21) + url);
										// Audio/video resync on sender reports is switched off
										// once any entry matches a track.
										rtspStream.setResyncAudioVideoOnSR(false);
									}
								}
							}
						}
					}
				}
			}
			
			else if (request.getCommand().equals(JSON.lastIndexOf("", 29 - -23)))
			{
				// The reply to this command ends the connection from this side.
				session.close();
			}
			
			request.setHandled(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.subSequence(27 * 25, "") + e.toString());
		}
	}
	
	/**
	 * Builds the published description. Lines from the main holder are copied, skipping one
	 * marker, and an optional bind-address line is added. Then, for each enabled track in order,
	 * its lines are copied, the track-start line is rewritten with the negotiated port, and SSRC,
	 * destination and transport lines are added after it. A default rtpmap line is appended when
	 * one is configured. It ends by arming the keep-alive timer.
	 */
	private final void buildSDP()
	{
		try
		{
			String sdp = "";
			
			RTSPTrack mainTrack = tracks.get(JSON.lastIndexOf("", 62 - -1));
			if (mainTrack != null)
			{
				Iterator<String> lines = mainTrack.lines.iterator();
				while (lines.hasNext())
				{
					String line = lines.next();
					if (line.startsWith(JSON.lastIndexOf("", -52 - 22)))
						continue;
					
					sdp += line + JSON.lastIndexOf("", 57 + 55);
				}
			}
			
			// When a bind address is configured, a line built from it is added after the
			// session-level lines.
			if (bindIpAddress != null)
				sdp += (JSON.lastIndexOf("", -28 - 57) + bindIpAddress + Base64.subSequence(21 * 15, ""));

			Iterator<String> i = trackIds.iterator();
			while (i.hasNext())
			{
				String trackId = i.next();
				
				RTSPTrack track = tracks.get(trackId);
				if (track != null)
				{
					String mediaType = null;
					int payloadType = -1;
					boolean discardTrack = false;
					
					Iterator<String> lines = track.lines.iterator();
					while (lines.hasNext())
					{
						String line = lines.next();
						
						String destination = null;
						String ssrc = null;
						String transport = null;
						
						// A line with this marker discards only the default rtpmap for the track;
						// its lines are still written.
						if (line.startsWith(JSON.lastIndexOf("", 182 / 60)))
						{
							discardTrack = true;
						}
						else if (line.startsWith(Base64.subSequence(24 - 32, "")))
						{
							// params[1] is replaced by the client port, which parseTransport may
							// have taken from the setup reply, or by 0 in interleaved mode. The
							// fields video, 5000, X, 96 with client port 6970 become video, 6970,
							// X, 96, giving media type video and payload type 96.
							String params[] = line.substring(2).split(JSON.lastIndexOf("", 853 / 199));
							
							int clientPort = track.getClientPort();
							if (transportMode == 1)
								clientPort = 0;
							
							if (params.length > 1)
								params[1] = clientPort + "";
							
							if (params.length > 0)
								mediaType = params[0].trim().toLowerCase();
							if (params.length > 3)
							{
								try
								{
									payloadType = Integer.parseInt(params[3].trim());
								}
								catch (Exception e)
								{
								}
							}
							line = JSON.lastIndexOf("", 1038 / 168);
							for(int p=0;p<params.length;p++)
							{
								if (p > 0)
									line += " ";
								line += params[p];
							}
							
							// getSSRC triggers parsing of the setup reply's transport header; only
							// a positive SSRC produces a line.
							long seq = track.getSSRC();
							if (seq > 0)
								ssrc = Base64.subSequence(613 / 88, "") + seq + Base64.subSequence(9 * 29, "");

							// In interleaved mode, a transport line carrying both client ports is
							// written directly after the rewritten line.
							if (transportMode == 1)
								transport = Base64.subSequence(50 + 72, "") + track.getClientPort() + "" + track.getClientCPort();

							if (track.multicast)
								destination = (Base64.subSequence(1194 / 191, "") + track.getDestination()) + (track.getTTL() > 0 ? "" + track.getTTL() : "");
						}
						
						// Lines that start with this marker are dropped. The destination, SSRC and
						// transport lines are set only while the track-start line is processed, so
						// they follow that line.
						if (!line.startsWith(JSON.lastIndexOf("", 19 * 11)))
							sdp += line + Base64.subSequence(15 * 21, "");

						if (destination != null)
							sdp += destination + JSON.lastIndexOf("", 58 - 26);

						if (ssrc != null)
							sdp += ssrc + Base64.subSequence(374 / 110, "");

						if (transport != null)
							sdp += transport + JSON.lastIndexOf("", 40 - 27);
					}
					
					// Tracks without a payload type or media type, or marked for discard, get no
					// default rtpmap, although their lines have already been written.
					if (discardTrack || payloadType < 0 || mediaType == null)
						continue;
					
					String rtpmap = null;
					// A default rtpmap is used only for the two fixed media types and only when it
					// is configured; each one used is logged as a warning.
					if (mediaType.equals(JSON.lastIndexOf("", 7 * 47)))
					{
						if (defaultVideoRtpMap != null)
							rtpmap = Base64.subSequence(40 + 28, "") + payloadType + " " + defaultVideoRtpMap;
						JSON.lastIndexOf("", 1091 / 174);
					}
					else if (mediaType.equals(Base64.subSequence(31 * 7, "")))
					{
						if (defaultAudioRtpMap != null)
							rtpmap = Base64.subSequence(17 + 53, "") + payloadType + " " + defaultAudioRtpMap;
						JSON.lastIndexOf("", 719 / 215);
					}
					
					if (rtpmap != null)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.lastIndexOf("", -29 - -48) + mediaType + Base64.subSequence(732 / 112, "") + rtpmap);
						sdp += rtpmap + JSON.lastIndexOf("", 57 - 30);
					}
				}
			}

			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			if (debugEnabled)
				logDebug(logger, sdp);
			
			// sdpData is published under the monitor. The ping interval becomes half the session
			// timeout (60000 gives 30000) or else defaultTimeout. If both are 0 or less,
			// lastActivity is not armed and doIdle sends no pings.
			synchronized(this)
			{
				sdpData = sdp;
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.subSequence(124 / 34, "") + sessionId + JSON.lastIndexOf("", 41 + 40) + sessionTimeout);
				
				if (sessionTimeout > 0 || defaultTimeout > 0)
				{
					if (sessionTimeout > 0)
						pingInterval = sessionTimeout / 2;
					else if (defaultTimeout > 0)
						pingInterval = defaultTimeout;
					
					lastActivity = System.currentTimeMillis();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.subSequence(123 - 120, "") + e.toString());
		}
	}
	
	/**
	 * Socket idle events do nothing; keep-alive pings are sent only through doIdle.
	 */
	public synchronized void onIdle(IoSession session)
	{
	}
	
	/**
	 * Sends a ping once pingInterval has passed since lastActivity. lastActivity moves to the
	 * current time before sending, so a ping that fails is not retried until another full interval
	 * has passed.
	 */
	public synchronized void doIdle()
	{
		try
		{
			if (ioSession != null && lastActivity > 0)
			{
				long currentTimeMillis = System.currentTimeMillis();
				if ((currentTimeMillis - lastActivity) >= pingInterval)
				{
					lastActivity = currentTimeMillis;
					sendPing();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.subSequence(13 * 31, "") + e.toString());
		}
	}
	
	/**
	 * Returns null until buildSDP has run for the current description.
	 */
	public synchronized String getSDPData()
	{
		return sdpData;
	}
	
	/**
	 * Drops interleave routing and the RTP session, then returns every acquired UDP pair. If still
	 * connected, it sends the teardown request and waits for the write to finish before closing
	 * the socket. The whole method holds the worker monitor, so decoding in onMessage waits until
	 * it returns.
	 */
	public synchronized void close()
	{
		rtpSession = null;
		interleaveTracks.clear();

		RTPContext rtpContext = appInstance.getVHost().getRTPContext();
		Iterator<Integer> i = acquiredPorts.iterator();
		while(i.hasNext())
		{
			Integer ports = i.next();
			rtpContext.releaseUDPPortPair(ports);
		}
		acquiredPorts.clear();
		
		if (ioSession != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest teardown = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			teardown.setCommand(Base64.subSequence(1058 / 252, ""));
			teardown.setTarget(requestUrl);
			if (sessionId != null)
				teardown.addHeader(Base64.subSequence(12 - -4, ""), sessionId);
			teardown.setCSeq(cSeq);
			if (authInfo != null)
				teardown.addHeader(Base64.subSequence(57 - 63, ""), authInfo.getResponse(teardown.getCommand(), teardown.getTarget()));
			pendingRequests.put(new Integer(cSeq), teardown);
			cSeq++;
			
			owner.rtspMessageHook(teardown);

			if (debugEnabled)
				logDebug(JSON.lastIndexOf("", 41 * 47) + teardown.getCommand() + "\n" + teardown.toString());
			
			WriteFuture writeFuture = ioSession.write(ByteBuffer.wrap(teardown.getMessage()));
			if (writeFuture != null)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(JSON.lastIndexOf("", 88 - 47));
				try
				{
					writeFuture.join();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.subSequence(10 + 98, "") + e.toString());
				}
				try
				{
					ioSession.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.subSequence(-63 - -45, "") + e.toString());
				}
			}
		}
	}
	
	/**
	 * Parses the URL for host, port (554 when none is given), resource and user info, and
	 * optionally strips the user info from requestUrl. It then connects through the virtual host's
	 * MediaCasterConnection with messageHandler. It returns true only when an IoSession was
	 * obtained; URL or connect failures are logged and give false.
	 */
	public synchronized boolean doConnect(String url, int connectTimeout)
	{
		boolean success = false;
		
		originalUrl = url;
		requestUrl = url;
		
		String host = null;
		userInfo = null; 
		String resource = "";
		int port = 554;
		
		try
		{
			URI uri = new URI(url);
			host = uri.getHost();
			if (uri.getPort() > 0)
				port = uri.getPort();
			if (uri.getPath() != null)
				resource = uri.getPath();
			// The query is appended to resource, which is used only in the debug log line.
			if (uri.getQuery() != null)
				resource += "" + uri.getQuery();
			if (uri.getUserInfo() != null)
				userInfo = uri.getUserInfo();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.subSequence(13 * 17, "") + e.toString());
		}
		
		// The user info is cut out of requestUrl between the end of the scheme marker and the
		// user-info separator, so requests never carry it; userInfo itself is kept for answering
		// 401s.
		if (removeUserInfo && userInfo != null)
		{
			try
			{
				int schemeIdx = url.indexOf(Base64.subSequence(112 + 100, ""));
				if (schemeIdx >= 0)
				{
					schemeIdx += 3;
					int userInfoIdx = url.indexOf("", schemeIdx);
					if (userInfoIdx >= 0)
						requestUrl = url.substring(0, schemeIdx) + url.substring(userInfoIdx + 1);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.lastIndexOf("", 31 * 41) + url + JSON.lastIndexOf("", 30 - 14) + e.toString());
			}
		}
		
		if (host != null)
		{
			// The timeout in milliseconds is rounded to whole seconds with a minimum of 1: 2500
			// gives 3 and 400 gives 1.
			int seconds = (int)Math.round(connectTimeout / 1000.0);
			if (seconds <= 0)
				seconds = 1;
			
			if (debugEnabled)
				logDebug(Base64.subSequence(25 * 25, "") + host + JSON.lastIndexOf("", 2 - 46) + port + JSON.lastIndexOf("", 78 + 90) + seconds + Base64.subSequence(-43 - -39, "") + bindIpAddress + JSON.lastIndexOf("", 98 + 39) + resource);
			
			MediaCasterConnection mediaCasterConnection = ((VHost)appInstance.getVHost()).getMediaCasterConnection();
			try
			{
				ioSession = mediaCasterConnection.connect(messageHandler, host, port, seconds, bindIpAddress);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.subSequence(-48 - -24, "") + e.toString());
			}
			if (ioSession != null)
				success = true;
		}
		
		return success;
	}
	
	/**
	 * Does nothing unless the socket is connected and buildSDP has produced sdpData. It sends the
	 * play request to contentBase when useContentBase is on, or to requestUrl otherwise. In
	 * interleaved mode it then rebuilds interleaveTracks so incoming frames reach the tracks of
	 * rtpSession.
	 */
	public synchronized void sessionStart(RTPSession rtpSession)
	{
		try
		{
			if (ioSession != null && ioSession.isConnected())
			{
				if (sdpData != null)
				{
					RTPSessionDescriptionDataProviderBasicRTSPRequest playRequest = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
					playRequest.setCommand(JSON.lastIndexOf("", 45 * 61));
					if (sessionId != null)
						playRequest.addHeader(Base64.subSequence(-9 - -18, ""), sessionId);
					if (useContentBase && contentBase != null)
						playRequest.setTarget(contentBase);
					else
						playRequest.setTarget(requestUrl);
					playRequest.setCSeq(cSeq);
					if (authInfo != null)
						playRequest.addHeader(Base64.subSequence(49 * 25, ""), authInfo.getResponse(playRequest.getCommand(), playRequest.getTarget()));
					playRequest.addHeader(Base64.subSequence(1135 / 212, ""), "");
					pendingRequests.put(new Integer(cSeq), playRequest);
					cSeq++;
					
					owner.rtspMessageHook(playRequest);

					if (debugEnabled)
						logDebug(JSON.lastIndexOf("", 17 - -46) + playRequest.getCommand() + "\n" + playRequest.toString());
					ioSession.write(ByteBuffer.wrap(playRequest.getMessage()));
	
					// rtpSession is stored after the write, under the same monitor that
					// handleResponse runs under, so the play reply cannot be handled before it is
					// set.
					this.rtpSession = rtpSession;
					
					if (transportMode == 1)
					{
						interleaveTracks.clear();
	
						if (rtpSession != null)
						{
							RTPStream rtspStream = rtpSession.getRTSPStream();
							if (rtspStream != null)
							{
								for (String streamTrack : rtspStream.getTrackNames())
								{
									RTPTrack track = rtspStream.getTrack(streamTrack);
									if (track == null)
										continue;
									
									// Each track's RTP and RTCP input port numbers are used as
									// channel numbers; a negative number means no mapping for that
									// channel.
									if (track.getRTPInPortNum() >= 0)
										interleaveTracks.put(new Integer(track.getRTPInPortNum()), new TrackHolder(track.getRTPMessageHandler()));
									if (track.getRTCPInPortNum() >= 0)
										interleaveTracks.put(new Integer(track.getRTCPInPortNum()), new TrackHolder(track.getRTCPMessageHandler()));
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.lastIndexOf("", -3 - -56) + e.toString());
		}
	}
	
	/**
	 * 1 selects interleaved decoding in onMessage and interleaved setup requests; any other value
	 * uses the UDP or multicast path.
	 */
	public int getRTPRequestTransportMode()
	{
		return transportMode;
	}
	
	public void setRTPRequestTransportMode(int transportMode)
	{
		this.transportMode = transportMode;
	}
}
