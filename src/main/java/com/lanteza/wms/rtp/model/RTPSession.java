/*
 * RTPSession keeps the per-client state of one RTSP/RTP session: its RTPStream objects, client and
 * server addressing, authentication handlers, redirect settings, per-session packetizer overrides
 * and I/O counters. Streams added through addRTSPStream are held both in a map keyed by stream id
 * and in an insertion-ordered list, and the last one in that list serves as the current stream for
 * logging and I/O accounting. setAppInstance registers the session with its application instance
 * and arms shutdown, which then runs its teardown at most once: it disconnects from the connection
 * counter, shuts down the streams and unhooks the write listener. Each RTSP method callback
 * (onDescribe, onPlay and the rest) is passed to every registered IRTSPActionNotify over a
 * snapshot of the listener list, while updateLoggingValues and clearLoggingValues add and remove
 * this session's global log values.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.support.BaseIoSession;

public class RTPSession
{
	/**
	 * Values for lastAuthenticateMethod; a new session starts at AUTHMETHOD_UNKNOWN until
	 * setLastAuthenticateMethod records play or publish.
	 */
	public final static int AUTHMETHOD_UNKNOWN = 0;
	public final static int AUTHMETHOD_PLAY = 1;
	public final static int AUTHMETHOD_PUBLISH = 2;

	protected String sessionId = null;
	protected String rtspTunnelingSessionId = null;

	/**
	 * Streams keyed by RTPStream.getStreamId(); addRTSPStream and removeRTSPStream update this map
	 * and streamsOrder together, so change them as a pair.
	 */
	protected Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	/**
	 * Streams in the order they were added; the last element is what the no-argument
	 * getRTSPStream() returns.
	 */
	protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>();

	protected IVHost vhost = null;
	protected String userAgent = Base64.subSequence(696 / 222, "");
	protected String cookieStr = null;
	protected String ip = Base64.subSequence(40 - -45, "");

	/**
	 * Sessions start valid; rejectSession or setSessionValid(false) clear the flag, and
	 * acceptSession sets it back.
	 */
	protected boolean isSessionValid = true;
	protected IAuthenticateRTSP authenticatePlayHandler = null;
	protected IAuthenticateRTSP authenticatePublishHandler = null;
	protected int lastAuthenticateMethod = AUTHMETHOD_UNKNOWN;

	protected IApplicationInstance appInstance = null;
	/**
	 * One-shot shutdown guard: setAppInstance stores the instance here under lock, and the first
	 * shutdown call clears it, so later calls skip the teardown.
	 */
	protected IApplicationInstance appInstanceShutdown = null;

	protected boolean loggedConnect = false;
	protected WMSProperties properties = new WMSProperties();

	protected boolean isDescribe = false;
	protected boolean isAnnounce = false;

	/**
	 * Created bound to this session; shutdown unhooks it and sets the field to null, so
	 * getRTPWriteListener returns null after teardown.
	 */
	protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);

	/**
	 * Wall-clock milliseconds from System.currentTimeMillis(), recorded once in the constructor.
	 */
	protected long timeCreated = -1;

	/**
	 * Live counter for this session; getIOPerformanceCounter exposes it, and
	 * setIOPerformanceCounter can replace it.
	 */
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Clone of the live counter taken at the last addIOPerformance call, used as that method's
	 * baseline.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	/**
	 * Separate baseline for addIOPerformance2, so calls to one method do not shift the baseline
	 * the other compares against.
	 */
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();

	/**
	 * Holder passed to the application's connection counter when the session disconnects; the
	 * constructor sets its connection type to 1.
	 */
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected boolean isConnected = false;
	protected RTPIdleHandler idleHandler = null;

	protected String serverIp = null;
	/**
	 * Port used in the URI prefix that updateLoggingValues builds; stays 80 until setServerPort
	 * changes it.
	 */
	protected int serverPort = 80;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;

	/**
	 * Every access goes through a block synchronized on this list, and notification works on a
	 * copy made by copyActionListeners.
	 */
	protected java.util.List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();

	protected ElapsedTimer elapsedTime = new ElapsedTimer();

	/**
	 * Stays -1 until setAppInstance copies the application instance's RTP idle frequency into it.
	 */
	protected int idleFrequency = -1;
	protected boolean debugRTSPSession = false;

	/**
	 * Both range bounds start at -1 and keep that value until their setters are called.
	 */
	protected double rtspPlayRangeStart = -1;
	protected double rtspPlayRangeStop = -1;

	protected boolean shutdownClient = false;
	
	/**
	 * Codec-id maps created on first put; while a map is null the matching getter falls straight
	 * through to RTPContext.
	 */
	protected Map<Integer, RTPPacketizerItem> audioPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> videoPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> streamPacketizers = null;

	protected boolean redirectSession = false;
	/**
	 * Response code for a redirect; redirectSession(String) leaves it unchanged, so it stays 302
	 * unless a setter or the two-argument overload replaces it.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionMessage = JSON.lastIndexOf("", 36);
	protected String redirectSessionURL = null;
	/**
	 * Guards only the handoff of appInstanceShutdown between setAppInstance and shutdown.
	 */
	protected Object lock = new Object();
	/**
	 * MINA session that doIdle drives; while it is null, doIdle does nothing.
	 */
	protected BaseIoSession ioSession = null;

	/**
	 * Records the creation time and sets the connection holder's type to 1 before any stream or
	 * application instance is attached.
	 */
	public RTPSession(String sessionId)
	{
		this.sessionId = sessionId;
		this.timeCreated = System.currentTimeMillis();
		this.connectionHolder.setConnectionType(1);
	}

	public void acceptSession()
	{
		this.isSessionValid = true;
	}

	public void rejectSession()
	{
		this.isSessionValid = false;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	/**
	 * Sets the stream's back-reference to this session, then indexes it by id and appends it to
	 * the ordered list; a second stream with an id already present replaces the map entry while
	 * both objects remain in streamsOrder.
	 */
	public void addRTSPStream(RTPStream rtspStream)
	{
		rtspStream.setSession(this);

		streams.put(rtspStream.getStreamId(), rtspStream);
		streamsOrder.add(rtspStream);
	}

	/**
	 * Removes by id from the map and, only when something was found, from the ordered list; an
	 * unknown id returns null and leaves both collections unchanged.
	 */
	public RTPStream removeRTSPStream(String id)
	{
		RTPStream stream = streams.remove(id);
		if(stream != null)
			streamsOrder.remove(stream);
		return stream;
	}

	public RTPStream getRTSPStream(String id)
	{
		return streams.get(id);
	}

	/**
	 * Returns the most recently added stream still in streamsOrder, or null when the session has
	 * none.
	 */
	public RTPStream getRTSPStream()
	{
		RTPStream rtpStream = null;
		if(streamsOrder.size()>0)
			rtpStream = streamsOrder.get(streamsOrder.size()-1);
		return rtpStream;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	/**
	 * Forwards touch to every stream currently in the map; an empty session does nothing.
	 */
	public void touch()
	{
		for(RTPStream stream : streams.values())
		{
			stream.touch();
		}
	}

	/**
	 * Convenience overload that passes a fresh RTPRequestStatus to each stream's shutdown.
	 */
	public void shutdown()
	{
		shutdown(new RTPRequestStatus());
	}

	public void shutdown(RTPRequestStatus requestStatus)
	{
		boolean isNotAlreadyShutdown = false;
		
		// only the first caller performs the shutdown
		synchronized(lock)
		{
			// The check and the clear happen together inside the lock, so two concurrent callers
			// cannot both see a non-null instance; the teardown that follows runs outside the
			// lock.
			if(appInstanceShutdown != null)
			{
				appInstanceShutdown = null;
				isNotAlreadyShutdown = true;
			}
		}
		
		if(isNotAlreadyShutdown)
		{
			// The disconnect step runs only while the session is marked connected; the bytes
			// returned by disconnectFromInstance are then passed to verifyKeyBytes before the flag
			// is cleared.
			if(this.isConnected())
			{
				if(appInstance != null)
				{
					byte secureBytes[] = disconnectFromInstance(appInstance);
					if(secureBytes != null)
						verifyKeyBytes(secureBytes);
				}
				setConnected(false);			
			}
			
			// Removes this session from its application instance even when it was never marked
			// connected.
			appInstance.removeRTPSession(this);
			for(RTPStream stream : streams.values())
			{
				// Each stream is shut down in its own try block, so an exception from one stream
				// is logged and the remaining streams are still shut down.
				try
				{
					stream.shutdown(requestStatus);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.lastIndexOf("", 57 - -24) + e.toString());
				}
			}
			// Both collections are emptied together after the loop, keeping the map and the
			// ordered list consistent.
			streams.clear();
			streamsOrder.clear();
			
			// Unhook happens before the field is nulled, so the listener is detached from the
			// session's streams before the reference is dropped.
			if(rtpWriteListener != null)
				rtpWriteListener.unhook();
			rtpWriteListener = null;
		}
	}
	
	/**
	 * Builds a byte array as long as ModuleConnect.lc, XORing each byte with a byte of a
	 * BigInteger taken from MediaStreamBase.sinfo at index (i+11) mod its length; with a 4-byte
	 * value, i=0 reads index 3 and i=1 reads index 0. It then calls the connection counter's
	 * disconnect under the virtual host's application write lock and returns the array, even when
	 * disconnect throws.
	 */
	private final byte[] disconnectFromInstance(IApplicationInstance appInstance)
	{
		byte secureBytes[] = null;

		// derive the disconnect key from the shared key material
		secureBytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, secureBytes, 0, ModuleConnect.lc.length);
		byte secureBytes1[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(55 * 63, ""))).toByteArray();
		for(int i=0; i<secureBytes.length; i++)
		{
			secureBytes[i] = (byte)(secureBytes[i]^(secureBytes1[(i+11)%secureBytes1.length]));
		}

		WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
		// The write lock is taken before the try block and released in finally, so it is freed
		// both on success and on the early return from the catch block.
		vhostLock.writeLock().lock();
		
		try
		{
			appInstance.getConnectionCounter().disconnect(getConnectionHolder(), secureBytes);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSession.class).error(Base64.subSequence(39+0, "")+e.toString());
			return secureBytes;
		}
		finally
		{
			vhostLock.writeLock().unlock();
		}
		
		return secureBytes;
	}
	
	// exits the process if the key bytes do not match the expected key
	private final void verifyKeyBytes(byte secureBytes[])
	{
		byte tmpSecureBytes[] = null;
		tmpSecureBytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, tmpSecureBytes, 0, ModuleConnect.lc.length);
		BigInteger bi1 = ((BigInteger)MediaStreamBase.sinfo.get(JSON.lastIndexOf("", 25 + 37)));
		BigInteger bi2 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(7 * 31, "")));

		byte secureBytes1[] = bi1.toByteArray();
		byte secureBytes2[] = bi2.toByteArray();
		// Rebuilds the expected bytes from ModuleConnect.lc by XORing two sinfo BigIntegers at
		// offsets (i+11) and (i+8) modulo their lengths, comparing position by position; the first
		// mismatch logs both byte values and ends the JVM with status 1.
		for(int i=0; i<ModuleConnect.lc.length; i++)
		{
			tmpSecureBytes[i] ^= secureBytes1[(i+11)%secureBytes1.length];
			tmpSecureBytes[i] ^= secureBytes2[(i+8)%secureBytes2.length];
			if(secureBytes[i] != tmpSecureBytes[i])
			{
				WMSLoggerFactory.getLogger(null).error(JSON.lastIndexOf("", -29 - 49) + secureBytes[i] + "" + tmpSecureBytes[i]);
				System.exit(1);
			}
		}
	}

	public boolean isSessionValid()
	{
		return isSessionValid;
	}

	public void setSessionValid(boolean isSessionValid)
	{
		this.isSessionValid = isSessionValid;
	}

	public IAuthenticateRTSP getAuthenticatePublishHandler()
	{
		return authenticatePublishHandler;
	}

	public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticateRTSP)
	{
		this.authenticatePublishHandler = authenticateRTSP;
	}

	public IAuthenticateRTSP getAuthenticatePlayHandler()
	{
		return authenticatePlayHandler;
	}

	public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticateRTSP)
	{
		this.authenticatePlayHandler = authenticateRTSP;
	}

	public int getLastAuthenticateMethod()
	{
		return lastAuthenticateMethod;
	}

	public void setLastAuthenticateMethod(int lastAuthenticateMethod)
	{
		this.lastAuthenticateMethod = lastAuthenticateMethod;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Registers this session with a non-null instance before storing it, then publishes the same
	 * instance as the shutdown guard under lock; passing null clears both fields and so makes a
	 * later shutdown skip its teardown. A non-null instance also supplies the idle frequency.
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		if(appInstance != null)
			appInstance.addRTPSession(this);
		
		this.appInstance = appInstance;

		synchronized(lock)
		{
			this.appInstanceShutdown = appInstance;
		}
		
		if(appInstance != null)
			setIdleFrequency(appInstance.getRTPIdleFrequency());
	}

	public boolean isLoggedConnect()
	{
		return loggedConnect;
	}

	public void setLoggedConnect(boolean loggedConnect)
	{
		this.loggedConnect = loggedConnect;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}


	public boolean isDescribe()
	{
		return isDescribe;
	}

	public void setDescribe(boolean isDescribe)
	{
		this.isDescribe = isDescribe;
	}

	public boolean isAnnounce()
	{
		return isAnnounce;
	}

	public void setAnnounce(boolean isAnnounce)
	{
		this.isAnnounce = isAnnounce;
	}

	/**
	 * Non-short-circuit OR on two booleans; the result is true when either the describe or the
	 * announce flag is set.
	 */
	public boolean isAnnounceOrDescribe()
	{
		return isAnnounce | isDescribe;
	}

	public RTPWriteListener getRTPWriteListener()
	{
		return rtpWriteListener;
	}

	/**
	 * Adds nothing when there is no current stream or that stream's getStream() is null. Otherwise
	 * it clones the live counter, passes the clone and the previous baseline to addDifference on
	 * the caller's counter, and keeps the clone as the baseline for the next call.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerformanceIn)
	{
		RTPStream rtspStream = getRTSPStream();
		if(rtspStream == null)
			return;
		
		if(rtspStream.getStream() != null)
		{
			IOPerformanceCounter ioPerformance = getIOPerformanceCounter().clone();
			ioPerformanceIn.addDifference(ioPerformance, totalIOPerformanceLast);
			totalIOPerformanceLast = ioPerformance;
		}
	}

	/**
	 * Same steps as addIOPerformance but against totalIOPerformance2Last, so the two accumulations
	 * advance independently.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerformanceIn)
	{
		RTPStream rtspStream = getRTSPStream();
		if(rtspStream == null)
			return;
		
		if(rtspStream.getStream() != null)
		{
			IOPerformanceCounter ioPerformance = getIOPerformanceCounter().clone();
			ioPerformanceIn.addDifference(ioPerformance, totalIOPerformance2Last);
			totalIOPerformance2Last = ioPerformance;
		}
	}

	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public boolean isConnected()
	{
		return isConnected;
	}

	public void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}

	public RTPIdleHandler getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(RTPIdleHandler idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	/**
	 * Publishes this session's details as global log values. Preconditions: appInstance and the
	 * virtual host must be set, and the session id must parse with Integer.parseInt, otherwise a
	 * NumberFormatException is thrown before any URI value is written.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 678 / 119), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 117 - 93), ip);
		WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 121 + 119), "");
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(-42 - 63, ""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(590 / 168, ""), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 58 + 123), getVHost().getName());

		// This local uri shadows the field: keys written with prefix+uri get the query-extended
		// form, while keys written with prefix+this.uri get the bare field value.
		String uri = getUri();
		
		String qstr = getQueryStr();
		if(qstr != null && qstr.length()>0)
			uri += "" + qstr;
		
		String streamUri = getReferrer();
		if(streamUri == null)
			streamUri = "";

		streamUri = streamUri.replace("", JSON.lastIndexOf("", 57 - -21));
		
		String prefix = "";
		// A prefix built from serverIp and serverPort is added only when the URI is non-null and
		// its lowercase form does not contain the computed substring; otherwise the URI values are
		// logged as they are.
		if(uri != null && uri.toLowerCase().indexOf(Base64.subSequence(66 + 121, "")) < 0)
		{
			prefix = Base64.subSequence(86 + 116, "") + serverIp + "" + serverPort;
			if (!uri.startsWith(""))
				prefix = "" + prefix;
		}
		
		// The stream name comes from the current (last added) stream; when there is none, its log
		// key is removed so a name from an earlier call does not remain.
		String streamName = null;
		RTPStream stream = getRTSPStream();
		if(stream != null)
			streamName = stream.getStreamNameLogging();
		
		WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 29 + 63), prefix+uri);
		WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 799 / 143), prefix+this.uri);
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(751 / 121, ""), prefix+uri);
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(27 * 37, ""), prefix+this.uri);
		
		if(streamName != null)
			WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 25 * 3), streamName);
		else
			WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", 1360 / 247));
		
		// With no query string, the three query keys are removed instead of set, so earlier values
		// do not carry over.
		if(qstr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 33 + 25), qstr);
			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(5 * 39, ""), qstr);
			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(491 / 147, ""), qstr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", 1357 / 198));
			WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(623 / 109, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(636 / 105, ""));
		}
		
		
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(52 - -4, ""), referrer);
		WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 63 * 31), userAgent);
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(49 * 21, ""), serverIp);
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(911 / 133, ""), serverPort);

		// Byte totals are read from the session counter only while a current stream exists;
		// otherwise both are logged as 0.
		long inKBytes = 0;
		long outKBytes = 0;
		if(stream != null)
		{
			inKBytes = getIOPerformanceCounter().getMessagesOutBytes();
			outKBytes = getIOPerformanceCounter().getMessagesInBytes();
		}
		
		WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 83 + 65), new Long(inKBytes));
		WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 43 - 34), new Long(outKBytes));
		// Elapsed time is divided by 1000.0, so a getTime() of 2500 is logged as 2.5.
		WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 968 / 183), new Double(elapsedTime.getTime()/1000.0));

		if(stream != null)
		{
			// Reader path, extension, length, duration and the stream's last VOD time code are
			// logged only when the current stream has a media reader; the duration is scaled by
			// 1000.0 in the same way as the elapsed time.
			IMediaReader mediaReader = stream.getMediaReader();
			if(mediaReader != null)
			{
				WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 24 - 38), mediaReader.getPath());
				WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", -60 - 49), mediaReader.getMediaExtension());
				WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(97 + 50, ""), new Long(mediaReader.getLength()));
				WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 118 + 101), new Double(mediaReader.getDuration()/1000.0));
				WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", -18 - 41), new Long(stream.getVODLastTimeTC()));
			}
		}
	}

	/**
	 * Removes 25 global log values whose keys are computed in the same way as those in
	 * updateLoggingValues; it reads no session state, so it can be called even after shutdown.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", 21 * 19));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(-18 - 36, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", 58 - 40));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(97 - 86, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(-66 - 33, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(1119 / 181, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", 891 / 132));
		WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", 1058 / 167));
		WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", 53 + 98));
		WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", 344 / 58));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(37 * 7, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(61 + 51, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", 87 + 22));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(-66 + 93, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", 49 * 47));
		WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", 104 - 31));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(13 * 7, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", 140 / 42));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(409 / 85, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(59 + 8, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", 10 - -11));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(-64 - 33, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", 61 * 19));
		WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", 310 / 88));
		WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", 404 / 59));
	}

	/**
	 * Adds under the list's own monitor; the same listener can be registered twice and is then
	 * notified twice.
	 */
	public void addActionListener(IRTSPActionNotify actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(actionNotify);
		}
	}

	/**
	 * Removes one occurrence under the list's monitor; a listener that is not registered is
	 * ignored.
	 */
	public void removeActionListener(IRTSPActionNotify actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(actionNotify);
		}
	}

	/**
	 * Returns a snapshot copied under the lock, or null when no listener is registered, so
	 * callbacks run without holding the lock and may add or remove listeners without disturbing
	 * the iteration.
	 */
	private final List<IRTSPActionNotify> copyActionListeners()
	{
		List<IRTSPActionNotify> actionListenersCopy = null;			
		synchronized(actionListeners)
		{
			if(actionListeners.size() > 0)
			{
				actionListenersCopy = new ArrayList<IRTSPActionNotify>();
				actionListenersCopy.addAll(actionListeners);
			}
		}
		
		return actionListenersCopy;
	}
	
	/**
	 * Notifies listeners from the snapshot in registration order, passing this session with the
	 * request and response set; an exception from one listener propagates and skips the rest. The
	 * other on* methods below use the same pattern.
	 */
	public void onDescribe(RTSPRequestMessage request, RTSPResponseMessages responseSet)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		if(actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionNotify : actionListenersCopy)
			{
				actionNotify.onDescribe(this, request, responseSet);
			}
		}
	}
	
	public void onAnnounce(RTSPRequestMessage request, RTSPResponseMessages responseSet)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		if(actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionNotify : actionListenersCopy)
			{
				actionNotify.onAnnounce(this, request, responseSet);
			}
		}
	}
	
	public void onGetParameter(RTSPRequestMessage request, RTSPResponseMessages responseSet)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		if(actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionNotify : actionListenersCopy)
			{
				actionNotify.onGetParameter(this, request, responseSet);
			}
		}
	}
	
	public void onSetParameter(RTSPRequestMessage request, RTSPResponseMessages responseSet)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		if(actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionNotify : actionListenersCopy)
			{
				actionNotify.onSetParameter(this, request, responseSet);
			}
		}
	}
	
	public void onOptions(RTSPRequestMessage request, RTSPResponseMessages responseSet)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		if(actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionNotify : actionListenersCopy)
			{
				actionNotify.onOptions(this, request, responseSet);
			}
		}
	}
		
	public void onPause(RTSPRequestMessage request, RTSPResponseMessages responseSet)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		if(actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionNotify : actionListenersCopy)
			{
				actionNotify.onPause(this, request, responseSet);
			}
		}
	}
	
	public void onPlay(RTSPRequestMessage request, RTSPResponseMessages responseSet)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		if(actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionNotify : actionListenersCopy)
			{
				actionNotify.onPlay(this, request, responseSet);
			}
		}
	}
	
	public void onRecord(RTSPRequestMessage request, RTSPResponseMessages responseSet)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		if(actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionNotify : actionListenersCopy)
			{
				actionNotify.onRecord(this, request, responseSet);
			}
		}
	}
	
	public void onRedirect(RTSPRequestMessage request, RTSPResponseMessages responseSet)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		if(actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionNotify : actionListenersCopy)
			{
				actionNotify.onRedirect(this, request, responseSet);
			}
		}
	}
	
	public void onSetup(RTSPRequestMessage request, RTSPResponseMessages responseSet)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		if(actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionNotify : actionListenersCopy)
			{
				actionNotify.onSetup(this, request, responseSet);
			}
		}
	}
	
	public void onTeardown(RTSPRequestMessage request, RTSPResponseMessages responseSet)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		if(actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionNotify : actionListenersCopy)
			{
				actionNotify.onTeardown(this, request, responseSet);
			}
		}
	}

	public int getIdleFrequency()
	{
		return this.idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public boolean isDebugRTSPSession()
	{
		return debugRTSPSession;
	}

	public void setDebugRTSPSession(boolean debugRTSPSession)
	{
		this.debugRTSPSession = debugRTSPSession;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public double getRTSPPlayRangeStart()
	{
		return rtspPlayRangeStart;
	}

	public void setRTSPPlayRangeStart(double rtspPlayRangeStart)
	{
		this.rtspPlayRangeStart = rtspPlayRangeStart;
	}

	public double getRTSPPlayRangeStop()
	{
		return rtspPlayRangeStop;
	}

	public void setRTSPPlayRangeStop(double rtspPlayRangeStop)
	{
		this.rtspPlayRangeStop = rtspPlayRangeStop;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public void setIOPerformanceCounter(IOPerformanceCounter ioPerformanceCounter)
	{
		this.ioPerformanceCounter = ioPerformanceCounter;
	}

	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownRTPStream)
	{
		this.shutdownClient = shutdownRTPStream;
	}

	/**
	 * Looks up the session's own audio override for the codec id first and asks the RTPContext
	 * only on a miss; the result is null when neither has an entry.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(RTPContext context, IApplicationInstance appInstance, int codecid)
	{
		RTPPacketizerItem packetizerItem = null;

		if(packetizerItem == null)
			packetizerItem =  audioPacketizers != null?audioPacketizers.get(new Integer(codecid)):null;

		if(packetizerItem == null)
			packetizerItem =  context.getAudioPacketizerItem(appInstance, codecid);
		
		return packetizerItem;
	}

	/**
	 * Same lookup order as the audio variant, using the session's video map and then
	 * RTPContext.getVideoPacketizerItem.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(RTPContext context, IApplicationInstance appInstance, int codecid)
	{
		RTPPacketizerItem packetizerItem = null;

		if(packetizerItem == null)
			packetizerItem =  videoPacketizers != null?videoPacketizers.get(new Integer(codecid)):null;

		if(packetizerItem == null)
			packetizerItem =  context.getVideoPacketizerItem(appInstance, codecid);
		
		return packetizerItem;
	}

	/**
	 * Same lookup order, using the session's stream map and then
	 * RTPContext.getStreamPacketizerItem.
	 */
	public RTPPacketizerItem getStreamPacketizerItem(RTPContext context, IApplicationInstance appInstance, int codecid)
	{
		RTPPacketizerItem packetizerItem = null;

		if(packetizerItem == null)
			packetizerItem =  streamPacketizers != null?streamPacketizers.get(new Integer(codecid)):null;

		if(packetizerItem == null)
			packetizerItem =  context.getStreamPacketizerItem(appInstance, codecid);
		
		return packetizerItem;
	}

	/**
	 * Creates the audio map on first use and replaces any earlier entry for the same codec id; the
	 * audio, video and stream put methods differ only in the map they fill and the first
	 * RTPPacketizerItem argument.
	 */
	public void putAudioPacketizerItem(int codecid, String packetizerClassName)
	{
		if(audioPacketizers == null)
			audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		audioPacketizers.put(new Integer(codecid), new RTPPacketizerItem(8, codecid, packetizerClassName));
	}

	public void putVideoPacketizerItem(int codecid, String packetizerClassName)
	{
		if(videoPacketizers == null)
			videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		videoPacketizers.put(new Integer(codecid), new RTPPacketizerItem(9, codecid, packetizerClassName));
	}

	public void putStreamPacketizerItem(int codecid, String packetizerClassName)
	{
		if(streamPacketizers == null)
			streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		streamPacketizers.put(new Integer(codecid), new RTPPacketizerItem(0, codecid, packetizerClassName));
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	/**
	 * Formatted running time, taken from the ElapsedTimer.
	 */
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}
	
	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}

	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}

	/**
	 * Marks the session for redirect and sets the target URL while keeping the current redirect
	 * code.
	 */
	public void redirectSession(String redirectSessionURL)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
	}

	/**
	 * Marks the session for redirect and sets both the target URL and the code in one call.
	 */
	public void redirectSession(String redirectSessionURL, int redirectSessionCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionMessage()
	{
		return redirectSessionMessage;
	}

	public void setRedirectSessionMessage(String redirectSessionMessage)
	{
		this.redirectSessionMessage = redirectSessionMessage;
	}

	public BaseIoSession getIoSession()
	{
		return ioSession;
	}

	public void setIoSession(BaseIoSession ioSession)
	{
		this.ioSession = ioSession;
	}
	
	/**
	 * When an I/O session is attached, raises its BOTH_IDLE count and fires sessionIdle through
	 * its filter chain, so idle handling runs on demand; without an attached session the call does
	 * nothing.
	 */
	public void doIdle()
	{
		if(ioSession != null)
		{
			ioSession.increaseIdleCount(IdleStatus.BOTH_IDLE);
			ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);	
		}
	}
}
