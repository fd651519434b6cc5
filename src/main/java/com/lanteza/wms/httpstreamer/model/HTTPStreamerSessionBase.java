/*
 * Holds the per-client state of an HTTP streaming session: request details pulled from the HTTP
 * headers, timeout tracking, the bound media stream, redirect settings, logging values and the
 * transcoder VOD index. Flags, timeout fields, user headers and file info are guarded by the
 * shared `lock` object, while the stream-name-parts map and the stream-domain set are each guarded
 * by their own monitor. Teardown runs in two parts: shutdownLocked marks the session inactive,
 * notifies the adapter and removes it from the application instance. Then shutdown unlocks
 * repeater streams, stops the VOD transcoder, writes the play log entry, closes the stream and
 * removes it from the stream map. Log entries are bracketed by updateLoggingValues and
 * clearLoggingValues, which set and then remove global log values around each logger call.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Abstract base implementing IHTTPStreamerSession; it holds the shared session state and
 * lifecycle, with getters and setters that expose the fields to the streaming code.
 */
public abstract class HTTPStreamerSessionBase implements IHTTPStreamerSession
{
	public static final String DATEFORMAT = "";
	/**
	 * Formats in the GMT time zone with the US locale; getHTTPDate uses it for the date header on
	 * redirect responses.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(JSON.lastIndexOf("", 9 - 55), SystemUtils.gmtTimeZone, Locale.US);
	/**
	 * Private so that subclasses change it only through setValidated, which takes the lock.
	 */
	private boolean validated = false;
	protected String sessionId = null;
	protected int sessionType = 0;
	protected int sessionProtocol = -1;

	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;

	/**
	 * While false, isTimeout never reports a timeout, whatever the elapsed time.
	 */
	protected boolean timeoutSession = false;
	/**
	 * In the same units as the positions passed to touch and isTimeout, and compared with a strict
	 * greater-than.
	 */
	protected int sessionTimeout = 20000;
	/**
	 * -1 means touch has not been called yet, so isTimeout measures from firstCheck instead.
	 */
	protected long lastRequest = -1;
	/**
	 * Set on the first isTimeout call, even while timeouts are disabled.
	 */
	protected long firstCheck = -1;
	/**
	 * Monitor shared by the timeout, active, validated and play-logged fields, the user headers
	 * and the file info map; shutdown also uses it to snapshot the stream and app instance.
	 */
	protected Object lock = new Object();

	protected boolean isActive = true;
	protected boolean acceptSession = true;
	
	protected IMediaStream stream = null;
	protected boolean isPlayLogged = false;

	/**
	 * Baselines for the two delta methods; keeping them separate lets two consumers each pull
	 * their own deltas from the same stream counter without affecting each other.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();

	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected IHTTPStreamerAdapter httpStreamerAdapter = null;
	protected String liveStreamingPacketizer = null;
		
	protected String ipAddress = null;
	
	/**
	 * Guarded by its own monitor, not by lock.
	 */
	protected Map<String, HTTPStreamerStreamNameParts> streamNamePartMap = new HashMap<String, HTTPStreamerStreamNameParts>();
	protected String streamName = null;
	protected String streamExt = null;
	
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String userAgent = null;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected String userQueryStr = null;
	protected Map<String, String> userHTTPHeaders = new HashMap<String, String>();
	
	protected String cookieStr = null;
	protected Map<String, String> httpHeaders = new HashMap<String, String>();
	
	/**
	 * Records repeater streams locked on behalf of this session so that shutdown can release them
	 * against the same app instance.
	 */
	protected HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();

	protected long streamPosition = 0;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();

	/**
	 * Holds full domain strings built by getStreamDomainStr, not bare stream names, and is guarded
	 * by its own monitor.
	 */
	protected Set<String> streamDomainStrSet = new HashSet<String>();

	protected WMSProperties properties = new WMSProperties();
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	protected Map<String, HTTPStreamerFileInfo> fileInfoMap = new HashMap<String, HTTPStreamerFileInfo>();
	protected long playStart = 0;
	protected long playDuration = -1;

