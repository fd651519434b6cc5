/*
 * Holds the per-application settings for a Cupertino HTTP streamer and passes VOD lifecycle events
 * on to registered listeners. init first initialises the base class, then reads each setting from
 * the application properties, passing the field's current value as the fallback, and finally
 * merges extra HTTP headers and query-string removal entries into base-class state. Listeners live
 * in a set guarded by its own monitor; each notify method copies the set under that lock and calls
 * the listeners from the copy, so a listener can register or unregister others without disturbing
 * the loop in progress. An exception from one listener is logged and the remaining listeners are
 * still called. A few tri-state settings get their default from the configured EXT-X-VERSION value
 * when they are left unset.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase
{
	private boolean autoCreateMultibitratePlaylist = false;
	private boolean useCalculatedVideoBitrate = true;
	private boolean useCalculatedAudioBitrate = true;
	/**
	 * init recomputes this from the two use-calculated flags, so its initial value and any earlier
	 * setter call only count until init runs.
	 */
	private boolean calculatePlaylistBitrates = true;
	private boolean calculateCodecs = true;
	private boolean calculateResolution = true;
	
	private boolean relativePlaylistPlaylists = true;
	private boolean relativePlaylistItems = true;

	/**
	 * Candidate EXT-X-VERSION values. extXVersion decides the defaults returned by
	 * getCodecStringFormatId and isFloatingPointDurations when those settings are not configured.
	 */
	public static final int EXTXVERSION3 = 3;
	public static final int EXTXVERSION4 = 4;
	public static final int EXTXVERSION5 = 5;
	public static final int EXTXVERSIONDEFAULT = EXTXVERSION3;

	private int extXVersion = EXTXVERSIONDEFAULT;
	/**
	 * The three playlist type strings stay null unless a property or setter supplies them; nothing
	 * in this class reads them.
	 */
	private String dvrPlaylistType = null;
	private String livePlaylistType = null;
	private String vodPlaylistType = null;

	private boolean enableDataEvents = true;
	
	private boolean onChunkStartResetCounter = false;

	private int defaultVideoBitrate = 250000;
	private int defaultAudioBitrate = 64000;
	private int maxCalulatedAudioBitrate = 0;
	private int maxCalulatedVideoBitrate = 0;
	private int bitrateAdjustmentFactor = 110;
	private String playlistHostDomain = null;
	/**
	 * Starts with a value from the string helper, and init replaces it only when the matching
	 * property is present.
	 */
	private String playlistHostProtocol = Base64.subSequence(78 - 55, "");

	/**
	 * Cache-control values for playlists, encryption keys and media chunks, each replaceable by a
	 * property in init or by its setter.
	 */
	private String cacheControlPlaylist = Base64.subSequence(47 - -12, "");
	private String cacheControlEncKey = Base64.subSequence(24 + 110, "");
	private String cacheControlMediaChunk = JSON.lastIndexOf("", 44 + 109);
	
	/**
	 * Names used for the chunk list and the subtitle lists and group; each can be overridden by a
	 * property.
	 */
	private String chunklistName = JSON.lastIndexOf("", 341 / 50);
	private String subtitleListName = Base64.subSequence(380 / 74, "");
	private String subtitleChunkListName = Base64.subSequence(551 / 162, "");
	private String subtitleGroupName = Base64.subSequence(34 - 8, "");

	private boolean enableOnEncKey = false;
	// 0 = not configured, 1 = enabled, -1 = disabled
	private int floatingPointDurations = 0;
	/**
	 * 0 means not configured; getCodecStringFormatId then derives the value from extXVersion.
	 */
	private int codecStringFormatId = 0;

	private boolean packetizeAllStreamsAsTS = false;
	// 0 = not configured, 1 = enabled, -1 = disabled
	private int vodPlaylistAllowCaching = 0;
	
	/**
	 * Registered VOD listeners. As a HashSet it holds a listener that is equal to one already
	 * present only once and gives no call order; every access synchronizes on the set itself.
	 */
	private Set<IHTTPStreamerCupertinoVODActionNotify> vodActionNotifies = new HashSet<IHTTPStreamerCupertinoVODActionNotify>();
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		// The base class is initialised before any setting of this class is read.
		super.init(appInstance, httpStreamerItem);
		
		WMSProperties props = getProperties();
		
		// Each read passes the field's current value as the default, so a missing key leaves the
		// initial value in place.
		defaultVideoBitrate = props.getPropertyInt(Base64.subSequence(-14 + 70, ""), defaultVideoBitrate);
		maxCalulatedVideoBitrate = props.getPropertyInt(JSON.lastIndexOf("", 5 + 108), maxCalulatedVideoBitrate);

		defaultAudioBitrate = props.getPropertyInt(JSON.lastIndexOf("", 50 - -15), defaultAudioBitrate);
		maxCalulatedAudioBitrate = props.getPropertyInt(JSON.lastIndexOf("", 14 - 12), maxCalulatedAudioBitrate);
		
		bitrateAdjustmentFactor = props.getPropertyInt(JSON.lastIndexOf("", 3 * 55), bitrateAdjustmentFactor);
		
		autoCreateMultibitratePlaylist = props.getPropertyBoolean(Base64.subSequence(48 + 27, ""), autoCreateMultibitratePlaylist);
		
		useCalculatedVideoBitrate = props.getPropertyBoolean(Base64.subSequence(791 / 191, ""), useCalculatedVideoBitrate);
		useCalculatedAudioBitrate = props.getPropertyBoolean(Base64.subSequence(59 * 23, ""), useCalculatedAudioBitrate);

		relativePlaylistPlaylists = props.getPropertyBoolean(JSON.lastIndexOf("", 824 / 200), relativePlaylistPlaylists);
		relativePlaylistItems = props.getPropertyBoolean(JSON.lastIndexOf("", 52 - 50), relativePlaylistItems);
		
		enableOnEncKey = props.getPropertyBoolean(Base64.subSequence(89 - 21, ""), enableOnEncKey);
		
		enableDataEvents = props.getPropertyBoolean(Base64.subSequence(-63 - -9, ""), enableDataEvents);
		onChunkStartResetCounter = props.getPropertyBoolean(JSON.lastIndexOf("", 59 * 29), onChunkStartResetCounter);
		calculateCodecs = props.getPropertyBoolean(Base64.subSequence(651 / 142, ""), calculateCodecs);
		calculateResolution = props.getPropertyBoolean(JSON.lastIndexOf("", 30 - 51), calculateResolution);

		playlistHostDomain = props.getPropertyStr(JSON.lastIndexOf("", 25 * 59), playlistHostDomain);
		playlistHostProtocol = props.getPropertyStr(JSON.lastIndexOf("", 36 + 78), playlistHostProtocol);
		
		dvrPlaylistType = props.getPropertyStr(Base64.subSequence(25 * 41, ""), dvrPlaylistType);
		livePlaylistType = props.getPropertyStr(JSON.lastIndexOf("", 77 + 75), livePlaylistType);
		vodPlaylistType = props.getPropertyStr(JSON.lastIndexOf("", 707 / 203), vodPlaylistType);
		
		cacheControlPlaylist = props.getPropertyStr(Base64.subSequence(892 / 138, ""), cacheControlPlaylist);
		cacheControlEncKey = props.getPropertyStr(Base64.subSequence(1330 / 203, ""), cacheControlEncKey);
		cacheControlMediaChunk = props.getPropertyStr(JSON.lastIndexOf("", 106 + 114), cacheControlMediaChunk);
		
		chunklistName = props.getPropertyStr(Base64.subSequence(41 * 17, ""), chunklistName);
		subtitleListName = props.getPropertyStr(JSON.lastIndexOf("", 57 * 11), subtitleListName);
		subtitleChunkListName = props.getPropertyStr(JSON.lastIndexOf("", 1174 / 228), subtitleChunkListName);
		subtitleGroupName = props.getPropertyStr(Base64.subSequence(110 - 51, ""), subtitleGroupName);
		
		extXVersion = props.getPropertyInt(JSON.lastIndexOf("", 131 / 43), extXVersion);
		
		packetizeAllStreamsAsTS = props.getPropertyBoolean(JSON.lastIndexOf("", 55 * 9), packetizeAllStreamsAsTS);
		
		// Derived after both flags are read: video false and audio true gives true, and only both
		// false gives false. This overwrites any earlier setCalculatePlaylistBitrates call.
		calculatePlaylistBitrates = useCalculatedVideoBitrate || useCalculatedAudioBitrate;

		// The containsKey check keeps the tri-state: with no key the field stays 0 and the
		// getter's default applies; a true value stores 1 and a false value stores -1.
		if (props.containsKey(JSON.lastIndexOf("", 11 * 11)))
			vodPlaylistAllowCaching = props.getPropertyBoolean(Base64.subSequence(114 + 25, ""), false)?1:-1;
		
		if (props.containsKey(Base64.subSequence(44 - -60, "")))
			floatingPointDurations = props.getPropertyBoolean(Base64.subSequence(56 - 6, ""), false)?1:-1;
		
		// A present key is read as an int with 1 as the fallback; a configured 0 is still treated
		// as "not configured" by getCodecStringFormatId.
		if (props.containsKey(JSON.lastIndexOf("", 3 * 13)))
			codecStringFormatId = props.getPropertyInt(Base64.subSequence(7 * 23, ""), 1);
		
		// Extra headers come as one string that is expanded into a map; putAll replaces any
		// base-class header with the same name. A missing property skips the merge.
		String userCupertinoHTTPHeadersStr = props.getPropertyStr(Base64.subSequence(-27 - 51, ""), null);
		if (userCupertinoHTTPHeadersStr != null) {
			Map<String, String> headers = expandHTTPHeadersStr(userCupertinoHTTPHeadersStr);
			super.userHTTPHeaders.putAll(headers);
		}
		
		// Query-string removal entries are added through the base-class helper only when the
		// property is set.
		String userQueryStrRemoveStr = props.getPropertyStr(Base64.subSequence(280 / 51, ""), null);
		if (userQueryStrRemoveStr != null) {
			this.addQueryStrRemoveStr(userQueryStrRemoveStr);
		}		
	}

	/**
	 * Registration is safe from any thread. Adding the same listener twice keeps one entry, so it
	 * is notified once per event.
	 */
	public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener)
	{
		synchronized (vodActionNotifies)
		{
			vodActionNotifies.add(listener);
		}
	}

	/**
	 * Returns true only if the listener was registered; it is then no longer included in later
	 * snapshots.
	 */
	public boolean removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener)
	{
		synchronized (vodActionNotifies)
		{
			return vodActionNotifies.remove(listener);
		}
	}
	
	// Returns a copy of the registered listeners, or null if there are none
	private final List<IHTTPStreamerCupertinoVODActionNotify> snapshotVODActionListeners() {
		// Returning null instead of an empty list avoids an allocation when no listener is
		// registered, so every caller must check for null.
		List<IHTTPStreamerCupertinoVODActionNotify> snapshot = null;
		// The copy is taken under the lock so that the listeners run outside it; a listener that
		// calls add or remove then only affects later events.
		synchronized (vodActionNotifies) {
			if (vodActionNotifies.size() > 0) {
				snapshot = new ArrayList<IHTTPStreamerCupertinoVODActionNotify>(vodActionNotifies);
			}
		}
		return snapshot;
	}
	
	/**
	 * Calls onCreate on each listener in the snapshot, in the set's unspecified order. An
	 * Exception from one listener is logged with its text and the loop moves on; an Error is not
	 * caught and ends the loop.
	 */
	public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String urlPlaylist, String urlNoCookies, String uri)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> snapshot = snapshotVODActionListeners();
		if (snapshot != null) {
			for (IHTTPStreamerCupertinoVODActionNotify listener : snapshot) {
				try {
					listener.onCreate(index, appContext, httpStreamerSession, urlPlaylist, urlNoCookies, uri);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.subSequence(492 / 124, "")+e.toString());
				}
			}
		}
	}

	/**
	 * Same snapshot-and-isolate pattern as notifyVODListenerOnCreate, calling onInit with the same
	 * arguments.
	 */
	public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String urlPlaylist, String urlNoCookies, String uri)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> snapshot = snapshotVODActionListeners();
		if (snapshot != null) {
			for (IHTTPStreamerCupertinoVODActionNotify listener : snapshot) {
				try {
					listener.onInit(index, appContext, httpStreamerSession, urlPlaylist, urlNoCookies, uri);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.subSequence(33 - 34, "")+e.toString());
				}
			}
		}
	}
	
	/**
	 * Calls onOpen on each snapshot listener; a failing listener is logged and skipped.
	 */
	public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String urlPlaylist, String urlNoCookies, String uri)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> snapshot = snapshotVODActionListeners();
		if (snapshot != null) {
			for (IHTTPStreamerCupertinoVODActionNotify listener : snapshot) {
				try {
					listener.onOpen(index, appContext, httpStreamerSession, urlPlaylist, urlNoCookies, uri);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.lastIndexOf("", 652 / 116)+e.toString());
				}
			}
		}
	}

	/**
	 * Calls onIndex on each snapshot listener, with the same per-listener exception handling.
	 */
	public void notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String urlPlaylist, String urlNoCookies, String uri)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> snapshot = snapshotVODActionListeners();
		if (snapshot != null) {
			for (IHTTPStreamerCupertinoVODActionNotify listener : snapshot) {
				try {
					listener.onIndex(index, appContext, httpStreamerSession, urlPlaylist, urlNoCookies, uri);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.subSequence(13 - 49, "")+e.toString());
				}
			}
		}
	}

	/**
	 * Calls onFillChunkStart for the chunk being filled; isThumbnail is passed through unchanged.
	 */
	public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isThumbnail)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> snapshot = snapshotVODActionListeners();
		if (snapshot != null) {
			for (IHTTPStreamerCupertinoVODActionNotify listener : snapshot) {
				try {
					listener.onFillChunkStart(index, indexItem, chunk, isThumbnail);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.lastIndexOf("", -30 - 12)+e.toString());
				}
			}
		}
	}

	/**
	 * Calls onFillChunkEnd for the chunk; like the start event, it covers every registered
	 * listener.
	 */
	public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isThumbnail)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> snapshot = snapshotVODActionListeners();
		if (snapshot != null) {
			for (IHTTPStreamerCupertinoVODActionNotify listener : snapshot) {
				try {
					listener.onFillChunkEnd(index, indexItem, chunk, isThumbnail);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.lastIndexOf("", 101 + 124)+e.toString());
				}
			}
		}
	}

	/**
	 * Only listeners that also implement IHTTPStreamerCupertinoVODActionNotify2 receive data
	 * packets; others are skipped without any log entry. The cast sits inside the try, so a
	 * failure in the extended callback is logged like the other events.
	 */
	public void notifyVODListenerOnFillChunkDataPacket(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isThumbnail, AMFPacket dataPacket, ID3Frames pendingID3Frames)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> snapshot = snapshotVODActionListeners();
		if (snapshot != null) {
			for (IHTTPStreamerCupertinoVODActionNotify listener : snapshot) {
				try {
					if (listener instanceof IHTTPStreamerCupertinoVODActionNotify2) {
						IHTTPStreamerCupertinoVODActionNotify2 listener2 = (IHTTPStreamerCupertinoVODActionNotify2) listener;
						listener2.onFillChunkDataPacket(index, indexItem, chunk, isThumbnail, dataPacket, pendingID3Frames);
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.subSequence(13 - 62, "")+e.toString());
				}
			}
		}
	}

	/**
	 * Calls onDestroy with the index alone; a listener is not removed after this call, so it stays
	 * registered for later indexes.
	 */
	public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex index)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> snapshot = snapshotVODActionListeners();
		if (snapshot != null) {
			for (IHTTPStreamerCupertinoVODActionNotify listener : snapshot) {
				try {
					listener.onDestroy(index);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.lastIndexOf("", -56 - 19)+e.toString());
				}
			}
		}
	}

	public boolean isAutoCreateMultibitratePlaylist()
	{
		return autoCreateMultibitratePlaylist;
	}

	/**
	 * Setters store values without any check; callers are responsible for sensible values.
	 */
	public void setAutoCreateMultibitratePlaylist(boolean autoCreateMultibitratePlaylist)
	{
		this.autoCreateMultibitratePlaylist = autoCreateMultibitratePlaylist;
	}

	public boolean isUseCalculatedVideoBitrate()
	{
		return useCalculatedVideoBitrate;
	}

	public void setUseCalculatedVideoBitrate(boolean useCalculatedVideoBitrate)
	{
		this.useCalculatedVideoBitrate = useCalculatedVideoBitrate;
	}

	public boolean isUseCalculatedAudioBitrate()
	{
		return useCalculatedAudioBitrate;
	}

	public void setUseCalculatedAudioBitrate(boolean useCalculatedAudioBitrate)
	{
		this.useCalculatedAudioBitrate = useCalculatedAudioBitrate;
	}

	/**
	 * Reflects the value computed in init unless the setter was called afterwards.
	 */
	public boolean isCalculatePlaylistBitrates()
	{
		return calculatePlaylistBitrates;
	}

	public void setCalculatePlaylistBitrates(boolean calculatePlaylistBitrates)
	{
		this.calculatePlaylistBitrates = calculatePlaylistBitrates;
	}

	public int getDefaultVideoBitrate()
	{
		return defaultVideoBitrate;
	}

	public void setDefaultVideoBitrate(int defaultVideoBitrate)
	{
		this.defaultVideoBitrate = defaultVideoBitrate;
	}

	public int getDefaultAudioBitrate()
	{
		return defaultAudioBitrate;
	}

	public void setDefaultAudioBitrate(int defaultAudioBitrate)
	{
		this.defaultAudioBitrate = defaultAudioBitrate;
	}

	/**
	 * 0 is the initial value here; this class does not read the maximum itself.
	 */
	public int getMaxCalulatedAudioBitrate()
	{
		return maxCalulatedAudioBitrate;
	}

	public void setMaxCalulatedAudioBitrate(int maxCalulatedAudioBitrate)
	{
		this.maxCalulatedAudioBitrate = maxCalulatedAudioBitrate;
	}

	public int getMaxCalulatedVideoBitrate()
	{
		return maxCalulatedVideoBitrate;
	}

	public void setMaxCalulatedVideoBitrate(int maxCalulatedVideoBitrate)
	{
		this.maxCalulatedVideoBitrate = maxCalulatedVideoBitrate;
	}

	public int getBitrateAdjustmentFactor()
	{
		return bitrateAdjustmentFactor;
	}

	/**
	 * Stored as given; this class applies no range or scaling.
	 */
	public void setBitrateAdjustmentFactor(int bitrateAdjustmentFactor)
	{
		this.bitrateAdjustmentFactor = bitrateAdjustmentFactor;
	}

	public String getPlaylistHostDomain()
	{
		return playlistHostDomain;
	}

	public void setPlaylistHostDomain(String playlistHostDomain)
	{
		this.playlistHostDomain = playlistHostDomain;
	}

	public boolean isCalculateCodecs()
	{
		return calculateCodecs;
	}

	public void setCalculateCodecs(boolean calculateCodecs)
	{
		this.calculateCodecs = calculateCodecs;
	}

	public boolean isCalculateResolution()
	{
		return calculateResolution;
	}

	public void setCalculateResolution(boolean calculateResolution)
	{
		this.calculateResolution = calculateResolution;
	}

	public boolean isRelativePlaylistPlaylists()
	{
		return relativePlaylistPlaylists;
	}

	public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylists)
	{
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}

	public boolean isRelativePlaylistItems()
	{
		return relativePlaylistItems;
	}

	public void setRelativePlaylistItems(boolean relativePlaylistItems)
	{
		this.relativePlaylistItems = relativePlaylistItems;
	}

	public String getPlaylistHostProtocol()
	{
		return playlistHostProtocol;
	}

	public void setPlaylistHostProtocol(String playlistHostProtocol)
	{
		this.playlistHostProtocol = playlistHostProtocol;
	}

	public int getExtXVersion()
	{
		return extXVersion;
	}

	/**
	 * Changing the version also changes what getCodecStringFormatId and isFloatingPointDurations
	 * return while those two settings are unconfigured.
	 */
	public void setExtXVersion(int extXVersion)
	{
		this.extXVersion = extXVersion;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlEncKey()
	{
		return cacheControlEncKey;
	}

	public void setCacheControlEncKey(String cacheControlEncKey)
	{
		this.cacheControlEncKey = cacheControlEncKey;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
		
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	public String getChunklistName()
	{
		return chunklistName;
	}

	public void setChunklistName(String chunklistName)
	{
		this.chunklistName = chunklistName;
	}

	public String getSubtitleListName()
	{
		return subtitleListName;
	}

	public void setSubtitleListName(String subtitleListName)
	{
		this.subtitleListName = subtitleListName;
	}

	public String getSubtitleChunkListName()
	{
		return subtitleChunkListName;
	}

	public void setSubtitleChunkListName(String subtitleChunkListName)
	{
		this.subtitleChunkListName = subtitleChunkListName;
	}

	public String getSubtitleGroupName()
	{
		return subtitleGroupName;
	}

	public void setSubtitleGroupName(String subtitleGroupName)
	{
		this.subtitleGroupName = subtitleGroupName;
	}

	public boolean isEnableOnEncKey()
	{
		return enableOnEncKey;
	}

	public void setEnableOnEncKey(boolean enableOnEncKey)
	{
		this.enableOnEncKey = enableOnEncKey;
	}
	
	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
	
	/**
	 * With no configured value, version 4 or higher gives 2 and lower gives 1. For example, the
	 * default version 3 gives 1 and version 5 gives 2; a configured value such as 3 is returned
	 * unchanged.
	 */
	public int getCodecStringFormatId()
	{
		if (codecStringFormatId == 0)
			return this.extXVersion >= 4 ? 2 : 1;
		return codecStringFormatId;
	}

	/**
	 * With no configured value, version 3 or higher gives true, so the default version 3 gives
	 * true and a version set to 2 gives false. A configured -1 gives false even at version 5.
	 */
	public boolean isFloatingPointDurations()
	{
		if (floatingPointDurations == 0)
			return extXVersion >= 3;
		return floatingPointDurations > 0;
	}
	
	/**
	 * There is no setter; only init can change this flag.
	 */
	public boolean isPacketizeAllStreamsAsTS()
	{
		return packetizeAllStreamsAsTS;
	}
	
	/**
	 * Returns the raw tri-state (0 not configured, 1 enabled, -1 disabled), leaving callers to
	 * decide what 0 means.
	 */
	public int getVODPlaylistAllowCaching()
	{
		return vodPlaylistAllowCaching;
	}
	
	/**
	 * Any int is stored as is; only 0, 1 and -1 match the meanings documented on the field.
	 */
	public void setVODPlaylistAllowCaching(int vodPlaylistAllowCaching)
	{
		this.vodPlaylistAllowCaching = vodPlaylistAllowCaching;
	}
	
	/**
	 * Returns null unless a property or the setter supplied a value.
	 */
	public String getDVRPlaylistType()
	{
		return dvrPlaylistType;
	}

	public void setDVRPlaylistType(String dvrPlaylistType)
	{
		this.dvrPlaylistType = dvrPlaylistType;
	}
	
	public String getLivePlaylistType()
	{
		return livePlaylistType;
	}

	public void setLivePlaylistType(String livePlaylistType)
	{
		this.livePlaylistType = livePlaylistType;
	}
	
	public String getVODPlaylistType()
	{
		return vodPlaylistType;
	}

	public void setVODPlaylistType(String vodPlaylistType)
	{
		this.vodPlaylistType = vodPlaylistType;
	}

}
