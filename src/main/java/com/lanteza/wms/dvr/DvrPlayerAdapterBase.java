/*
 * Reads all settings from the application instance's dvr properties. Playlist requests come from a
 * delegate class that those properties may name. A single store is ready when getEntries finds at
 * least one entry for the request, using channel type 9 when the store has video and 8 otherwise;
 * a list of stores is ready only when every store is. Entry lists become shifted entries through a
 * multi-bitrate alignment found from the session, and durations and bitrates are computed from
 * entry lists.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrPlaylistRequestDelegateFactory;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The common part of the players of recorded dvr streams: selects the manifest entries of a playlist request.
 */
public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter
{
	private static final Class<DvrPlayerAdapterBase> logClass = DvrPlayerAdapterBase.class;

	/**
	 * Turns on the info log in dvrEntriesToShiftedEntries; it is read again on each call and
	 * defaults to false.
	 */
	public static final String PROP_DEBUG = "dvrPlayerDebug";
	public static final String PROP_MBR_DEBUG_ON_EMPTY_SHIFTED_ENTRIES = "dvrMbrDebugOnEmptyShiftedEntries";
	/**
	 * Names the delegate class; when it is unset or empty, or the factory returns null, the base
	 * delegate is used.
	 */
	public static final String PROP_PLAYLIST_REQUEST_DELEGATE = "dvrPlaylistRequestDelegateClass";

	// number of chunks used to measure the bitrate of a stream
	protected int bitrateChunkCount = 10;

	/**
	 * Never returns null: a new empty property set is returned when the context, instance or dvr
	 * properties are missing, so anything set on that set is not kept.
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appCtx)
	{
		WMSProperties dvrProps = new WMSProperties();
		if (appCtx == null)
			return dvrProps;

		IApplicationInstance appInstance = appCtx.getAppInstance();
		if (appInstance == null)
			return dvrProps;

		WMSProperties appDvrProps = appInstance.getDvrProperties();
		return (appDvrProps == null) ? dvrProps : appDvrProps;
	}

	protected boolean isDebug(IHTTPStreamerApplicationContext appCtx)
	{
		return getDvrProperties(appCtx).getPropertyBoolean(PROP_DEBUG, false);
	}

	protected boolean isMbrDebugOnEmptyShiftedEntries(IHTTPStreamerApplicationContext appCtx)
	{
		return getDvrProperties(appCtx).getPropertyBoolean(PROP_MBR_DEBUG_ON_EMPTY_SHIFTED_ENTRIES, false);
	}

	/**
	 * Consults the properties and the factory on every call, so each playlist request gets its
	 * delegate afresh.
	 */
	protected DvrBasePlaylistRequestDelegate getPlaylistRequestDelegate(IHTTPStreamerApplicationContext appCtx)
	{
		DvrBasePlaylistRequestDelegate delegate = null;
		String delegateClass = getDvrProperties(appCtx).getPropertyStr(PROP_PLAYLIST_REQUEST_DELEGATE, null);
		if (!StringUtils.isEmpty(delegateClass))
			delegate = DvrPlaylistRequestDelegateFactory.createInstance(delegateClass);
		if (delegate == null)
			delegate = new DvrBasePlaylistRequestDelegate();
		return delegate;
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store, Map<String, String> urlParams)
	{
		return getPlaylistRequestDelegate(appCtx).getDvrPlaylistRequest(appCtx, store, urlParams);
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, List<IDvrStreamStore> stores, Map<String, String> urlParams)
	{
		return getPlaylistRequestDelegate(appCtx).getDvrPlaylistRequest(appCtx, stores, urlParams);
	}

	/**
	 * The request is converted to dvr time before the lookup, and the entries found are dropped
	 * once their count is known.
	 */
	public boolean isPlaylistReady(IDvrStreamStore store, DvrPlaylistRequest playlistRequest)
	{
		if (store == null || !store.isLoaded())
			return false;

		List<DvrManifestEntry> entries = getEntries(store, playlistRequest, true);
		return (entries != null && !entries.isEmpty());
	}

	/**
	 * A null or empty list is not ready; the loop stops at the first store that is not ready.
	 */
	public boolean isPlaylistReady(List<IDvrStreamStore> stores, DvrPlaylistRequest playlistRequest)
	{
		if (stores == null || stores.isEmpty())
			return false;

		for (IDvrStreamStore store : stores)
		{
			if (!isPlaylistReady(store, playlistRequest))
				return false;
		}
		return true;
	}

	/**
	 * The versioned name of the stream to play: the given name when the manager holds that version, else its default streaming store.
	 */
	public String determineStreamVersion(IDvrStreamManager dvrStreamManager, String streamName)
	{
		if (dvrStreamManager == null)
			return null;

		// Keeps the name only when it ends in a numeric version and the manager has that store:
		// "live.2" is kept if stored, while a bare "live" parses to -1 and falls through to the
		// default store.
		if (streamName != null && DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName) >= 0 && dvrStreamManager.getStreamStore(streamName) != null)
			return streamName;

		IDvrStreamStore store = dvrStreamManager.getDefaultStreamingStore();
		return (store == null) ? null : store.getStreamName();
	}

	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession)
	{
		if (httpSession == null)
			return null;

		DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
		if (dvrSessionInfo == null)
			return null;

		// A missing session, missing dvr info or empty id each give null, meaning no alignment.
		String alignmentId = dvrSessionInfo.getPlaylistAlignmentId();
		if (StringUtils.isEmpty(alignmentId))
			return null;

		return DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(alignmentId);
	}

	/**
	 * Gives the channel type that getEntries reads when the caller has not chosen one.
	 */
	protected int chooseEntryType(IDvrStreamStore store)
	{
		return store.hasVideo() ? 9 : 8;
	}

	protected List<DvrManifestEntry> getEntries(IDvrStreamStore store, DvrPlaylistRequest playlistRequest, boolean convertTimeScale)
	{
		if (store == null)
			return new ArrayList<DvrManifestEntry>();

		return getEntries(chooseEntryType(store), store, playlistRequest, convertTimeScale);
	}

	/**
	 * The entries of the given type that the playlist request covers; the request is first turned to dvr time when asked.
	 */
	protected List<DvrManifestEntry> getEntries(int type, IDvrStreamStore store, DvrPlaylistRequest playlistRequest, boolean convertTimeScale)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		// A missing store, manifest or channel gives an empty list, never null.
		if (store == null || store.getManifest() == null)
			return entries;

		DvrChannelManifest channel = store.getManifest().getManifestChannel(type);
		if (channel == null)
			return entries;

		DvrPlaylistRequest request = playlistRequest;
		// Callers passing false must already hold a request in dvr time.
		if (request != null && convertTimeScale)
			request = DvrTimeScaleUtils.convertToDvrTimeScale(store, request);

		// With no request the whole channel is returned: live entries for a live store, else
		// recorded ones.
		if (request == null)
			return store.isLive() ? channel.getLiveEntries() : channel.getRecordedEntries();

		// An explicit end always reads recorded entries, even on a live store; an open end reads
		// live entries only when the store is live.
		long start = channel.expandStartTime(request.getPlaylistStart());
		if (request.hasSpecifiedEnd())
			entries = channel.getRecordedEntries(start, request.getPlaylistEnd());
		else if (store.isLive())
			entries = channel.getLiveEntries(start);
		else
			entries = channel.getRecordedEntries(start);

		return entries;
	}

	/**
	 * Gives each entry its playlist index: the store index, or the aligned index when a multi-bitrate alignment is given.
	 */
	protected List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store, List<DvrManifestEntry> entries, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment alignment)
	{
		List<DvrMbrShiftedEntry> shiftedEntries = new ArrayList<DvrMbrShiftedEntry>();
		if (entries == null)
			return shiftedEntries;

		for (DvrManifestEntry entry : entries)
		{
			// With an alignment, entries that it gives a negative playlist index are dropped, so
			// the result can be shorter than the input.
			long index = entry.getIndex();
			if (alignment != null)
			{
				index = alignment.getPlaylistIndexByStoreIndex(store, entry.getIndex());
				if (index < 0)
					continue;
			}
			// Start and stop are the entry's own timecodes; only the index is shifted.
			shiftedEntries.add(new DvrMbrShiftedEntry(store, entry, index, entry.getStartTimecode(), entry.getStopTimecode()));
		}

		// Logs kept against input, e.g. "8 of 10" when two entries had no aligned index.
		if (isDebug(appCtx))
			WMSLoggerFactory.getLogger(logClass).info("DvrPlayerAdapterBase.dvrEntriesToShiftedEntries[" + store.getContextStr() + "]: " + playlistRequest + ": " + shiftedEntries.size() + " of " + entries.size());

		return shiftedEntries;
	}

	protected void logDetailsWhenShiftingFails(IDvrStreamStore store, List<DvrManifestEntry> entries, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment alignment)
	{
		// Logs at warn level whatever the debug property says.
		WMSLoggerFactory.getLogger(logClass).warn("DvrPlayerAdapterBase.dvrEntriesToShiftedEntries[" + store.getContextStr() + "]: no entries after shifting: request:" + playlistRequest + " entries:" + entries + " alignment:" + alignment);
	}

	protected long calculateDuration(List<DvrMbrShiftedEntry> shiftedEntries)
	{
		if (shiftedEntries == null || shiftedEntries.isEmpty())
			return 0;

		// Takes the list as time-ordered: a first start of 1000 and a last stop of 7000 give 6000.
		return shiftedEntries.get(shiftedEntries.size() - 1).stop - shiftedEntries.get(0).start;
	}

	/**
	 * The mean bitrate (bits per second) of the given chunk entries.
	 */
	protected int calcBitrate(List<DvrManifestEntry> entries)
	{
		if (entries == null || entries.isEmpty())
			return 0;

		long totalBytes = 0;
		long totalDuration = 0;
		for (DvrManifestEntry entry : entries)
		{
			// Entries that are not chunk entries, and chunk entries without an artifact, add
			// neither bytes nor duration.
			if (!(entry instanceof DvrManifestChunkEntry))
				continue;
			DvrChunkArtifact artifact = ((DvrManifestChunkEntry)entry).getDvrArtifact();
			if (artifact == null)
				continue;
			totalBytes += artifact.size;
			totalDuration += entry.getDuration();
		}

		// Guards the division, so a list with no usable entries gives 0.
		if (totalDuration <= 0)
			return 0;

		// Times 8 gives bits and times 1000 treats the duration as milliseconds: 250000 bytes over
		// 10000 gives 200000.
		return (int)((totalBytes * 8L * 1000L) / totalDuration);
	}

	public int calcBitrate(IDvrStreamStore store, int type, long timecode)
	{
		if (store == null)
			return 0;

		// Measures over at most bitrateChunkCount recorded entries of the type, starting at the
		// timecode.
		return calcBitrate(store.getRecordedEntriesWithLimit(type, timecode, bitrateChunkCount));
	}

	protected DvrBaseEncryptionInfoDelegate getChunkEncryptionDelegate(IDvrStreamStore store)
	{
		if (store == null)
			return null;

		IDvrStreamManager dvrManager = store.getDvrManager();
		// Only a DvrStreamManagerBase manager supplies an encryption delegate; any other manager
		// gives null.
		if (dvrManager instanceof DvrStreamManagerBase)
			return ((DvrStreamManagerBase)dvrManager).getEncryptionDelegate();
		return null;
	}

	protected UUIDDvrHeaderData getChunkHeader(DvrChunk dvrChunk)
	{
		return new DvrChunkToAMFPacketParser().extractHeaderInfo(dvrChunk);
	}
}
