/*
 * Builds the default DvrPlaylistRequest for one DVR stream store or for a list of stores
 * (multi-bitrate), taking the start and end bounds from each store's manifest. Live stores get
 * only a start, from the first manifest entry; recorded stores also get an end, from the last
 * recorded entry. The time scale decides which timestamp of an entry is read: DVR time for a
 * single store, packet or UTC time for a list. -1 is the shared "no value" marker: the helpers
 * return it when a manifest or entry is missing, and callers then leave that bound unset. Logging
 * happens only when a boolean DVR property, defaulting to false, is set.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.mbr.DvrMbrUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrBasePlaylistRequestDelegate {
	
	private static final Class<DvrBasePlaylistRequestDelegate> logClass = DvrBasePlaylistRequestDelegate.class;

	public DvrBasePlaylistRequestDelegate() {
		super();
	}

	/**
	 * Single-store entry point: always uses DVR time and ignores urlParams; the result is null
	 * when the store is null or has no manifest.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store, Map<String,String> urlParams) {
		DvrPlaylistRequest playlistRequest = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, store);
		if (isDvrLoggingEnabled(appCtx)) {
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(35 * 3, ""),
					JSON.lastIndexOf("", 15 * 15),
					store.getContextStr(), playlistRequest));
		}
		return playlistRequest;
	}
	
	/**
	 * Reads a boolean with false as the default; getDvrProperties never returns null, so a missing
	 * context or application instance simply means logging is off.
	 */
	private final boolean isDvrLoggingEnabled(IHTTPStreamerApplicationContext appCtx) {
		WMSProperties dvrProps = getDvrProperties(appCtx);
		return dvrProps.getPropertyBoolean(JSON.lastIndexOf("", 1130 / 167), false);
	}

	/**
	 * Used for MBR.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, List<IDvrStreamStore> stores, Map<String,String> urlParams) {
		// The time scale is chosen first because it decides which timestamp every store's manifest
		// entries contribute to the bounds.
		DvrPlaylistRequest playlistRequest = getDefaultPlaylistRequest(chooseTimeScale(stores), stores);
		if (isDvrLoggingEnabled(appCtx)) {
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(72 - 7, ""), 
					Base64.subSequence(27 * 61, ""), 
					describeStores(stores),
					playlistRequest));
		}
		return playlistRequest;
	}
	
	/**
	 * Appends each store's context string followed by a fixed separator, so two stores give ctxA,
	 * sep, ctxB, sep in that order.
	 */
	private final Object describeStores(List<IDvrStreamStore> stores) {
		String out = "";
		for(IDvrStreamStore curStore : stores) {
			out += curStore.getContextStr() + Base64.subSequence(25 * 9, "");
		}
		out += "";
		return out;
	}

	/**
	 * A null store gives null; otherwise the store's live flag picks the live (start only) or
	 * recorded (start and end) builder.
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore store) {
		if (store == null) {
			return null;
		}
		if (isStoreLive(store)) {
			return getDefaultLivePlaylistRequest(timeScale, store);
		}
		return getDefaultRecordedPlaylistRequest(timeScale, store);
	}
	

	/**
	 * Only a start bound is set, so the request stays open-ended for a live stream; with no first
	 * entry the request is returned without a start.
	 */
	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore store) {
		if (store == null) {
			return null;
		}
		int manifestType = chooseManifestType(store);
		IDvrManifest manifest = store.getManifest();
		if (manifest == null) {
			return null;
		}
		long start = getFirstEntryTime(timeScale, manifestType, manifest);
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest(timeScale);
		if (start != -1) {
			playlistRequest.setPlaylistStart(start);
		}
		return playlistRequest;
	}

	/**
	 * Start comes from the first entry and end from the last recorded entry; each is applied only
	 * when it was found, that is, not -1.
	 */
	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore store) {
		if (store == null) {
			return null;
		}
		int manifestType = chooseManifestType(store);
		IDvrManifest manifest = store.getManifest();
		if (manifest == null) {
			return null;
		}
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest(timeScale);
		long start = getFirstEntryTime(timeScale, manifestType, manifest);
		long end = getLastEntryEnd(timeScale, manifestType, manifest);
		if (start != -1) {
			playlistRequest.setPlaylistStart(start);
		}
		if (end != -1) {
			playlistRequest.setPlaylistEnd(end);
		}
		return playlistRequest;
	}
	
	/**
	 * Returns 8 for a store with audio but no video, otherwise 9, including for a null store; the
	 * value selects which entries the manifest reports.
	 */
	protected int chooseManifestType(IDvrStreamStore store) {
		int manifestType = 9;
		if (store != null && !store.hasVideo() && store.hasAudio()) {
			// audio-only store
			manifestType = 8;
		}
		return manifestType;
	}

	/**
	 * A null store counts as live here.
	 */
	protected boolean isStoreLive(IDvrStreamStore store) {
		if (store == null){
			return true;
		}
		
		return store.isLive();
	}

	/**
	 * A null or empty list gives null; the list is treated as live only when every store in it is
	 * live.
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> stores) {
		if (CollectionUtils.isEmpty(stores)) {
			return null;
		}
		
		if (areStoresLive(stores)) {
			return getDefaultLivePlaylistRequest(timeScale, stores);
		}
		return getDefaultRecordedPlaylistRequest(timeScale, stores);
	}

	/**
	 * Uses the earliest start across all stores; the no-argument constructor is used, so the time
	 * scale has to be set explicitly afterwards.
	 */
	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> stores) {
		if (CollectionUtils.isEmpty(stores)) {
			return null;
		}
		int manifestType = chooseManifestType(stores);
		long earliestStart = getEarliestStart(timeScale, stores, manifestType);
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();
		
		playlistRequest.setTimeScale(timeScale);
		if (earliestStart != -1) {
			playlistRequest.setPlaylistStart(earliestStart);
		}
		return playlistRequest;
	}

	/**
	 * The whole request fails with null if any store lacks recorded entries; otherwise earliest
	 * start and latest end span all stores, e.g. store A 1000-9000 and store B 2000-9500 give
	 * 1000-9500.
	 */
	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> stores) {
		if (CollectionUtils.isEmpty(stores)) { 
			return null;
		}
		if (!allStoresHaveEntries(stores)) {
			return null; // default error condition
		}
		
		// we have a multi-bitrate stream
		int manifestType = chooseManifestType(stores);
		long earliestStart = getEarliestStart(timeScale, stores, manifestType);
		long latestEnd = getLatestEnd(timeScale, stores, manifestType);
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();
		if (earliestStart != -1) {
			playlistRequest.setPlaylistStart(earliestStart);
		}
		if (latestEnd != -1) {
			playlistRequest.setPlaylistEnd(latestEnd);
		}
		playlistRequest.setTimeScale(timeScale);
		return playlistRequest;
	}

	/**
	 * Starts from packet time and switches to UTC time once any non-null store reports packet
	 * times that are not increasing; it never switches back, and an empty list keeps packet time.
	 */
	protected IDvrConstants.DvrTimeScale chooseTimeScale(List<IDvrStreamStore> stores) {
		IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME; // default for incrementally increasing packet times on each manifest
		for (IDvrStreamStore curStore : stores) {
			if (curStore != null && !DvrMbrUtils.arePacketTimesIncreasing(curStore)) {
				timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
			}
		}
		return timeScale;
	}

	/**
	 * False for a null or empty list; stops at the first store without recorded entries.
	 */
	private final boolean allStoresHaveEntries(List<IDvrStreamStore> stores) {
		if (CollectionUtils.isEmpty(stores)) {
			return false;
		}
		for (IDvrStreamStore store : stores) {
			if (!hasRecordedEntries(store)) {
				return false;
			}
		}
		return true;
	}

	private final boolean hasRecordedEntries(IDvrStreamStore store) {
		if (store == null) {
			return false;
		}
		IDvrManifest manifest = store.getManifest();
		if (manifest == null) {
			return false;
		}
		// A store qualifies only if the manifest reports a positive entry count for its manifest
		// type, with 0 passed as the second argument.
		return manifest.getNumberLiveEntries(chooseManifestType(store), 0L) > 0;
	}

	/**
	 * A null or empty list counts as not live, unlike a single null store, which counts as live.
	 */
	protected boolean areStoresLive(List<IDvrStreamStore> stores) {
		if (CollectionUtils.isEmpty(stores)) {
			return false;
		}
		boolean isLive = true;
		for (IDvrStreamStore store : stores) {
			if (!isStoreLive(store)) {
				isLive = false;		// one non-live stream == entire manifest is non-live
				break;
			}
		}
		return isLive;
	}

	/**
	 * A null or empty list gives 9.
	 */
	protected int chooseManifestType(List<IDvrStreamStore> stores) {
		int manifestType = 9;
		if (!CollectionUtils.isEmpty(stores)) {
			for (IDvrStreamStore curStore : stores) {
				manifestType = chooseManifestType(curStore);
				if (!curStore.hasVideo() && curStore.hasAudio()) {
					// modify the manifest type based on this store
					manifestType = 8;
				}
			}
		}
		return manifestType;
	}

	/**
	 * Any null link in context, application instance, or DVR properties yields a fresh empty
	 * property set, so callers never see null.
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appCtx) {
		WMSProperties dvrProps = new WMSProperties();
		if (appCtx == null) {
			return dvrProps;	// empty
		}
		IApplicationInstance appInst = appCtx.getAppInstance();
		if (appInst == null) {
			return dvrProps;
		}
		WMSProperties storeProps = appInst.getDvrProperties();
		if (storeProps == null) {
			return dvrProps;
		}
		return storeProps;
	}

	/**
	 * Returns -1 when the manifest or its first entry of that type is missing; otherwise the
	 * entry's start in the requested scale: start timecode, packet start, or UTC start.
	 */
	private final long getFirstEntryTime(IDvrConstants.DvrTimeScale timeScale, int manifestType, IDvrManifest manifest) {
		long ret = -1;
		if (manifest != null) {
			DvrManifestEntry entry = manifest.getFirstEntry(manifestType);
			if (entry != null) {
				switch(timeScale) {
				case DVR_TIME:
					ret = entry.getStartTimecode();
					break;
				case PACKET_TIME:
					ret = entry.getPacketStartTime();
					break;
				case UTC_TIME:
					ret = entry.getUtcStartTime();
					break;
				default:
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * For packet and UTC scales the end is start plus duration, e.g. packet start 10000 and
	 * duration 2000 give 12000; the DVR scale reads the stop timecode directly.
	 */
	private final long getLastEntryEnd(IDvrConstants.DvrTimeScale timeScale, int manifestType, IDvrManifest manifest) {
		long ret = -1;
		if (manifest != null) {
			DvrManifestEntry exit = manifest.getLastRecordedEntry(manifestType);
			if (exit != null) {
				switch(timeScale) {
				case DVR_TIME:
					ret = exit.getStopTimecode();
					break;
				case PACKET_TIME:
					ret = exit.getPacketStartTime() + exit.getDuration();
					break;
				case UTC_TIME:
					ret = exit.getUtcStartTime() + exit.getDuration();
					break;
				default:
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Minimum start across stores, skipping stores with no manifest or no entry; the result is -1
	 * only if none contributes, e.g. starts 5000, -1 and 3000 give 3000.
	 */
	private final long getEarliestStart(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> stores, int manifestType) {
		long ret = -1;
		for(IDvrStreamStore curStore : stores) {
			IDvrManifest manifest = curStore.getManifest();
			if (manifest == null) {
				continue;
			}
			long start = getFirstEntryTime(timeScale, manifestType, manifest);
			if (start == -1) {
				continue;
			}
			if (ret == -1) {
				ret = start;
			} else {
				ret = Math.min(ret, start);
			}
		}
		return ret;
	}

	/**
	 * Maximum end across stores with the same skipping rules, e.g. ends 9000, -1 and 9500 give
	 * 9500.
	 */
	private final long getLatestEnd(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> stores, int manifestType) {
		long ret = -1;
		for(IDvrStreamStore curStore : stores) {
			IDvrManifest manifest = curStore.getManifest();
			if (manifest == null) {
				continue;
			}
			long end = getLastEntryEnd(timeScale, manifestType, manifest);
			if (end == -1) {
				continue;
			}
			if (ret == -1) {
				ret = end;
			} else {
				ret = Math.max(ret, end);
			}
		}
		return ret;
	}

}
