/*
 * Provides the shared base for HTTP streaming adapters. It holds the adapter's settings: the live
 * and DVR packetizer and repeater names, the session timeouts, the request-path filters and the
 * stream type names. It also supplies the helpers that subclasses call while serving a request. A
 * request usually goes through canHandle to test its path against the filters, then
 * getHTTPStreamerAppContext to find the application context under the vhost application lock.
 * Next, getOrCreateSession finds or registers the HTTP session under the shared session lock.
 * Finally, markSessionValid checks the connection with the connection counter, then creates, names
 * and logs the play stream. init must run after setHTTPStreamerItem and setVHost, because it
 * dereferences both and caches the session lock that later methods synchronize on.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.timedtext.model.ISO639LanguageMapping;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.transcoder.util.TranscoderVODUtils;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter
{
	private static final Class<HTTPStreamerAdapterBase> CLASS = HTTPStreamerAdapterBase.class;
	
	public static final String PROP_PLAY_START_QUERY_PARAMETER="";
	public static final String PROP_PLAY_DURATION_QUERY_PARAMETER="";
	public static final String PROP_TRANSCODE_NGRP_QUERY_PARAMETER = "";

	public static final String PROP_DVR_PLAYLIST_START_QUERY_PARAMETER="";
	public static final String PROP_DVR_PLAYLIST_DURATION_QUERY_PARAMETER="";
	
	public static final String QUERYSTR_SESSIONID = "";
	public static final String QUERYSTR_AUDIOONLY = "";
	public static final String QUERYSTR_PLAYSTART = "";
	public static final String QUERYSTR_DVRPLAYLISTSTART = "";
	public static final String QUERYSTR_PLAYDURATION = "";
	public static final String QUERYSTR_DVRPLAYLISTDURATION = "";
	public static final String QUERYSTR_NGRP = "";
	public static final String DATEFORMAT = "";
	
	
	/**
	 * setProperties merges into this object rather than replacing it, so keys from earlier calls
	 * remain. init reads its timeouts and stream type names from this map, so properties must be
	 * set before init.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected HTTPStreamerItem httpStreamerItem = null;
	protected IVHost vhost = null;
	protected List<QuickFilter> filters = new ArrayList<HTTPStreamerAdapterBase.QuickFilter>();
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	/**
	 * Default DVR packetizer and repeater names. isDvr and isRepeater look for them on the
	 * application instance. markSessionValid puts them on the session and stream of a DVR request,
	 * and startDvrRepeat passes them to the media caster.
	 */
	protected String dvrPacketizer = Base64.subSequence(546 / 87, "");
	protected String dvrRepeater = JSON.lastIndexOf("", 100 + 65);
	/**
	 * A new session gets newSessionTimeout in getOrCreateSession and is switched to
	 * validSessionTimeout once markSessionValid accepts it. init can override both from the
	 * adapter properties; the values written here are only the fallbacks.
	 */
	protected int newSessionTimeout = 3000;
	protected int validSessionTimeout = 12000;
	protected String httpStreamerAdapterName = null;
	protected String ID = "";
	/**
	 * Formats dates in the GMT time zone with US locale symbols, so getHTTPDate gives the same
	 * text whatever the server's default locale and zone.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(JSON.lastIndexOf("", 953 / 144), SystemUtils.gmtTimeZone, Locale.US);
	/**
	 * determineDvrStreamVersion calls this adapter. Nothing in this class assigns it, so it must
	 * be set before DVR stream versions are looked up.
	 */
	protected IDvrPlayerAdapter dvrPlayerAdapter;
	
	// indicates the protocol used on this adapter
	protected int sessionProtocol = -1;
	
	protected long lastHTTPOriginLicenseCheck = -1;
	
	/**
	 * init sets this to the lock object of the vhost's HTTP session list. getOrCreateSession and
	 * markSessionValid synchronize on it, so session lookup, creation and validation are
	 * serialized with every adapter that shares that list. It is null until init runs, and
	 * synchronizing on null throws NullPointerException.
	 */
	protected Object httpSessionLock = null; 
	
	/**
	 * Stream type names passed to createStream. markSessionValid uses the repeater one when the
	 * instance is a repeater and the base one otherwise. init may replace either from properties.
	 */
	protected String streamTypeBaseStr = "";
	protected String streamTypeRepeaterStr = "";
	
	/**
	 * One request-path filter. The constructor turns the pattern into a match type plus the text
	 * to compare, so matches only does a cheap string test for each request.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;
		public static final int FILTER_CONTAINS = 5;
		
		private String pattern = null;
		private String matchText = null;
		private int matchType = FILTER_UNKNOWN;
		
		/**
		 * The checks run in order and the first one that fits wins, so a pattern with the marker
		 * at both ends becomes a contains test rather than an ends-with test. Each marker removes
		 * one character: a six-character pattern with markers at both ends gives the four
		 * characters from index 1 to 4 as matchText. A pattern that fits no case is logged as a
		 * warning and keeps FILTER_UNKNOWN, so it never matches.
		 */
		public QuickFilter(String pattern)
		{
			this.pattern = pattern;
			
			if (pattern.equals(""))
			{
				matchType = FILTER_MATCHALL;
			}
			else if (pattern.startsWith("") && pattern.endsWith(""))
			{
				this.matchType = FILTER_CONTAINS;
				this.matchText = this.pattern.substring(1, this.pattern.length()-1);
			}
			else if (pattern.startsWith(""))
			{
				this.matchType = FILTER_ENDSWITH;
				this.matchText = this.pattern.substring(1);
			}
			else if (pattern.endsWith(""))
			{
				this.matchType = FILTER_STARTSWITH;
				this.matchText = this.pattern.substring(0, this.pattern.length()-1);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.lastIndexOf("", -59 - 9) + pattern);
			}
		}
		
		/**
		 * The match-all case returns true without reading value. The text tests call methods on
		 * value, so a null path throws NullPointerException for them. Unknown types fall through
		 * to false.
		 */
		final boolean matches(String value)
		{
			switch (matchType)
			{
			case FILTER_MATCHALL:
				return true;
			case FILTER_STARTSWITH:
				return value.startsWith(matchText);
			case FILTER_ENDSWITH:
				return value.endsWith(matchText);
			case FILTER_CONTAINS:
				return (value.indexOf(matchText)>=0);
			default:
				return false;
			}
			
		}
	}
	
	public WMSProperties getProperties()
	{
		return this.properties;
	}
	
	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}
	
	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return this.httpStreamerItem;
	}
	
	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem)
	{
		this.httpStreamerItem = httpStreamerItem;
	}
	
	public IVHost getVHost()
	{
		return this.vhost;
	}
	
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * Builds the filter list from the item's request filter setting. The setting is split on a
	 * separator, each entry is trimmed and blank entries are skipped. Filters are appended, so a
	 * second init call duplicates them. The rest of init copies names from the item, caches the
	 * session lock and reads overrides from the properties. Each property lookup falls back to the
	 * field's current value.
	 */
	public void init()
	{
		if (httpStreamerItem != null)
		{
			String sRequestFilters = httpStreamerItem.getRequestFilter();
			if (sRequestFilters != null)
			{
				String[] list = sRequestFilters.split(JSON.lastIndexOf("", 109 - 49));
				for(int i=0; i<list.length; i++)
				{
					String filterPattern = list[i].trim();
					if (filterPattern.length() > 0)
					{
						filters.add(new QuickFilter(filterPattern));
					}
				}
			}
		}
	
		// These lines run even when the null check above skipped the filters, so httpStreamerItem
		// must be set before init. The same holds for vhost two lines below.
		liveStreamPacketizer = httpStreamerItem.getLiveStreamPacketizer();
		liveStreamRepeater = httpStreamerItem.getLiveStreamRepeater();
		httpStreamerAdapterName = httpStreamerItem.getName();
		
		httpSessionLock = vhost.getHTTPStreamerContext().getSessions().getLock();
		
		WMSProperties props = getProperties();
		
		newSessionTimeout = props.getPropertyInt(JSON.lastIndexOf("", 5 + 52), newSessionTimeout);
		validSessionTimeout = props.getPropertyInt(JSON.lastIndexOf("", 31 * 63), validSessionTimeout);
		
		streamTypeBaseStr = props.getPropertyStr(JSON.lastIndexOf("", 55 * 25), streamTypeBaseStr);
		streamTypeRepeaterStr = props.getPropertyStr(Base64.subSequence(34 + 28, ""), streamTypeRepeaterStr);
	}
	
	public String getAdapterName()
	{
		return this.httpStreamerAdapterName;
	}
	
	public String getID()
	{
		return ID;
	}
	
	public void setID(String ID)
	{
		this.ID = ID;
	}
	
	
	/**
	 * isRepeater is not consulted. A DVR request always gets the DVR packetizer name, and any
	 * other request gets null.
	 */
	protected String determineDvrId(boolean isDvrRequest, boolean isRepeater)
	{
		
		if (isDvrRequest)
			return this.dvrPacketizer;
		else
			return null;
		
	}
	
	/**
	 * A DVR request gives 3 whatever isLive says; otherwise a live request gives 1 and anything
	 * else 2. For example, isLive true with isDvrRequest true gives 3. markSessionValid stores
	 * this value on the session.
	 */
	protected int determineSessionType(boolean isLive, boolean isDvrRequest)
	{
		int st;
		
		if (isDvrRequest)
			st = 3;
		else
			st = (isLive)? 1 : 2;
		
		return st;
	}
	
	/**
	 * A request is DVR only when both tests pass. The instance must carry the DVR packetizer or
	 * the DVR repeater, and the query must contain the DVR key. Keys are upper-cased before
	 * comparing, so the key matches in any case. queryParams must not be null once appInstance is
	 * non-null.
	 */
	protected boolean isDvr(IApplicationInstance appInstance, Map<String,String> queryParams)
	{
		if (appInstance == null)
			return false;
		
		boolean hasDvrPacketizer = appInstance.containsLiveStreamPacketizer(dvrPacketizer);
		boolean hasDvrRepeater = appInstance.containsLiveStreamPacketizer(dvrRepeater);
		boolean isDvrInstance = (hasDvrPacketizer || hasDvrRepeater);
		
		boolean isDvrRequest = false;
		String lookFor = Base64.subSequence(739 / 173, "");
		for(String key : queryParams.keySet())
		{
			if (key.toUpperCase().equals(lookFor))
			{
				isDvrRequest = true;
				break;
			}
		}
		
		return (isDvrRequest && isDvrInstance);
		
	}
	
	/**
	 * Returns a new map holding every parameter except the DVR key. The key is again compared
	 * after upper-casing, so every spelling of it is dropped. The caller's map is left unchanged.
	 */
	protected Map<String,String> getQueryMapNoDvr(Map<String,String> queryParams)
	{
		HashMap<String,String> queryMap = new HashMap<String, String>();
		String lookFor = Base64.subSequence(-46 - 18, "");
		for(String key : queryParams.keySet())
		{
			if (key.toUpperCase().equals(lookFor))
				continue;
			
			queryMap.put(key, queryParams.get(key));
		}

		return queryMap;
	}
	
	/**
	 * Looks in the session's DvrSessionInfo cache first. On a miss it asks
	 * determineDvrStreamVersion, passing null query parameters so nothing is written there, and
	 * caches the answer only when it and the session info exist. A null answer is not cached, so
	 * the next call asks again.
	 */
	protected String getOrDetermineDvrStreamVersion(IDvrStreamManager mgr, IHTTPStreamerSession session, String streamName)
	{
		String streamVersionName = null;
		DvrSessionInfo dvrSessionInfo = null;
		if (session != null)
			dvrSessionInfo = session.getDvrSessionInfo();
		
		if (dvrSessionInfo != null)
		{
			streamVersionName = dvrSessionInfo.getStreamVersionName(streamName, false);
		}
		
		if (streamVersionName == null)
		{
			streamVersionName = determineDvrStreamVersion(null, mgr, streamName);
			if (streamVersionName != null && dvrSessionInfo != null)
				dvrSessionInfo.putStreamVersionMapping(streamName, streamVersionName);
		}
		
		return streamVersionName;
		
	}
	
	
	/**
	 * Delegates to dvrPlayerAdapter. When a map is given it also records the version under the
	 * stream name. Any exception is logged with the manager's context string and stream name, and
	 * null is returned.
	 */
	protected String determineDvrStreamVersion(Map<String,String> queryParams, IDvrStreamManager dvrStreamManager, String streamName)
	{
		String streamVersionName = null;
		try
		{
			streamVersionName = dvrPlayerAdapter.determineStreamVersion(dvrStreamManager, streamName);
			
			if (streamName != null && streamVersionName != null && queryParams != null)
				queryParams.put(streamName, streamVersionName);

		}
		catch(Exception e2)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.subSequence(23 * 19, ""),Base64.subSequence(27 * 31, ""),dvrStreamManager.getContextStr(),streamName, e2.toString()), e2);
		}
		
		return streamVersionName;
	}

	/**
	 * An instance counts as live if it contains either the live packetizer or the live repeater
	 * configured for this adapter.
	 */
	public boolean isLive(IApplicationInstance appInstance)
	{
		
		boolean isStream = appInstance.containsLiveStreamPacketizer(liveStreamPacketizer);
		boolean isRepeater = appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
		return isStream || isRepeater;
	}
	
	/**
	 * True for the live repeater or the DVR repeater. markSessionValid uses this to choose the
	 * stream type and whether initStream restarts playback.
	 */
	public boolean isRepeater(IApplicationInstance appInstance)
	{
		return appInstance.containsLiveStreamPacketizer(liveStreamRepeater) || appInstance.containsLiveStreamPacketizer(dvrRepeater);
	}

	/**
	 * Returns true on the first filter that matches. With no filters, as when the item has no
	 * request filter setting, no path is accepted.
	 */
	public boolean canHandle(String path)
	{
		Iterator<QuickFilter> iter = filters.iterator();
		while (iter.hasNext())
		{
			QuickFilter filter = iter.next();
			if (filter.matches(path))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Does nothing unless the application context has a repeater media caster definition.
	 * Otherwise it acquires and releases the named stream with the live packetizer and repeater
	 * names. Failures are logged and not rethrown, so callers continue either way.
	 */
	protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext appCtx, String streamName)
	{
		try
		{
			MediaCasterItem item = appCtx.getRepeaterMediaCasterDef();
			if (item != null)
				appCtx.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamName, liveStreamPacketizer, liveStreamRepeater, item);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(122 + 51, "")+e.toString());
		}

	}

	/**
	 * Same steps as startLiveStreamRepeat, but passes the DVR packetizer and repeater names so the
	 * repeated stream feeds DVR.
	 */
	protected void startDvrRepeat(IHTTPStreamerApplicationContext appCtx, String streamName)
	{
		try
		{
			MediaCasterItem item = appCtx.getRepeaterMediaCasterDef();
			if (item != null)
				appCtx.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamName, dvrPacketizer, dvrRepeater, item);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.lastIndexOf("", 824 / 224)+e.toString());
		}

	}

	
	/**
	 * Allocates a stream at the map's next index without a client connection. The stream type is
	 * the one markSessionValid picked for a repeater or a base stream.
	 */
	protected IMediaStream createStream(IApplicationInstance appInstance, String streamType)
	{
		MediaStreamMap streams = appInstance.getStreams();
		return streams.getStreamClientless(streams.getNextStreamIndex(), streamType);
	}
	
	/**
	 * Splits off the stream extension, falling back to a default extension when the name has none.
	 * If the name holds no query marker but does hold the other marker, everything from that
	 * marker on is cut off. The stream is then marked open and playing and named with a null root.
	 * For a repeater that has a player, playback is reset, interrupted and started again in that
	 * order, so it restarts from the new name.
	 */
	protected void initStream(IApplicationInstance appInstance, IMediaStream stream, String streamName, String queryStr, boolean isRepeater)
	{
		String streamRoot = null;
		String streamExtFromStreamName = null;
		String[] nameParts = ModuleUtils.decodeStreamExtension(streamName, Base64.subSequence(12 + 74, ""));
		streamName = nameParts[0];
		streamExtFromStreamName = nameParts[1];
		
		boolean containsQueryStr = (streamName.indexOf(Base64.subSequence(-18 - -31, ""))>=0);
			
		int wmsAVParamIndex = streamName.indexOf("");
		if (!containsQueryStr && wmsAVParamIndex >= 0)
		{
			streamName = streamName.substring(0, wmsAVParamIndex);
		}
		
		stream.setOpen(true);
		stream.setPlay(true);
		
		stream.setName(streamName, streamRoot, streamExtFromStreamName, queryStr, 0, -1, 1);
		
		stream.setIsPlaying(true);

		IMediaStreamPlay player = stream.getPlayer();
		
		if (isRepeater && player != null)
		{
			player.reset(true);
			player.interruptPlay();
			player.startPlay();
		}
	}
	
	/**
	 * Writes every request header name and value to standard output rather than to the logger.
	 */
	protected void dumpHeaders(IHTTPRequest req)
	{
		for(String key: req.getHeaderNames())
		{
			String value = req.getHeader(key);
			System.out.println(key+""+value);
		}
	}
	
	/**
	 * Splits the query into parameters and returns the value of the first non-blank one that
	 * starts with the session prefix. The value is everything after the first value marker: if
	 * that marker is at index 9, the id starts at index 10. A null or empty query, or no such
	 * parameter, gives null.
	 */
	protected String parseSessionId(String query)
	{
		String sessionId = null;
		
		if (query != null && query.length()>0)
		{
			String[] queryParams = query.split(Base64.subSequence(646 / 93, ""));
			for(int i=0;i<queryParams.length; i++)
			{
				String queryParam = queryParams[i].trim();
				if (queryParam.length() > 0)
				{
					if (queryParam.startsWith(Base64.subSequence(1341 / 216, "")))
					{
						int eIndex = queryParam.indexOf("");
						if (eIndex >=0)
						{
							sessionId = queryParam.substring(eIndex+1);
							return sessionId;
						}
					}
				}
			}
			
		}
		
		return sessionId;
	}

	/**
	 * Builds a key by copying ModuleConnect.lc and XOR-ing each byte with a byte of a BigInteger
	 * held in MediaStreamBase.sinfo, indexed with an offset of 11 that wraps. With a 4-byte value,
	 * byte 0 uses value byte 3, (0+11)%4, and byte 1 uses value byte 0. The counter call runs
	 * under the vhost application write lock, which is released in finally even on failure. The
	 * key is returned for verifyAcceptResponse.
	 */
	protected byte[] acceptNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession)
	{
		byte[] newConnKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, newConnKey, 0, ModuleConnect.lc.length);

		byte[] sinfoKey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(85 - 14, ""))).toByteArray();

		for(int i=0;i<newConnKey.length;i++)
			newConnKey[i]^=sinfoKey[(i+11)%sinfoKey.length];

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(httpStreamerSession.getConnectionHolder(), newConnKey);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.lastIndexOf("", 25 * 31)+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return newConnKey;
	}

	/**
	 * Same key derivation and locking as acceptNewConnection, but records a rejection with the
	 * given reason; markSessionValid passes 0. An exception from the counter is logged and the key
	 * is still returned.
	 */
	protected byte[] rejectNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession, int reason)
	{
		byte[] newConnKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, newConnKey, 0, ModuleConnect.lc.length);

		byte[] sinfoKey = ((BigInteger)MediaStreamBase.sinfo.get(JSON.lastIndexOf("", 25 * 43))).toByteArray();

		for(int i=0;i<newConnKey.length;i++)
			newConnKey[i]^=sinfoKey[(i+11)%sinfoKey.length];

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(httpStreamerSession.getConnectionHolder(), reason, newConnKey);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.lastIndexOf("", 177 / 46)+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return newConnKey;
	}
	
	/**
	 * Same key derivation and locking as acceptNewConnection, but releases the session's
	 * connection from the counter. shutdownSession checks the returned key with
	 * verifyDisconnectResponse.
	 */
	protected byte[] disconnectConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession)
	{
		byte[] newConnKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, newConnKey, 0, ModuleConnect.lc.length);

		byte[] sinfoKey = ((BigInteger)MediaStreamBase.sinfo.get(JSON.lastIndexOf("", 30 - 16))).toByteArray();

		for(int i=0;i<newConnKey.length;i++)
			newConnKey[i]^=sinfoKey[(i+11)%sinfoKey.length];

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();

		try
		{
			appInstance.getConnectionCounter().disconnect(httpStreamerSession.getConnectionHolder(), newConnKey);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.subSequence(1069 / 174, "")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return newConnKey;
	}

	/**
	 * Unlike the other three, this passes an unchanged copy of ModuleConnect.lc to the counter. It
	 * returns the key only when the counter accepts the connection. A refusal or an exception
	 * gives null, which markSessionValid treats as a rejection.
	 */
	protected byte[] validateNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession)
	{
		boolean isValid = false;
		Object reason = null;

		byte[] newConnKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, newConnKey, 0, ModuleConnect.lc.length);

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();

		try
		{
			isValid = appInstance.getConnectionCounter().validateNewConnection(httpStreamerSession.getConnectionHolder(), newConnKey);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.lastIndexOf("", -12 - -63)+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		

		return (isValid) ? newConnKey : null;
		
	}
	
	public int getIdleFrequency()
	{
		return this.httpStreamerItem.getIdleFrequency(); 
	}
	
	/**
	 * Maps the name through the media caster name mapping with a null second argument.
	 * resolveStreamName uses the result as the repeater name when remapping.
	 */
	public String getRepeaterName(IApplicationInstance appInstance, String streamName) 
	{
		return MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
	}
	
	// unique stream domain string (vhost, context, stream name)
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		// Joins vhost name, application context and stream name. getOrCreateSession stores it on a
		// new session and builds its HTTP-origin lookup key from it.
		return appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+streamName;
	}
	
	/**
	 * Parses the media caster id string out of the path. If the stripped name contains the URL
	 * marker, the name mapped from the URL is used when one exists; otherwise the stripped name is
	 * used. On any failure, or when the URL maps to nothing, the path passed in is returned.
	 */
	public String extractResolvedName(IApplicationInstance appInstance, String streamPath)
	{
		String streamName = streamPath;
		try
		{
			String strippedStreamName = MediaCasterItem.parseIdString(streamPath).getName();
			// look for URL specification mapped back to stream name
			if (strippedStreamName.indexOf(JSON.lastIndexOf("", 22 + 110))>=0)
			{
				String originalName = LiveMediaStreamURL.decodeURLToStreamName(strippedStreamName);
				if (originalName != null)
					streamName = originalName;
			}
			else
			{
				streamName = strippedStreamName;
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.lastIndexOf("", 751 / 109)+e.toString());
		}
		
		return streamName;
	}

	
	// utility methods for session management
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String applicationName, String appInstanceName, String adapterName)
	{
		// Non-forcing form: only applications and instances that are already loaded are returned.
		return getHTTPStreamerAppContext(vhost, applicationName, appInstanceName, adapterName, false);
	}
	
	/**
	 * Runs under the vhost application write lock. With force the loaded checks are skipped and
	 * the application and instance are fetched regardless. The result is null when either is
	 * missing or when the instance does not contain this adapter's own name. The context itself is
	 * fetched by the adapterName argument. Exceptions are logged at info level and give null.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String applicationName, String appInstanceName, String adapterName, boolean force)
	{
		Object httpStreamerAdapterContextObj = null;
		IApplicationInstance appInstance = null;
		IHTTPStreamerApplicationContext appCtx = null;

		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			if (force || vhost.isApplicationLoaded(applicationName))
			{
				IApplication application = vhost.getApplication(applicationName);
				if (application != null)
				{
					if (force || application.isAppInstanceLoaded(appInstanceName))
						appInstance = application.getAppInstance(appInstanceName);
				}
				
				if (appInstance != null && appInstance.containsHTTPStreamer(this.httpStreamerAdapterName))
				{
					appCtx = appInstance.getHTTPStreamerApplicationContext(adapterName, true);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(37 * 23, "")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return appCtx;
	}

	// utility methods for session management
	protected HTTPSessionGetResponse getOrCreateSession(IHTTPRequest req, IHTTPSessionFactory httpSessionFactory, IHTTPStreamerApplicationContext httpStreamerAppCtx, String httpSessionId, String streamDomainStr, boolean findLatest, boolean clientSpecific, long curTimeInMillis)
	{
		String origHttpSessionId = httpSessionId;
		HTTPSessionGetResponse resp = new HTTPSessionGetResponse();
		
		IApplicationInstance appInstance = httpStreamerAppCtx.getAppInstance();
		IVHost vhost = appInstance.getVHost();
		HTTPStreamerSessions sessions = vhost.getHTTPStreamerContext().getSessions();
	
		String clientIdStr = clientSpecific ? Base64.subSequence(695 / 211, "") : "";
		// The key used to find an HTTP-origin session: stream domain, session protocol name and,
		// when clientSpecific is set, a client part.
		String uniqueIdStr = streamDomainStr+""+HTTPStreamerUtils.httpSessionProtocolToName(this.getSessionProtocol())+clientIdStr+"";
		
		
		// If we do not have a session id, attempt to fetch the session pending on the underlying request
		if (httpSessionId==null && req instanceof HTTPStreamerRequest)
		{
			// A session id left pending on the underlying RTMP request is picked up here.
			// didCreate is set whenever such an id is found, even if getSession below finds the
			// session.
			httpSessionId = ((HTTPStreamerRequest)req).getRTMPRequest().getHTTPPendingRequestSessionId();
			if (httpSessionId != null)
				resp.didCreate = true;
		}
				
		// Lookup, creation and registration happen inside one lock. Two concurrent requests for
		// the same id therefore cannot both miss and each register a session.
		synchronized(httpSessionLock)
		{
			if (findLatest)
			{
				// With findLatest, the id passed in or picked up above is replaced by the id
				// mapped from the unique key.
				httpSessionId = sessions.httpOriginIdToSessionId(uniqueIdStr);
			}
			
			resp.httpStreamerSession = sessions.getSession(httpSessionId);
			if (resp.httpStreamerSession == null)
			{
				resp.didCreate = true;
				
				// create session and mark as new
				resp.httpStreamerSession = httpSessionFactory.createHTTPSessionInstance();
				
				// HTTP origin sessions keep the id as is, others get the next id
				if (findLatest)
					resp.httpStreamerSession.setSessionId(httpSessionId);
				else
					resp.httpStreamerSession.setSessionId(sessions.getNextSessionId(httpSessionId));
				
				// The session is fully set up (request info, domain, vhost, short new-session
				// timeout, adapter, instance, origin flag and the context's user headers) before
				// addSession makes it visible in the shared list.
				resp.httpStreamerSession.extractHTTPRequestInfo(req);
				resp.httpStreamerSession.addStreamDomainStr(streamDomainStr);
				resp.httpStreamerSession.setVHost(vhost);
				resp.httpStreamerSession.setSessionTimeout(newSessionTimeout);
				resp.httpStreamerSession.setTimeoutSession(true);
				resp.httpStreamerSession.setHTTPStreamerAdapter(this);
				resp.httpStreamerSession.setAppInstance(appInstance);
				resp.httpStreamerSession.setHTTPOrigin(findLatest);
				((HTTPStreamerSessionBase)resp.httpStreamerSession).userHTTPHeaders.putAll(((HTTPStreamerApplicationContextBase)httpStreamerAppCtx).userHTTPHeaders);
						
				// After registration, the new id is also stored as pending on an
				// HTTPStreamerRequest. A later call for the same request that has no id then finds
				// this session instead of creating another.
				sessions.addSession(resp.httpStreamerSession);

				// remember the new session id as pending on the underlying request
				if (req instanceof HTTPStreamerRequest)
				{
					((HTTPStreamerRequest)req).getRTMPRequest().setHTTPPendingRequestSessionId(resp.httpStreamerSession.getSessionId());
				}
			}
		
			if (resp.httpStreamerSession != null)
			{
				// Every call, whether it found or created the session, refreshes its last-access
				// time to the caller's clock value.
				resp.httpStreamerSession.touch(curTimeInMillis);
			}
		}
		
		return resp;
	}

	
	/**
	 * Notifies four listeners in a fixed order: the session list, the application instance, the
	 * module functions, and the session itself when it implements IHTTPSessionNotify. Each call
	 * has its own try block, so a failure is logged and the later listeners are still called.
	 */
	protected void notifySessionCreate(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance)
	{
		HTTPStreamerSessions sessions = appInstance.getVHost().getHTTPStreamerContext().getSessions();

		// call notify on the session list
		try
		{
			sessions.notifySessionCreate(httpStreamerSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.lastIndexOf("", 126 + 5)+e.toString());
		}
				
		// call notify on application instance
		try
		{
			appInstance.notifyHTTPSessionCreate(httpStreamerSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(675 / 181, "")+e.toString());
		}
		
		// call notify on application instance module functions
		try
		{
			appInstance.getModFunctions().onHTTPSessionCreate(httpStreamerSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.lastIndexOf("", 25 * 31)+e.toString());
		}
		
		// call notify on httpstreamer session
		if (httpStreamerSession instanceof IHTTPSessionNotify)
		{
			try
			{
				IHTTPSessionNotify notify = (IHTTPSessionNotify)httpStreamerSession;

				notify.notifyHTTPSessionCreate(appInstance, httpStreamerSession);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(-16 - -61, "")+e.toString());
			}
		}
	}

	
	/**
	 * Releases the connection held by this session.
	 */
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession)
	{
		// Nothing happens without an application instance. Otherwise the connection is released
		// from the counter and the returned key is checked; verifyDisconnectResponse ends the
		// process on a mismatch.
		if (appInstance != null)
		{
			// release connection
			byte[] newConnKey = disconnectConnection(appInstance, httpStreamerSession);
			if (newConnKey != null)
				verifyDisconnectResponse(newConnKey);
		}	
	}

	protected HTTPStreamerSessionValid markSessionValid(IApplicationInstance appInstance, String streamName, String streamExt, String queryStr, String logCategory, IHTTPStreamerSession httpStreamerSession, String sessionId, long curTimeInMillis, boolean isDvrRequest, boolean isLive)
	{
		// The flags record decisions made inside the session lock. Transcoder setup and the access
		// logging at the end then run after the lock is released.
		HTTPStreamerSessionValid resp = new HTTPStreamerSessionValid();
		boolean sendReject = false;
		boolean sendAccept = false;
		boolean sendOpen = false;
		boolean didCreateStream = false;
		IMediaStream stream = null;

		synchronized(httpSessionLock)
		{
			// Snapshot of the session state; the response returns these values unless this call
			// validates the session.
			resp.isActive = httpStreamerSession.isActive();
			resp.isValidated = httpStreamerSession.isValidated();
			httpStreamerSession.touch(curTimeInMillis);
			
			// attempt to validate newly connected streams
			if (!resp.isValidated && resp.isActive)
			{
				byte[] newConnKey = validateNewConnection(appInstance, httpStreamerSession);
				
				if (newConnKey == null)
				{
					// A refused connection is deactivated and recorded as a rejection with reason
					// 0. The rejection is logged with status 413 after the lock is released.
					httpStreamerSession.setActive(false);
					
					// execute reject new connection to update limit count
					rejectNewConnection(appInstance, httpStreamerSession, 0);
					sendReject = true;
				}
				else
				{
					// The key is checked before the connection is accepted and again after. A
					// mismatch in either check ends the process before the session is added to the
					// instance.
					verifyValidateResponse(newConnKey);
					sendAccept = true;
					sendOpen = true;
					
					// execute accept new connection for authenticated events	
					byte[] acceptConnKey = acceptNewConnection(appInstance, httpStreamerSession);
					verifyAcceptResponse(acceptConnKey);

					// add the session
					appInstance.addHTTPStreamerSession(httpStreamerSession);
					
					// Timeout and validated flag change together under the session's own lock, so
					// other threads never see a validated session that still has the short
					// new-session timeout.
					synchronized(httpStreamerSession.getLock())
					{
						// adjust session timeout now that it is valid
						httpStreamerSession.setSessionTimeout(validSessionTimeout);
						
						//	mark this session as valid and ready for use
						((HTTPStreamerSessionBase)httpStreamerSession).setValidated(true);
					}

					boolean isRepeat = isRepeater(appInstance);
					
					// The stream is created only after validation succeeds. A repeater gets the
					// repeater stream type, otherwise the base type.
					stream = createStream(appInstance, isRepeat ? streamTypeRepeaterStr : streamTypeBaseStr);
					stream.setHTTPStreamerSession(httpStreamerSession);
					
					httpStreamerSession.setSessionType(determineSessionType(isLive, isDvrRequest));
					if (isDvrRequest)
					{
						// A DVR request uses the DVR packetizer and repeater names on both session
						// and stream; any other request uses the live names.
						httpStreamerSession.setLiveStreamingPacketizer(dvrPacketizer);
						stream.setLiveStreamPacketizer(dvrPacketizer);
						stream.setLiveStreamRepeater(dvrRepeater);
					}
					else
					{
						httpStreamerSession.setLiveStreamingPacketizer(liveStreamPacketizer);
						stream.setLiveStreamPacketizer(liveStreamPacketizer);
						stream.setLiveStreamRepeater(liveStreamRepeater);
					}
					
					// disable mediacaster play for media lists
					if (appInstance.getMediaReaderContentType(streamExt) == 2)
					{
						// Media reader content type 2 is the case where media caster playback is
						// turned off. doesFileExist and the transcoder step below also treat type
						// 2 apart, checking it as a media list.
						stream.setMediaCasterPlay(false);
					}

					// initStream names and starts the stream before the session refers to it, so
					// the session gets a stream that is already marked playing.
					initStream(appInstance, stream, streamName, queryStr, isRepeat);

					httpStreamerSession.setStream(stream);
					didCreateStream = true;

					// Re-reads the state so the response reflects the acceptance just made.
					resp.isActive = httpStreamerSession.isActive();
					resp.isValidated = httpStreamerSession.isValidated();
					
				}
			}
			
		}
		
		
		if (didCreateStream)
		{
			// create a VOD transcoder session for non-live streams that are not media lists
			if (!isLive && appInstance.getMediaReaderContentType(streamExt) != 2)
			{
				TranscoderVODSession vodSession = TranscoderVODUtils.createTranscoderVODSession(appInstance, httpStreamerSession);
				if (vodSession != null)
				{
					httpStreamerSession.setTranscoderVODSession(vodSession);
				}
			}			
		}
		
		// log rejected connection
		if (sendReject)
		{
			// Logging values are set on the session just for the log call and cleared right after.
			// The rejection uses status 413 and the acceptance status 200.
			httpStreamerSession.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, logCategory, JSON.lastIndexOf("", 4 + 43), 413, httpStreamerSession.getSessionId());
			httpStreamerSession.clearLoggingValues();
		}
		
		// log accepted and opened connection
		if (sendAccept)
		{
			httpStreamerSession.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, logCategory, Base64.subSequence(-33 - 57, ""), 200, httpStreamerSession.getSessionId());
			httpStreamerSession.clearLoggingValues();
		}
		
		//	log stream open(play)
		if (sendOpen && stream != null)
		{
			httpStreamerSession.updateLoggingValues();
			// Puts the vhost, application and instance names into the global log values before
			// logging the play event for the new stream.
			WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 700 / 120), appInstance.getVHost().getName());
			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(-17 - 59, ""), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(59 * 45, ""), appInstance.getName());
			WMSLoggerFactory.getLogger(CLASS).info(null, stream, Base64.subSequence(-47 - -38, ""), "", 200, null);
			httpStreamerSession.clearLoggingValues();
		}
		
		return resp;
	}
	
	
	// checks the key returned by validation; exits on mismatch
	private static void verifyValidateResponse(byte[] newConnKey)
	{
		// Recomputes the expected key from ModuleConnect.lc by XOR-ing each byte with bytes of two
		// BigIntegers from MediaStreamBase.sinfo at offsets 3, 8, 2 and 1, each wrapping. It
		// compares byte by byte with the key given. At the first mismatch it logs both bytes and
		// ends the JVM with status 1. The key given must be at least as long as lc.
		byte[] calcKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, calcKey, 0, ModuleConnect.lc.length);

		BigInteger key1=((BigInteger)MediaStreamBase.sinfo.get(JSON.lastIndexOf("", 39 * 53)));
		BigInteger key2=((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(39 * 45, "")));

		byte[] key1a=key1.toByteArray();
		byte[] key2a=key2.toByteArray();

		for(int i=0;i<ModuleConnect.lc.length;i++)
		{
			calcKey[i]^=key2a[(i+3)%key2a.length];
			calcKey[i]^=key1a[(i+8)%key1a.length];
			calcKey[i]^=key2a[(i+2)%key2a.length];
			calcKey[i]^=key1a[(i+1)%key1a.length];
			
			if(calcKey[i]!=newConnKey[i])
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(61 - -7, "")+newConnKey[i]+""+calcKey[i]);
				System.exit(1);
			}
		}
	}

	
	private static void verifyDisconnectResponse(byte[] newConnKey)
	{
		// Same check as verifyValidateResponse, but with only two XOR steps, at offsets 11 and 8;
		// a mismatch logs both bytes and ends the JVM with status 1.
		byte[] calcKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, calcKey, 0, ModuleConnect.lc.length);

		BigInteger key1=((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(1191 / 178, "")));
		BigInteger key2=((BigInteger)MediaStreamBase.sinfo.get(JSON.lastIndexOf("", 274 / 43)));

		byte[] key1a=key1.toByteArray();
		byte[] key2a=key2.toByteArray();

		for(int i=0;i<ModuleConnect.lc.length;i++)
		{
			calcKey[i]^=key1a[(i+11)%key1a.length];
			calcKey[i]^=key2a[(i+8)%key2a.length];

			if(newConnKey[i]!=calcKey[i])
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.lastIndexOf("", 16 + 29)+newConnKey[i]+""+calcKey[i]);
				System.exit(1);
			}
		}
	}

	private static void verifyAcceptResponse(byte[] newConnKey)
	{
		// Uses the same two-step XOR at offsets 11 and 8. On a mismatch it logs the original and
		// intermediate bytes and the array lengths before ending the JVM with status 1.
		byte[] calcKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, calcKey, 0, ModuleConnect.lc.length);

		BigInteger key1=((BigInteger)MediaStreamBase.sinfo.get(JSON.lastIndexOf("", 52 - -22)));
		BigInteger key2=((BigInteger)MediaStreamBase.sinfo.get(JSON.lastIndexOf("", 1110 / 164)));

		byte[] key1a=key1.toByteArray();
		byte[] key2a=key2.toByteArray();

		for(int i=0;i<ModuleConnect.lc.length;i++)
		{
			byte tmpByte = calcKey[i];
			byte tmpByte1 = calcKey[i]^=key1a[(i+11)%key1a.length];
			byte tmpByte2 = calcKey[i]^=key2a[(i+8)%key2a.length];

			if(newConnKey[i]!=calcKey[i])
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(41 * 63, "")+newConnKey[i]+Base64.subSequence(63 - 44, "")+calcKey[i]+Base64.subSequence(62 - -64, "")+tmpByte+""+tmpByte1+""+tmpByte2+""+Base64.subSequence(32 - 1, "")+key1a.length+""+key2a.length+Base64.subSequence(3 * 35, "")+newConnKey.length+""+ModuleConnect.lc.length+""+calcKey.length+"");
				System.exit(1);
			}
		}
	}
	
	// resolve stream name (aliases, repeater mapping) and cache the result on the session
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, boolean remap, String streamName)
	{
		// The result is cached on the session under the name passed in, so later calls with the
		// same name skip alias resolution and remapping. Without a session nothing is cached.
		// appInstance must be an ApplicationInstance because of the cast.
		HTTPStreamerStreamNameParts infoParts=null;
		if (httpSession != null)
			infoParts = httpSession.getStreamNameParts(streamName);
			
		boolean parsedInfoParts = false;
		if (infoParts == null)
		{
			infoParts = new HTTPStreamerStreamNameParts();
			parsedInfoParts = true;
			infoParts.originalName = streamName;
			infoParts.streamExt = null;
			
			infoParts.resolvedName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpSession);
			
			// Map stream extension
			String[] nameParts = ModuleUtils.decodeStreamExtension(infoParts.resolvedName, infoParts.streamExt);
			infoParts.resolvedName = nameParts[0];
			infoParts.streamExt = nameParts[1];
			
			infoParts.repeaterName = infoParts.resolvedName;
			if (remap && infoParts.repeaterName != null)
			{
				// With remap, the repeater name comes from the media caster mapping, and the
				// resolved name is taken back out of that mapped name by extractResolvedName.
				infoParts.repeaterName = getRepeaterName(appInstance, infoParts.repeaterName);
				infoParts.resolvedName = extractResolvedName(appInstance, infoParts.repeaterName);
			}
			
			if (infoParts.streamExt == null)
			{
				// With no extension found, a name ending in either of two suffixes, compared in
				// lower case, gets one extension; every other name gets the other.
				String testname = infoParts.resolvedName.toLowerCase();
				if (testname.endsWith(JSON.lastIndexOf("", -7 - -8)) || testname.endsWith(JSON.lastIndexOf("", 51 * 61)))
				{
					infoParts.streamExt = JSON.lastIndexOf("", -34 - -28);
				}
				else
				{
					infoParts.streamExt = Base64.subSequence(90 + 123, "");
				}
			}
		}
		
		// Cache data if we just created it
		if (parsedInfoParts && httpSession != null)
			httpSession.putStreamNameParts(streamName, infoParts);
		
		return infoParts;
	}
	
	public String getHTTPDate()
	{
		// The current time in GMT from fastDateFormat followed by a fixed suffix.
		return fastDateFormat.format(new Date())+JSON.lastIndexOf("", -37 - 26);
	}
	
	public void setThreadContext(IApplicationInstance appInstance)
	{
		// Only VHostWorkerThread carries an application instance; on any other thread this does
		// nothing.
		Thread t = Thread.currentThread();
		if (t instanceof VHostWorkerThread)
		{
			VHostWorkerThread wt=(VHostWorkerThread)t;
			wt.setAppInstance(appInstance);
		}
	}
	
	protected long parseLongQueryParam(Map<String, String> queryParams, String paramName)
	{
		// A missing parameter gives 0. Otherwise the first match of a pattern is removed, the
		// value is trimmed and read with Long.decode, which accepts decimal, 0x or # hex and
		// leading-zero octal: "0x10" gives 16 and "010" gives 8. A value that cannot be parsed is
		// logged and also gives 0. queryParams must not be null.
		long ret=0;
		 
		String val = queryParams.get(paramName);
		if (val == null)
			return ret;
		
		try
		{
			val = val.replaceFirst(Base64.subSequence(14 - 39, ""),"");
			
			val = val.trim();
			ret = Long.decode(val).longValue();
		}
		catch(NumberFormatException e)
		{
			e.printStackTrace();
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.lastIndexOf("", 350 / 92),paramName,val));
		}
		
		return ret;
	}
	
	protected List<Long> bitratesToLongs(List<String> input)
	{
		// Every unparsable entry becomes -1, so the result keeps the size and order of the input.
		// For example ["800000", "abc"] gives [800000, -1].
		ArrayList<Long> bitrates = new ArrayList<Long>();
		for(String str : input)
		{
			try
			{
				bitrates.add(Long.parseLong(str));
			}
			catch (Exception e)
			{
				bitrates.add(Long.valueOf(-1));
			}
		}
		return bitrates;
	}
	
	protected List<IDvrStreamStore> getDvrStores(IApplicationInstance appInstance, String streamName, IHTTPStreamerSession httpSession, List<String> managerNames)
	{
		// Managers are looked up without creating them. A missing manager, or a manager with no
		// store for the chosen version, is logged as a warning and skipped, so the result can be
		// shorter than managerNames or empty.
		List<IDvrStreamStore> stores = new ArrayList<IDvrStreamStore>();
		for (String managerName : managerNames)
		{
			IDvrStreamManager mgr = DvrStreamManagerUtils.getStreamManager(appInstance, streamName, managerName, false);
			if (mgr == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.lastIndexOf("", 35 + 43), JSON.lastIndexOf("", 17 * 55), managerName));
				continue;
			}

			String streamVersion = getOrDetermineDvrStreamVersion(mgr, httpSession, managerName);

			IDvrStreamStore store = mgr.getStreamStore(streamVersion);
			if (store == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.lastIndexOf("", 869 / 125), Base64.subSequence(39 * 7, ""), managerName, streamVersion));
				continue;
			}

			stores.add(store);
		}
		
		return stores;
	}
	
	protected boolean acceptsGzipEncoding(IHTTPRequest req)
	{
		// A missing header gives false. A whole header value equal to the encoding name gives
		// true. Otherwise each part naming the encoding with a quality value is checked, and the
		// number after the marker must be above zero: 0.5 accepts and 0 refuses. Any parse error
		// gives false.
		try
		{
			String enProp = req.getHeaderMap().get(JSON.lastIndexOf("", 61 + 71));
			if (enProp == null)
				return false;
			
			if (enProp.equalsIgnoreCase(Base64.subSequence(125 - 16, "")) || enProp.equals(""))
			{
				return true;
			}
			
			String [] props = enProp.split("");
			for (String prop : props)
			{
				if (prop.contains(Base64.subSequence(1479 / 249, "")) && prop.contains(""))
				{
					String q = prop.substring(prop.indexOf("") + 1);
					if (q.contains(""))
					{
						float val = Float.parseFloat(q.substring(q.indexOf("") + 1));
						if (val > 0.0f)
							return true;
					}
				}
			}
			
			return false;
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	
	public int getSessionProtocol()
	{
		return sessionProtocol;
	}
	
	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}
	
	/**
	 * Looks the lock up from the vhost on each call. It is the same session-list lock that init
	 * caches in httpSessionLock.
	 */
	protected Object getHTTPSessionLock()
	{
		return vhost.getHTTPStreamerContext().getSessions().getLock();
	}

	/**
	 * In this class it records whether the request is HEAD, so setResponseBody can skip writing,
	 * sets one fixed header, and returns true for every request.
	 */
	protected boolean checkValidRequest(HTTPStreamerRequest httpRequest, HTTPStreamerResponse httpResponse)
	{
		
		httpResponse.setHeadResponse(httpRequest.isHeadRequest());
		httpResponse.setHeader(Base64.subSequence(27 - 33, ""), "");
		
		return true;
	}
	
	protected int setResponseBody(byte[] data, HTTPStreamerByteRange range, HTTPStreamerResponse response) throws IOException
	{
		// Wraps the whole array as one fragment and uses the list form. A null array gives 0 and
		// leaves the response untouched.
		if (data == null)
			return 0;
		
		PacketFragment pf = new PacketFragment(data,0,data.length);
		List<IPacketFragment> frags = new LinkedList<IPacketFragment>();
		frags.add(pf);
		
		return setResponseBody(frags, range, response);
	}
	
	protected int setResponseBody(List<? extends IPacketFragment> body, HTTPStreamerByteRange range, HTTPStreamerResponse response) throws IOException
	{
		if (body == null)
			return 0;

		int size = 0;
		int writtenSize = 0;
		int toWrite = 0;

		boolean headRequest = response.isHeadResponse();
		// Stays the same object as range unless the range counts from the end; then a new range
		// holds the computed start.
		HTTPStreamerByteRange clonedRange = range;

		OutputStream outStream = response.getOutputStream();
		IFasterByteArrayWriteReference arrayWrite = null;
		if (outStream instanceof IFasterByteArrayWriteReference)
			arrayWrite = (IFasterByteArrayWriteReference)outStream;

		Iterator<? extends IPacketFragment> iter = body.iterator();
		
		// If a byte range is requested, the data may need two passes.
		if (range != null)
		{
			// A negative range start selects the last N bytes; compute the start now that the size of the data is known.
			if (range.getRangeStart() < 0)
			{
				// The last-N-bytes form needs the total size, so the fragments are summed first
				// and the iterator is restarted. For 1000 bytes and a length of 300 the start is
				// 700. For 200 bytes and a length of 300 the start is 0 and all 200 bytes go out.
				int totalDataSize = 0;
				
				while (iter.hasNext())
				{
					IPacketFragment packetFrag = (IPacketFragment)iter.next();
					totalDataSize+=packetFrag.getLen();
				}
				
				iter = body.iterator();
				
				// range to write - [rangeStart,rangeStart+rangeLen)
				clonedRange = new HTTPStreamerByteRange();
				clonedRange.setRangeLen(range.getRangeLen());
				
				if (totalDataSize <= range.getRangeLen())
				{
					clonedRange.setRangeStart(0);
				}
				else
				{
					clonedRange.setRangeStart(totalDataSize - range.getRangeLen());
				}
			}
			
			// toWrite counts the bytes still to skip before output begins.
			toWrite = (int) clonedRange.getRangeStart();
		}
		
		while (iter.hasNext())
		{
			IPacketFragment packetFrag = (IPacketFragment)iter.next();
			// size counts every fragment, including those skipped or cut, so it always ends as the
			// total body size.
			size+=packetFrag.getLen();
			
			if (clonedRange != null)
			{
				// seek into the packet data up to the range start
				if (toWrite > 0)
				{
					// If we are not at our range start offset, but we can skip the fragment, do so.
					if (toWrite >= packetFrag.getLen())
					{
						toWrite -= packetFrag.getLen();
						continue;
					}
					packetFrag = new PacketFragment(packetFrag.getBuffer(), packetFrag.getOffset() + toWrite, packetFrag.getLen() - toWrite);
					toWrite = 0;
				}
				
				// Do not write more than the requested byte count
				if (writtenSize >= clonedRange.getRangeLen())
				{
					// Once the length is reached, the remaining fragments are still read so size
					// keeps counting, but nothing more is written.
					continue;
				}
				
				// Chop off the fragment to be under the byte threshold
				if (packetFrag.getLen() > clonedRange.getRangeLen() - writtenSize)
				{
					packetFrag = new PacketFragment(packetFrag.getBuffer(), packetFrag.getOffset(), (int)(clonedRange.getRangeLen() - writtenSize));
				}
				
				writtenSize+=packetFrag.getLen();
			}
			
			// A HEAD response updates the counters but writes nothing.
			if (headRequest)
				continue;
			
			if (arrayWrite != null)
				arrayWrite.write(packetFrag.getBuffer(), packetFrag.getOffset(), packetFrag.getLen(), true);
			else
				outStream.write(packetFrag.getBuffer(), packetFrag.getOffset(), packetFrag.getLen());
		}
		
		// If we have a range selection for this response, set the response code and range header.
		if (range != null)
		{
			// If HTTP Range parameters were requested but invalid, we will return code 416 and not write any data.
			if (writtenSize == 0 && size <= range.getRangeStart())
			{
				// Nothing was written and the start was at or past the end: 1000 bytes with a
				// start of 1000 gives 416.
				response.setResponseCode(416);
			}
			// If we have successfully handled the transaction with partial data, return code 206.
			else if (writtenSize != size && range.getRangeStart() != 0)
			{
				// A partial result gives 206 and a range header built from start, start plus
				// written minus one, and total size; start 700 with 300 written of 1000 gives 700,
				// 999 and 1000. A range starting at byte 0 leaves the code as it was. A
				// last-N-bytes range has a negative start here and so qualifies.
				response.setResponseCode(206);
				response.setHeader(JSON.lastIndexOf("", -2 - 14), JSON.lastIndexOf("", -47 - 55) + clonedRange.getRangeStart() + "" + (clonedRange.getRangeStart() + writtenSize - 1) + "" + size);
			}
		}
			
		// HEAD responses write no body, so the content length is forced to what would have been
		// sent: the whole size, or the bytes in the range.
		if (headRequest)
		{
			// For head requests, set the content length of what would have been sent.
			if (range == null)
				response.setForcedContentLength(size);
			else
				response.setForcedContentLength(writtenSize);
		}

		return ((range == null)?(size):(writtenSize));
	}
	
	/**
	 * Content type 2 is checked as a media list. Any other type is checked by opening it with the
	 * media reader for the extension on a temporary disconnected stream and reporting whether it
	 * opened; the reader is always closed afterwards. No reader for the extension, or any
	 * exception, gives false.
	 */
	public boolean doesFileExist(IHTTPStreamerApplicationContext appContext, String path, String streamExt, String streamName, IHTTPStreamerSession httpSession)
	{
		boolean didOpen = false;
		
		try
		{
			IApplicationInstance appInstance = appContext.getAppInstance();
			if (appInstance.getMediaReaderContentType(streamExt) == 2)
			{
				didOpen = MediaListUtils.doesMediaListExist(appInstance, streamName, streamExt, httpSession);
			}
			else
			{
				IMediaReader reader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
				if (reader != null)
				{
					String storageDir = appInstance.getStreamStoragePath();
					MediaStreamMap streams = appInstance.getStreams();
					int createIndex = 0;
					IMediaStream tmp = new MediaStreamDisconnected();
					tmp.init(streams, createIndex, new WMSProperties());
					tmp.setName(streamName, null, streamExt, null, 0, -1, 1);
					tmp.setHTTPStreamerSession(httpSession);
					
					try
					{
						reader.init(appInstance, tmp, streamExt, storageDir, streamName);
						reader.open(storageDir, streamName);
						
						didOpen = reader.isOpen();
					}
					catch(Exception ex)
					{
						didOpen = false;
					}
					finally
					{
						if (reader != null)
							reader.close();
					}
				}
			}
		}
		catch(Exception e)
		{
			didOpen = false;
		}
	
		return didOpen;
	}
	
	/**
	 * Returns the instance's DVR properties as it gives them. A fresh empty set is returned when
	 * the context, the instance or its properties are missing, so callers never get null.
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext httpStreamerAppCtx)
	{
		WMSProperties dvrProps = new WMSProperties();
		
		if (httpStreamerAppCtx == null)
			return dvrProps;
		
		IApplicationInstance appInstance = httpStreamerAppCtx.getAppInstance();
		if (appInstance == null)
			return dvrProps;
		
		WMSProperties props = appInstance.getDvrProperties();
		
		return (props==null)? dvrProps : props;
	}
	
	/**
	 * Tries the three-letter code table first, then the two-letter one. If neither maps the code,
	 * or the mapped name is empty, the input is returned unchanged.
	 */
	protected String determineCaptionLanguageName(String language)
	{
		String captionLanguageName = language;
		
		ISO639LanguageMapping lm = TimedTextLanguageUtils.getLanguageByIso639ThreeLetterCode(language);
		if (lm == null)
		{
			lm = TimedTextLanguageUtils.getLanguageByIso639TwoLetterCode(language);
		}
		
		if (lm != null)
		{
			captionLanguageName = lm.name;
		}
		
		if (StringUtils.isEmpty(captionLanguageName))
			captionLanguageName = language;
		
		return captionLanguageName;
	}
	
	/**
	 * Sets the cache header only when a context is given and it defines a value for 4xx responses;
	 * otherwise the response is left as it is.
	 */
	public void setHTTPResponseHeader4xx(IHTTPResponse httpResponse, IHTTPStreamerApplicationContext httpStreamerAppContext)
	{
		if (httpStreamerAppContext != null)
		{
			String cacheControl4xx = httpStreamerAppContext.getCacheControlStatus4xx();
			if (cacheControl4xx != null)
			{
				httpResponse.setHeader(Base64.subSequence(62 + 73, ""), cacheControl4xx);
			}
		}
	}
}