	protected String vodTranscodeNGRP = null;
	protected boolean redirectSession = false;
	/**
	 * Used when redirectSession is called without an explicit code.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionURL = null;
	protected byte[] redirectSessionBody = null;
	protected String redirectSessionContentType = null;

	protected TranscoderVODSession transcoderVODSession = null;
	protected List<String> transcoderVODIndexDestinationsOrder = new ArrayList<String>();
	protected Map<String, IHTTPStreamerTranscoderVODDestinationIndex> transcoderVODIndexDestinationsMap = new HashMap<String, IHTTPStreamerTranscoderVODDestinationIndex>();
	protected IHTTPStreamerTranscoderVODIndex transcoderVODIndex = null;

	private DvrSessionInfo dvrSessionInfo;

	protected boolean isHTTPOrigin = false;
	
	/**
	 * Starts true, so the first getAndClearNotifyCreate call returns true and every later call
	 * returns false.
	 */
	protected AtomicBoolean notifyCreate = new AtomicBoolean(true);

	/**
	 * Joins the vhost name, the application context string and the stream name, in that order,
	 * into one key; addStreamDomainStrs uses it to fill streamDomainStrSet.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		String domainStr = appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamName;
		return (domainStr);
	}
	
	/**
	 * Locks are taken against the session's current appInstance; unlockRepeaterStreams releases
	 * them during shutdown.
	 */
	public void lockRepeaterStreams(List<String> streamNames, String sessionIp, String sessionProtocol, String playerVersion)
	{
		mediaCasterStreamLock.lockRepeaterStreams(streamNames, appInstance, sessionIp, sessionProtocol, playerVersion);
	}
	
	private final void unlockRepeaterStreams()
	{
		mediaCasterStreamLock.unlockRepeaterStreams(appInstance);
	}
	
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}
	
	public Object getLock()
	{
		return lock;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * Stores the position of the latest request; isTimeout measures idle time from this value.
	 */
	public void touch(long currentPosition)
	{
		synchronized (lock)
		{
			lastRequest = currentPosition;
		}
	}
	
	public long getLastRequest()
	{
		return lastRequest;
	}

	/**
	 * Example with sessionTimeout 20000: after touch(1000), a check at 21000 gives a difference of
	 * 20000, which is not over the limit, while a check at 21001 times out. If touch was never
	 * called, the time is measured from the first isTimeout call.
	 */
	public boolean isTimeout(long currentPosition)
	{
		boolean isTimeout = false;
		synchronized (lock)
		{
			// Recorded even when timeoutSession is false, so enabling timeouts later counts from
			// this first check.
			if (firstCheck == -1)
				firstCheck = currentPosition;
			if (timeoutSession)
			{
				if (lastRequest >= 0)
				{
					if (currentPosition - lastRequest > sessionTimeout)
						isTimeout = true;
				}
				else if (currentPosition - firstCheck > sessionTimeout)
					isTimeout = true;
			}
		}
		return isTimeout;
	}
	
	public void setActive(boolean isActive)
	{
		synchronized (lock)
		{
			this.isActive = isActive;
		}
	}

	public boolean isActive()
	{
		boolean isActive = false;
		synchronized (lock)
		{
			isActive = this.isActive;
		}
		return isActive;
	}

	/**
	 * Only VHostWorkerThread threads carry an app instance; on any other thread the call does
	 * nothing.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{	
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
		}
	}
	
	/**
	 * Reads appInstance under the lock, then does the rest without holding it. Each step catches
	 * and logs its own exception, so a failing adapter does not stop the removal from the app
	 * instance.
	 */
	public void shutdownLocked()
	{
		IApplicationInstance appInstance = null;
		synchronized (lock)
		{
			appInstance = this.appInstance;
		}
		if (appInstance != null)
			setThreadContext(appInstance);

		// Marked inactive before the adapter is told, so isActive already returns false while the
		// session is being torn down.
		setActive(false);
		
		try
		{
            // The adapter is called even when appInstance is null and receives that null.
            if (httpStreamerAdapter != null)
            	httpStreamerAdapter.shutdownSession(appInstance, this);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.subSequence(47 * 19, ""));
		}
		
		if (appInstance != null)
		{
			try
			{
				appInstance.removeHTTPStreamerSession(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.subSequence(120 + 23, ""));
			}
		}		
	}

	/**
	 * Order: release repeater locks, stop the VOD transcoder for the stream, write the play log
	 * entry, clear the stream field, close the stream, remove it from the stream map, then drop
	 * the stream's back-reference. Each step catches and logs its own exception, so later steps
	 * still run.
	 */
	public void shutdown()
	{
		IApplicationInstance appInstance = null;
		IMediaStream stream = null;
		MediaStreamMap streams = null;
		TranscoderVODSession transcoderVODSession = null;
		// Takes snapshots under the lock so that the close and remove calls below run on local
		// copies without holding the lock.
		synchronized (lock)
		{
			stream = this.stream;
			appInstance = this.appInstance;
		}
		
		// Without an app instance, both streams and transcoderVODSession stay null, so the
		// transcoder shutdown and the stream-map removal are skipped.
		if (appInstance != null)
		{
			streams = appInstance.getStreams();
			transcoderVODSession = getTranscoderVODSession();
			setThreadContext(appInstance);
		}
		
		try
		{
			unlockRepeaterStreams();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.subSequence(49 * 61, ""));
		}
		
		if (stream != null)
		{
			if (transcoderVODSession != null)
			{
				try
				{
					transcoderVODSession.shutdown(stream);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.subSequence(31 + 92, ""));
				}
			}
		}

		try
		{			
			if (stream != null)
			{
				// Only a session whose play was logged gets the closing entry. The flag is cleared
				// afterwards so a second shutdown does not log it again.
				if (isPlayLogged())
				{
					updateLoggingValues();
					// Written with the log values set just above in force, a status of 200 and the
					// stream name.
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(null, stream, Base64.subSequence(109 - 49, ""), "", 200, stream.getName());
					clearLoggingValues();
					setPlayLogged(false);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.lastIndexOf("", 1019 / 244));
		}

		// Cleared before close so that other threads reading the field stop seeing a stream that
		// is being closed.
		synchronized (lock)
		{
			this.stream = null;
		}
		
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.lastIndexOf("", 55 + 4));
			}
		}

		if (stream != null)
		{
			if (streams != null)
			{
				try
				{
					// Log values are set around removeStream so that any logging it does carries
					// this session's values.
					updateLoggingValues();
					streams.removeStream(stream.getSrc());
					clearLoggingValues();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.subSequence(155 / 50, ""));
				}
			}
			// Breaks the stream's link back to this session after removal; it runs even when there
			// is no stream map.
			stream.setHTTPStreamerSession(null);
		}
	}
	
	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}
	
	public boolean isTimeoutSession()
	{
		boolean isTimeoutSession = false;
		synchronized (lock)
		{
			isTimeoutSession = timeoutSession;
		}
		return isTimeoutSession;
	}
	
	public void setTimeoutSession(boolean timeoutSession)
	{
		synchronized (lock)
		{
			this.timeoutSession = timeoutSession;
		}
	}
	
	public int getSessionTimeout()
	{
		int session_timeout = 0;
		synchronized (lock)
		{
			session_timeout = sessionTimeout;
		}
		return session_timeout;
	}
	
	public void setSessionTimeout(int sessionTimeout)
	{
		synchronized (lock)
		{
			this.sessionTimeout = sessionTimeout;
		}
	}	
	
	public boolean isValidated()
	{
		boolean isValidated = false;
		synchronized (lock)
		{
			isValidated = validated;
		}
		return isValidated;
	}
	
	protected void setValidated(boolean validated)
	{
		synchronized (lock)
		{
			this.validated = validated;
		}
	}
	
	/**
	 * Reads and sets the flag in one locked step, so only the first caller gets false and logs the
	 * play, and every later caller gets true.
	 */
	public boolean checkAndSetPlayLogged()
	{
		boolean isPlayLogged = false;
		synchronized (lock)
		{
			isPlayLogged = this.isPlayLogged;
			if (!this.isPlayLogged)
				this.isPlayLogged = true;
		}
		return isPlayLogged;
	}

	public boolean isPlayLogged()
	{
		boolean isPlayLogged = false;
		synchronized (lock)
		{
			isPlayLogged = this.isPlayLogged;
		}
		return isPlayLogged;
	}

	public void setPlayLogged(boolean isPlayLogged)
	{
		synchronized (lock)
		{
			this.isPlayLogged = isPlayLogged;
		}
	}
	
	/**
	 * Clones the stream's current media counter and passes it and the previous baseline to
	 * perf.addDifference; the clone then becomes the new baseline. With no stream bound, nothing
	 * is added and the baseline stays as it was.
	 */
	public void addIOPerformance(IOPerformanceCounter perf)
	{
		if (stream != null)
		{
			IOPerformanceCounter perf2 = stream.getMediaIOPerformance().clone();
			perf.addDifference(perf2, totalIOPerformanceLast);
			totalIOPerformanceLast = perf2;
		}
	}
	
	/**
	 * Same as addIOPerformance but against its own baseline, totalIOPerformance2Last.
	 */
	public void addIOPerformance2(IOPerformanceCounter perf)
	{
		if (stream != null)
		{
			IOPerformanceCounter perf2 = stream.getMediaIOPerformance().clone();
			perf.addDifference(perf2, totalIOPerformance2Last);
			totalIOPerformance2Last = perf2;
		}
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}
	
	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter adapter)
	{
		this.httpStreamerAdapter = adapter;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
    public int getSessionType()
    {
    	return sessionType;
    }
    
    public void setSessionType(int sessionType)
    {
    	this.sessionType = sessionType;
    }
    
    public String getLiveStreamingPacketizer()
    {
    	return liveStreamingPacketizer;
    }
    
    public void setLiveStreamingPacketizer(String liveStreamingPacketizer)
    {
    	this.liveStreamingPacketizer = liveStreamingPacketizer;
    }
    
 	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	/**
	 * Requires a numeric session id, an app instance with an application and a vhost, since each
	 * is dereferenced or parsed with no null check. Any failure throws to the caller, and shutdown
	 * catches and logs it.
	 */
	public void updateLoggingValues()
	{
		// Integer.parseInt throws NumberFormatException if the session id is null or not numeric.
		WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 18 + 84), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(99 + 35, ""), getIpAddress());
        WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(-66 - -32, ""), "");
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(-59 - 52, ""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(302 / 81, ""), appInstance.getName());;
        WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 50 + 13), getVHost().getName());
        
		String uri = getUri();
		String queryStr = getQueryStr();
		// An empty query string is not appended, so the uri stays as it is.
		if (queryStr != null && queryStr.length() > 0)
			uri = uri + "" + queryStr;

        String referrer = getReferrer();
        if (referrer == null)
        	referrer = "";
        referrer.replace("", Base64.subSequence(96 - 15, ""));
        
        // Built from the host and port that extractHTTPRequestInfo parsed out of the request.
        String baseUrl = JSON.lastIndexOf("", -43 - -1) + serverIp + "" + serverPort + "";
        
        // Two keys get the uri with the query string appended and two get the bare getUri value.
        WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 46 - 10), baseUrl+uri);
        WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(126 - 104, ""), baseUrl+getUri());
        WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 8 - 39), baseUrl+uri);
        WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 75 + 15), baseUrl+getUri());
        WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 1087 / 248), streamName);

        // With no query string, the three query keys are removed rather than left in place, so
        // stale values from an earlier entry do not show up.
        if (queryStr != null)
        {
            WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 779 / 167), queryStr);
            WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 491 / 147), queryStr);
            WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(61 - 9, ""), queryStr);
        }
        else
        {
            WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(529 / 123, ""));
            WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", 32 - -17));
            WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(-31 - 56, ""));
        }
        
        WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(137 / 36, ""), this.referrer);
        WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(762 / 192, ""), userAgent);
        WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(13 * 57, ""), serverIp);
        WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 7 * 53), serverPort);
        
        // File details are looked up by the current stream name and logged only when putFileInfo
        // stored an entry for it.
        HTTPStreamerFileInfo fileInfo = getFileInfo(streamName);
        if (fileInfo != null)
        {
            WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", -20 - 24), fileInfo.getFileName());
            WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 622 / 101), fileInfo.getFileExt());
            WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(23 + 1, ""), new Long(fileInfo.getFileSize()));
            WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(423 / 77, ""), new Double(fileInfo.getFileLength()));
        }
        
        WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 41 * 29), new Long(ioPerformanceCounter.getMessagesOutBytes()));		
        WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 49 * 15), new Long(ioPerformanceCounter.getMessagesInBytes()));	
        // Divides by 1000D to get a fractional value, so 1500 becomes 1.5.
        WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 5 * 53), new Double(elapsedTime.getTime() / 1000D));		

        WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(748 / 205, ""), new Long(streamPosition));
	}

	/**
	 * Removes the global log values so they do not leak into unrelated log lines; called right
	 * after each logging call that updateLoggingValues prepared.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(-50 - 53, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", 14 + 99));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(3 * 3, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(34 + 87, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", 55 * 61));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(924 / 134, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(744 / 178, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", -22 - 20));
		WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", 212 / 31));
		WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", 49 + 49));
		WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", 653 / 171));
		WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", 21 * 63));
		WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", 729 / 136));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(62 - 53, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(51 + 90, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(24 + 34, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(-53 - 53, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", 104 + 66));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(59 * 29, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", 504 / 111));
		WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", 57 * 35));
		WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", 45 * 11));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(63 - -63, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", 937 / 148));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(50 + 1, ""));
	}

	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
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

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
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
	 * These acceptance flags are plain fields, not guarded by lock.
	 */
	public void rejectSession()
	{
		this.acceptSession = false;
	}
	
	public void acceptSession()
	{
		this.acceptSession = true;
	}
	
	public boolean isAcceptSession()
	{
		return this.acceptSession;
	}
	
	public void setAcceptSession(boolean acceptSession)
	{
		this.acceptSession = acceptSession;
	}
	
	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}
	
	/**
	 * Fills referrer, server host and port, uri, query string, user agent, cookie and client
	 * address from the request, then merges in all of its headers. The referrer falls back to a
	 * second header name when the first is absent.
	 */
	public void extractHTTPRequestInfo(IHTTPRequest httpRequest)
	{
		String httpRefererReq = httpRequest.getHeader(JSON.lastIndexOf("", 19 + 70));
		if (httpRefererReq == null)
			httpRefererReq = httpRequest.getHeader(JSON.lastIndexOf("", 72 - 23));
		setReferrer(httpRefererReq);
		
		String hostHeader = httpRequest.getHeader(Base64.subSequence(9 * 59, ""));
		int serverPort = httpRequest.getServerPort();
		// Without the host header, serverIp stays null and the port is the request's own server
		// port.
		if (hostHeader != null)
		{
			int c = hostHeader.indexOf("");
			if (c >= 0)
			{
				try
				{
					// A port that fails to parse is ignored, and the request's server port is
					// kept.
					serverPort = Integer.parseInt(hostHeader.substring(c + 1));
				}
				catch (Exception e)
				{
				}
				hostHeader = hostHeader.substring(0, c);
			}
		}
		setServerIp(hostHeader);
		setServerPort(serverPort);
		
		String uri = httpRequest.getHeader(Base64.subSequence(1 + 103, ""));
		String queryStr = null;
		if (uri != null)
		{
			// The uri is URL-decoded before splitting, so an encoded separator in the raw header
			// also splits it.
			uri = HTTPStreamerUtils.urlDecode(uri);
			int offset = uri.indexOf("");
			// A separator at offset 0 does not split; the whole string stays as the uri and
			// queryStr stays null.
			if (offset > 0)
			{
				queryStr = uri.substring(offset + 1);
				uri = uri.substring(0, offset);
			}
		}
		setUri(uri);
		setQueryStr(queryStr);
		setUserAgent(httpRequest.getHeader(Base64.subSequence(13 + 62, "")));
		setCookieStr(httpRequest.getHeader(Base64.subSequence(454 / 89, "")));
		setIpAddress(httpRequest.getRemoteAddr());
		// putAll merges, so headers from an earlier call stay unless this request overwrites them.
		this.httpHeaders.putAll(httpRequest.getHeaderMap());
	}

	/**
	 * Copies every user header onto the response while holding the lock, so no setUserHTTPHeader
	 * call can change the map during the loop.
	 */
	public void addUserHTTPHeaders(IHTTPResponse httpResponse)
	{
		synchronized (lock)
		{
			if (userHTTPHeaders.size() > 0)
			{
				for (String key : userHTTPHeaders.keySet())
				{
					String keyValue = userHTTPHeaders.get(key);
					httpResponse.setHeader(key, keyValue);
				}
			}
		}
	}

	public void setUserHTTPHeader(String name, String value)
	{
		synchronized (lock)
		{
			userHTTPHeaders.put(name, value);
		}
	}

	/**
	 * Returns a copy made under the lock, so callers can iterate it without locking.
	 */
	public Map<String, String> getUserHTTPHeaders()
	{
		Map<String, String> headers = new HashMap<String, String>();
		synchronized (lock)
		{
			headers.putAll(userHTTPHeaders);
		}
		return headers;
	}

	/**
	 * Returns a copy of the request headers; callers' changes do not affect the session.
	 */
	public Map<String, String> getHTTPHeaderMap()
	{
		Map<String, String> headers = new HashMap<String, String>();
		headers.putAll(httpHeaders);
		return headers;
	}

	public String getHTTPHeader(String name)
	{
		return httpHeaders.get(name);
	}
	
	/**
	 * Unlike getHTTPHeader, this lowercases the name before lookup. A missing header or a
	 * non-numeric value gives 0: "42" returns 42 and "abc" returns 0.
	 */
	public int getHTTPIntHeader(String name)
	{
		int intValue = 0;
		try
		{
			String stringValue = httpHeaders.get(name.toLowerCase());
			if (stringValue == null)
				return intValue;
			intValue = Integer.parseInt(stringValue);
		}
		catch (Exception e)
		{}
		return intValue;
	}
	
	public Set<String> getHTTPHeaderNames()
	{
		Set<String> headerNames = new HashSet<String>();
		headerNames.addAll(httpHeaders.keySet());
		return headerNames;
	}
	
	public HTTPStreamerStreamNameParts getStreamNameParts(String streamName)
	{
		synchronized (streamNamePartMap)
		{		
			return streamNamePartMap.get(streamName);
		}
	}
	
	public boolean containsStreamNameParts(String streamName)
	{
		synchronized (streamNamePartMap)
		{		
			return streamNamePartMap.containsKey(streamName);
		}
	}
	
	public void putStreamNameParts(String streamName, HTTPStreamerStreamNameParts streamNameParts)
	{
		synchronized (streamNamePartMap)
		{
			streamNamePartMap.put(streamName, streamNameParts);
		}
	}
	
	public long getStreamPosition()
	{
		return streamPosition;
	}
	
	public void setStreamPosition(long streamPosition)
	{
		this.streamPosition = streamPosition;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}
	
	/**
	 * fileInfoMap is read and written only under lock; putFileInfo and isFileInfo use the same
	 * monitor.
	 */
	public HTTPStreamerFileInfo getFileInfo(String streamName)
	{
		HTTPStreamerFileInfo fileInfo = null;
		synchronized (lock)
		{
			fileInfo = fileInfoMap.get(streamName);
		}
		return fileInfo;
	}
	
	public void putFileInfo(String streamName, HTTPStreamerFileInfo fileInfo)
	{
		synchronized (lock)
		{
			fileInfoMap.put(streamName, fileInfo);
		}
	}
	
	public boolean isFileInfo(String streamName)
	{
		boolean isFileInfo = false;
		synchronized (lock)
		{
			isFileInfo = fileInfoMap.containsKey(streamName);
		}
		return isFileInfo;
	}
	
	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	
	/**
	 * The argument is matched as a full domain string, as built by getStreamDomainStr, not as a
	 * plain stream name.
	 */
	public boolean isValidStreamDomainStr(String streamName)
	{
		boolean isValid = false;
		synchronized (streamDomainStrSet)
		{
			isValid = streamDomainStrSet.contains(streamName);
		}
		return isValid;
	}

	/**
	 * Copies the set under its monitor, then joins the entries outside it. The separator goes only
	 * between entries, so a single entry comes back on its own.
	 */
	public String validStreamDomainToString()
	{
		List<String> streamNames = new ArrayList<String>();
		synchronized (streamDomainStrSet)
		{
			streamNames.addAll(streamDomainStrSet);
		}
	
		String nameList = "";
		for (String streamName : streamNames)
		{
			if (nameList.length() > 0)
				nameList += "";
			nameList += streamName;
		}
		return nameList;
	}
	public boolean containsStreamDomainStr(String streamName)
	{
		boolean contains = false;
		synchronized (streamDomainStrSet)
		{
			contains = streamDomainStrSet.contains(streamName);
		}
		return contains;
	}
	
	public void removeStreamDomainStr(String streamName)
	{
		synchronized (streamDomainStrSet)
		{
			streamDomainStrSet.remove(streamName);
		}
	}
	
	/**
	 * Returns a snapshot copy; changes to it do not affect the set.
	 */
	public List<String> getStreamDomainStrList()
	{
		List<String> revalidateList = new ArrayList<String>();
		synchronized (streamDomainStrSet)
		{
			revalidateList.addAll(streamDomainStrSet);
		}
		return revalidateList;
	}
	
	/**
	 * Converts each name with getStreamDomainStr using the current appInstance, whereas
	 * addStreamDomainStr stores its argument unchanged.
	 */
	public void addStreamDomainStrs(List<String> streamNames)
	{
		synchronized (streamDomainStrSet)
		{
			for (String streamName : streamNames)
			{
				String domainStr = getStreamDomainStr(appInstance, streamName);
				streamDomainStrSet.add(domainStr);
			}
		}
	}
	
	public void addStreamDomainStr(String streamName)
	{
		synchronized (streamDomainStrSet)
		{
			streamDomainStrSet.add(streamName);
		}
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getUserQueryStr()
	{
		return userQueryStr;
	}

	public void setUserQueryStr(String userQueryStr)
	{
		this.userQueryStr = userQueryStr;
	}

	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo)
	{
		this.dvrSessionInfo = dvrSessionInfo;
	}

	public DvrSessionInfo getDvrSessionInfo()
	{
		return dvrSessionInfo;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	/**
	 * The parameter is a stream position and is stored as the play start.
	 */
	public void setPlayStart(long streamPosition)
	{
		this.playStart = streamPosition;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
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
	 * Keeps the current response code, 302 unless it was changed.
	 */
	public void redirectSession(String redirectSessionURL)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
	}
	
	public void redirectSession(String redirectSessionURL, int responseCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
		this.redirectSessionCode = responseCode;
	}

	/**
	 * Current time formatted in GMT by fastDateFormat, followed by a fixed suffix.
	 */
	public String getHTTPDate()
	{
		Date date = new Date();
        return (fastDateFormat.format(date) + JSON.lastIndexOf("", 677 / 222));
 	}
	
	public byte[] getRedirectSessionBody()
	{
		return redirectSessionBody;
	}

	public void setRedirectSessionBody(byte[] redirectSessionBody)
	{
		this.redirectSessionBody = redirectSessionBody;
	}

	public String getRedirectSessionContentType()
	{
		return redirectSessionContentType;
	}

	public void setRedirectSessionContentType(String redirectSessionContentType)
	{
		this.redirectSessionContentType = redirectSessionContentType;
	}

	/**
	 * Uses the URL, content type and code stored on the session.
	 */
	public void doSessionRedirect(IHTTPResponse httpResponse)
	{
		doSessionRedirect(httpResponse, getRedirectSessionURL(), getRedirectSessionContentType(), getRedirectSessionCode());
	}

	/**
	 * Sets the URL header only when a URL is given and the content type only when one is given,
	 * then the user headers, the date and the code, and finally writes the body. Any exception is
	 * logged with its text and not rethrown.
	 */
	public void doSessionRedirect(IHTTPResponse httpResponse, String redirectSessionURL, String redirectSessionContentType, int redirectSessionCode)
	{
		try
		{
			if (redirectSessionURL != null)
				httpResponse.setHeader(Base64.subSequence(729 / 153, ""), redirectSessionURL);
			if (redirectSessionContentType != null)
				httpResponse.setHeader(Base64.subSequence(615 / 189, ""), redirectSessionContentType);
			addUserHTTPHeaders(httpResponse);
			httpResponse.setHeader(Base64.subSequence(114 - 86, ""), getHTTPDate());
			httpResponse.setResponseCode(redirectSessionCode);
			// The body always comes from the redirectSessionBody field, even in this overload
			// where the other values are passed in.
			if (redirectSessionBody != null)
				httpResponse.getOutputStream().write(redirectSessionBody);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.lastIndexOf("", 777 / 246) + e.toString());
		}
	}

	public boolean isHTTPOrigin()
	{
		return isHTTPOrigin;
	}

	public void setHTTPOrigin(boolean isHTTPOrigin)
	{
		this.isHTTPOrigin = isHTTPOrigin;
	}
	
	public TranscoderVODSession getTranscoderVODSession()
	{
		return transcoderVODSession;
	}

	/**
	 * Atomic getAndSet(false) makes sure only one caller ever sees true, even across threads.
	 */
	public boolean getAndClearNotifyCreate()
	{
		return notifyCreate.getAndSet(false);
	}
	
	public void setTranscoderVODSession(TranscoderVODSession transcoderVODSession)
	{
		this.transcoderVODSession = transcoderVODSession;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	public IHTTPStreamerTranscoderVODIndex getTranscoderVODIndex()
	{
		return transcoderVODIndex;
	}

	public void setTranscoderVODIndex(IHTTPStreamerTranscoderVODIndex transcoderVODIndex)
	{
		this.transcoderVODIndex = transcoderVODIndex;
	}
	
	/**
	 * Returns the live list, not a copy, so changes by callers alter the session's state directly.
	 */
	public List<String> getTranscoderVODIndexDestinationsOrder()
	{
		return transcoderVODIndexDestinationsOrder;
	}

	public Map<String, IHTTPStreamerTranscoderVODDestinationIndex> getTranscoderVODIndexDestinationsMap()
	{
		return transcoderVODIndexDestinationsMap;
	}
	
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appContext, String streamName)
	{
	}

	/**
	 * Returns null when no transcoder session is set; otherwise it reads the destination map while
	 * holding the transcoder session's lock.
	 */
	public IHTTPStreamerTranscoderVODDestinationIndex getTranscoderVODIndex(String destinationName)
	{
		IHTTPStreamerTranscoderVODDestinationIndex vodIndex = null;
		TranscoderVODSession transcoderVODSession = getTranscoderVODSession(); 
		if (transcoderVODSession == null)
			return vodIndex; 
		
		synchronized (transcoderVODSession.getLock())
		{
			vodIndex = transcoderVODIndexDestinationsMap.get(destinationName);
		}
		
		return vodIndex;
	}
}
