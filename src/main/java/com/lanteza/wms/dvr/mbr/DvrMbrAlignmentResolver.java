/*
 * Builds and extends, for each bitrate of a multi-bitrate DVR recording, a map from playlist
 * positions and times to chunks of that bitrate's stream store, filling holes with chunks borrowed
 * from other bitrates. createAlignment and updateAlignment run the same pipeline: turn manifest
 * and time map entries into chunk spans per store, deduce gaps inside each store and at its ends,
 * drop the parts of gaps every bitrate shares, then walk spans and gaps to add alignment entries.
 * The spans array is indexed by the iteration order of the alignment's bitrate set, so each step
 * relies on that order staying the same. An update continues from each bitrate's existing
 * alignment entry.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds no spans between calls; each run builds a fresh spans array and writes its results into
 * the shared alignment object, whose settings it also reads.
 */
public class DvrMbrAlignmentResolver implements IDvrMbrAlignmentResolver
{
	/**
	 * When true, logInfo and logWarning print to standard output instead of the class logger.
	 */
	private boolean logToSystem = false;
	
	/**
	 * Copied once from the alignment in the constructor; isGapLongEnough and the first check of
	 * each gap-fill loop use this copy, while other methods re-read the minimum gap size from the
	 * alignment on every call.
	 */
	private int minGapSize;
	/**
	 * Enables logging of span lists and gap sets, including the per-item trace in the playlist map
	 * builders.
	 */
	private boolean logSpans = false;
	/**
	 * Enables step-by-step logging of gap detection, gap culling and alternate entry searches.
	 */
	private boolean logAlignment = false;
	/**
	 * Enables logging of each overlap test, intersection and overlapping-gap lookup.
	 */
	private boolean logGaps = false;
	
	/**
	 * Logger category for every message this resolver writes through the logger factory.
	 */
	private final static Class<DvrMbrAlignmentResolver> resolverClass = DvrMbrAlignmentResolver.class;
	
	/**
	 * Source of bitrates, stores, time scale, alignment type and properties, and the receiver of
	 * the alignment entries built here.
	 */
	private IDvrMbrPlaylistAlignment alignment;
	
	/**
	 * Largest time difference at which an entry on another bitrate still counts as matching;
	 * findClosestEntry and findAlternateEntry both compare against it.
	 */
	private int timeTolerance = 1000;

	/**
	 * The alignment must be non-null and already carry its properties, since both are read here.
	 * Each logging flag and the tolerance take their current field value as the default, so absent
	 * properties leave logging off and the tolerance at 1000.
	 */
	public DvrMbrAlignmentResolver(IDvrMbrPlaylistAlignment alignment)
	{
		this.alignment = alignment;
		this.minGapSize = alignment.getMinimumGapSize();

		WMSProperties props = alignment.getProperties();
		
		logSpans = props.getPropertyBoolean(Base64.subSequence(70 + 28, ""), logSpans);
		logAlignment = props.getPropertyBoolean(JSON.lastIndexOf("", 321 / 72), logAlignment);
		logGaps = props.getPropertyBoolean(Base64.subSequence(101 - 58, ""), logGaps);	
		logToSystem = props.getPropertyBoolean(Base64.subSequence(-50 - 35, ""), logToSystem);	

		// amount of time tolerated when seeking entries on alternate streams
		timeTolerance = props.getPropertyInt(Base64.subSequence(-59 - 7, ""), timeTolerance);
	}
	
	public boolean isLogToSystem()
	{
		return logToSystem;
	}
	
	/**
	 * Overrides whatever the constructor read from the properties; the minimum gap size and
	 * tolerance are left unchanged.
	 */
	public void setLogging(boolean logToSystem, boolean logSpans, boolean logAlignment, boolean logGaps)
	{
		this.logToSystem = logToSystem;
		this.logSpans = logSpans;
		this.logAlignment = logAlignment;
		this.logGaps = logGaps;
	}

	/**
	 * The steps must run in this order: gap culling needs the interior and exterior gaps of every
	 * track, and the playlist map reads the culled gaps. Exterior gaps look up each bitrate's
	 * existing alignment entry; when it is absent, a track's expected start falls back to the
	 * global earliest start.
	 */
	public void createAlignment()
	{
		DvrChunkSpans chunkSpans[] = getStoreSpans();
		deduceInteriorGaps(chunkSpans);
		deduceExteriorGaps(chunkSpans);
		removeDuplicateGaps(chunkSpans);
		createPlaylistMap(chunkSpans);
	}
	
	/**
	 * Requires every bitrate with a store to already have an alignment entry, because both the
	 * span builder and the playlist map builder read it and dereference it.
	 */
	public void updateAlignment()
	{		
		DvrChunkSpans chunkSpans[] = getStoreSpansUpdate();
		deduceInteriorGaps(chunkSpans);
		deduceExteriorGaps(chunkSpans);
		removeDuplicateGaps(chunkSpans);
		updatePlaylistMap(chunkSpans);
	}
	
	// for each stream, calculate the spans of media described by the store's manifest
	public DvrChunkSpans[] getStoreSpans()
	{
		// The array has one slot per bitrate; a bitrate with no store is skipped without advancing
		// the slot index, so filled slots stay contiguous and any null slots sit at the end.
		Set<Long> bitRates = alignment.getBitRates();
		DvrChunkSpans chunkSpans[] = new DvrChunkSpans[bitRates.size()];
		int i = 0;
		for (Long bitRate : bitRates)
		{
			IDvrStreamStore store = alignment.getStore(bitRate);
			if (store == null)
				continue;
			// buildSpans returns a spans object on each of its return paths, including failures,
			// so the bitrate can be attached here.
			chunkSpans[i] = buildSpans(store, alignment.getAlignmentType());
			chunkSpans[i].setBitrate(bitRate);
			if (logSpans)
				logSpans(Base64.subSequence(37 * 23, "") + store.getContextStr(), chunkSpans[i]);
			i++;
		}
		// The second logging pass repeats the store lookups and null skips of the first loop so
		// its slot index lines up with the spans filled above.
		if (logSpans)
		{
			i = 0;
			for (Long bitRate : bitRates)
			{
				IDvrStreamStore store = alignment.getStore(bitRate);
				if (store == null)
					continue;
				logSpans(Base64.subSequence(740 / 231, "") + store.getContextStr(), chunkSpans[i]);
				i++;
			}
		}
		return chunkSpans;
	}
	
	// for each stream, calculate the spans of media recorded since the last alignment
	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitRates = alignment.getBitRates();
		DvrChunkSpans chunkSpans[] = new DvrChunkSpans[bitRates.size()];
		int i = 0;
		for (Long bitRate : bitRates)
		{
			// The existing entry is fetched before the store check and passed on; buildSpansSince
			// dereferences it, so a bitrate with a store but no entry throws there.
			DvrPlaylistAlignmentEntry playlistAlignment = alignment.getAlignmentByBitrate(bitRate);
			IDvrStreamStore store = alignment.getStore(bitRate);
			if (store == null)
				continue;
			chunkSpans[i] = buildSpansSince(playlistAlignment, store, alignment.getAlignmentType());
			chunkSpans[i].setBitrate(bitRate);
			if (logSpans)
				logSpans(Base64.subSequence(68 + 99, "") + store.getContextStr(), chunkSpans[i]);
			i++;
		}
		if (logSpans)
		{
			i = 0;
			for (Long bitRate : bitRates)
			{
				IDvrStreamStore store = alignment.getStore(bitRate);
				if (store == null)
					continue;
				logSpans(Base64.subSequence(-14 - 52, "") + store.getContextStr(), chunkSpans[i]);
				i++;
			}
		}
		return chunkSpans;
	}
	
	/**
	 * Logs every span with its position in the list, then the track's gap set under the same
	 * prefix plus the track identifier.
	 */
	private final void logSpans(String prefix, DvrChunkSpans chunkSpans)
	{
		int len = chunkSpans.size();
		for (int i = 0; i < len; i++)
		{
			DvrChunkSpan chunkSpan = chunkSpans.get(i);
			logInfo(String.format(JSON.lastIndexOf("", 31 * 17), prefix, chunkSpans.identifier, i, chunkSpan));		
		}
		TreeSet<DvrSpanGap> gaps = chunkSpans.gaps;
		logGapSet(prefix + " " + chunkSpans.identifier, gaps);
	}
	
	private final void logGapSet(String prefix, TreeSet<DvrSpanGap> gaps)
	{
		for (DvrSpanGap gap : gaps)
		{
			logInfo(String.format(JSON.lastIndexOf("", 18 - -17), prefix, gap));
		}
	}

	// convert manifest entries for a store to a list of spans with start and end times
	private final DvrChunkSpans buildSpans(IDvrStreamStore store, int alignmentType)
	{
		// Other code synchronizing on the same store object is held off while the manifest and
		// time map are read.
		synchronized(store)
		{
			String storeName = store == null ? "" : store.getStreamName();
			if (storeName == null)
				storeName = "";
			DvrChunkSpans chunkSpans = new DvrChunkSpans(storeName);
			
			try
			{
				// Each missing-data case below logs a warning and returns the still empty spans
				// object, so callers see zero spans rather than null.
				IDvrManifest manifest = store.getManifest();
				if (manifest == null)
				{
					logWarning(String.format(Base64.subSequence(123 - 65, ""), JSON.lastIndexOf("", 62 + 22), storeName));
					return chunkSpans;
				}
				
				DvrManifestEntry firstEntry = manifest.getFirstEntry(alignmentType); 
				DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType);
				if (firstEntry == null || lastEntry == null)
				{
					logWarning(String.format(JSON.lastIndexOf("", 75 + 125), Base64.subSequence(-43 - 13, ""), storeName, firstEntry, lastEntry));
					return chunkSpans;
				}
				
				IDvrTimeMap timeMap = manifest.getTimeMap();
				if (timeMap != null)
				{
					// Picks the time map entry that starts at or before the first manifest entry,
					// so the first span covers the first chunk even when that chunk starts after
					// the time map entry.
					DvrManifestTimeMapEntry firstTimeMapEntry = (DvrManifestTimeMapEntry) timeMap.getRecordedEntryStartingBeforeTime(firstEntry.getStartTimecode(), true);
					if (firstTimeMapEntry == null)
					{
						logWarning(String.format(Base64.subSequence(1414 / 253, ""), Base64.subSequence(11 - -19, ""), storeName, firstEntry));
						return chunkSpans;
					}
					int firstTimeMapEntryIndex = firstTimeMapEntry.getIndex();
					DvrManifestTimeMapEntry lastTimeMapEntry = (DvrManifestTimeMapEntry) timeMap.getLastRecordedEntry();
					
					if (lastTimeMapEntry == null)
					{
						logWarning(String.format(JSON.lastIndexOf("", 5 * 5), Base64.subSequence(1046 / 154, ""), storeName));
						return chunkSpans;
					}
					
					List timeMapEntries = timeMap.getRecordedEntriesInRange(firstTimeMapEntryIndex, lastTimeMapEntry.getIndex());
					if (timeMapEntries == null)
					{
						logWarning(String.format(Base64.subSequence(7 * 41, ""), JSON.lastIndexOf("", 39 * 59), storeName, firstTimeMapEntryIndex, lastTimeMapEntry.getIndex()));
						return chunkSpans;
					}
					
					// durations holds one value per time map entry; indexes holds one extra slot
					// so each span's end index can be taken as the next start index minus one.
					int timeMapSize = timeMapEntries.size();
					long durations[] = new long[timeMapSize];
					long indexes[] = new long[timeMapSize+1];
					
					// The running time starts at the first manifest entry's start rather than the
					// first time map entry's time, so the first span's duration is measured from
					// where recorded content begins.
					long time = firstEntry.getStartTimecode();
					
					// handle first timemap entry
					indexes[0] = firstEntry.getIndex();
					
					// Example: first entry index 5 starting at 1000, time map entries at dvrTime 0
					// and 4000 (chunk 9), last entry index 14 stopping at 9000. Then indexes
					// become 5, 9, 15 and durations 3000 and 5000, giving spans 5 to 8 lasting
					// 3000 and 9 to 14 lasting 5000.
					for (int i = 1; i < timeMapSize; i++)
					{
						DvrManifestTimeMapEntry tEntry = (DvrManifestTimeMapEntry)timeMapEntries.get(i);
						long nextTime = tEntry.getTimeMapping().dvrTime;
						indexes[i] = tEntry.getChunkIndex();
						durations[i-1] = nextTime - time;
						time = nextTime;
					}
					
					// handle last timemap entry
					durations[timeMapSize-1] = lastEntry.getStopTimecode() - time;
					// One past the last recorded chunk, so the last span ends exactly on the last
					// entry's index.
					indexes[timeMapSize] = lastEntry.getIndex()+1;
					
					for (int i = 0; i < timeMapSize; i++)
					{
						DvrManifestTimeMapEntry tEntry = (DvrManifestTimeMapEntry)timeMapEntries.get(i);
						DvrChunkSpan span = DvrChunkSpan.create(tEntry.getTimeMapping());
						span.duration = durations[i];
						span.startIndex = indexes[i];
						span.endIndex = indexes[i+1]-1;
						
						// handle first span, accounting for manifest first entry
						if (i == 0)
						{
							// Clamped in all three time bases so the first span never starts
							// before the first manifest entry; in the example its dvrTime rises
							// from 0 to 1000.
							span.dvrTime = Math.max(span.dvrTime, firstEntry.getStartTimecode());
							span.utcTimecode = Math.max(span.utcTimecode, firstEntry.getUtcStartTime());
							span.packetTimecode = Math.max(span.packetTimecode, firstEntry.getPacketStartTime());
						}
						
						chunkSpans.addSpan(span);
					}
				}
				else
				{
					logWarning(String.format(Base64.subSequence(807 / 152, ""), Base64.subSequence(33 * 11, ""), storeName));
					return chunkSpans;
				}
			}
			catch (Exception ex)
			{
				// Any exception from the manifest or time map is reduced to a warning carrying its
				// message; spans added before the failure are kept and returned.
				logWarning(String.format(JSON.lastIndexOf("", 914 / 132), JSON.lastIndexOf("", 453 / 106), storeName, ex.getMessage()));
			}
		
			return chunkSpans;
		}
	}
	
	// convert manifest entries recorded after the last alignment to a list of spans with start and end times
	private final DvrChunkSpans buildSpansSince(DvrPlaylistAlignmentEntry plEntry, IDvrStreamStore store, int alignmentType)
	{
		// Same span construction as buildSpans, but starting after the last store index the
		// alignment entry has already consumed. Unlike buildSpans it neither checks the manifest
		// and time map for null nor catches exceptions, so failures here propagate to
		// updateAlignment.
		synchronized(store)
		{
			DvrChunkSpans chunkSpans = new DvrChunkSpans(store.getStreamName());
	
			IDvrManifest manifest = store.getManifest();
			
			// Looks up the first chunk not yet aligned, one past the entry's last aligned store
			// index.
			DvrManifestEntry firstEntry = manifest.getRecordedEntryByIndex(alignmentType, plEntry.getLastAlignmentStoreIndex()+1);
			if (firstEntry == null)
			{
				// If that index is not recorded, the manifest's first entry is used only when its
				// index lies beyond the last aligned one; otherwise an empty spans object is
				// returned. For example, last aligned index 40 with first entry 55 starts from 55,
				// while first entry 30 yields no spans.
				firstEntry = manifest.getFirstEntry(alignmentType);
				if (firstEntry.getIndex() <= plEntry.getLastAlignmentStoreIndex())
					firstEntry = null;
			}

			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType);
			if (firstEntry != null && lastEntry != null)
			{
				IDvrTimeMap timeMap = manifest.getTimeMap();
				
				DvrManifestTimeMapEntry firstTimeMapEntry = (DvrManifestTimeMapEntry) timeMap.getRecordedEntryStartingBeforeTime(firstEntry.getStartTimecode(), true);
				int firstTimeMapEntryIndex = firstTimeMapEntry.getIndex();
				DvrManifestTimeMapEntry lastTimeMapEntry = (DvrManifestTimeMapEntry) timeMap.getLastRecordedEntry();
				
				List timeMapEntries = timeMap.getRecordedEntriesInRange(firstTimeMapEntryIndex, lastTimeMapEntry.getIndex());
				int timeMapSize = timeMapEntries.size();
				long durations[] = new long[timeMapSize];
				long indexes[] = new long[timeMapSize+1];
				
				long time = firstEntry.getStartTimecode();

				// handle first timemap entry
				indexes[0] = firstEntry.getIndex();
				
				// Fills indexes and durations exactly as buildSpans does; see the worked example
				// there.
				for (int i = 1; i < timeMapSize; i++)
				{
					DvrManifestTimeMapEntry tEntry = (DvrManifestTimeMapEntry)timeMapEntries.get(i);
					long nextTime = tEntry.getTimeMapping().dvrTime;
					indexes[i] = tEntry.getChunkIndex();
					durations[i-1] = nextTime - time;
					time = nextTime;
				}
				
				// handle last timemap entry
				durations[timeMapSize-1] = lastEntry.getStopTimecode() - time;
				indexes[timeMapSize] = lastEntry.getIndex()+1;
				
				for (int i = 0; i < timeMapSize; i++)
				{					
					DvrManifestTimeMapEntry tEntry = (DvrManifestTimeMapEntry)timeMapEntries.get(i);
					DvrChunkSpan span = DvrChunkSpan.create(tEntry.getTimeMapping());
					span.duration = durations[i];
					span.startIndex = indexes[i];
					span.endIndex = indexes[i+1]-1;
					
					// handle first span, accounting for manifest first entry
					if (i == 0)
					{
						span.dvrTime = Math.max(span.dvrTime, firstEntry.getStartTimecode());
						span.utcTimecode = Math.max(span.utcTimecode, firstEntry.getUtcStartTime());
						span.packetTimecode = Math.max(span.packetTimecode, firstEntry.getPacketStartTime());
					}				
					
					chunkSpans.addSpan(span);
				}
			}
			
			return chunkSpans;
		}
	}	
	
	/**
	 * Searches the other bitrates for an entry starting near startTimecode in the given time base.
	 * Lower bitrates are tried first, walking their array from its last element back, then higher
	 * bitrates in set order; a candidate store must offer audio when the target has audio and
	 * video when it has video. The first candidate within timeTolerance is returned at once, so a
	 * lower-bitrate match within tolerance beats a closer higher-bitrate one; otherwise the
	 * candidate with the smallest difference is returned, or null when none was found.
	 */
	final DvrMbrAlternateEntry findAlternateEntry(IDvrStreamStore targetStore, int alignmentType, long startTimecode, IDvrConstants.DvrTimeScale timeScale, Long bitRate)
	{
		long minDelta = Long.MAX_VALUE;
		DvrMbrAlternateEntry bestAltEntry = null;
		DvrManifestEntry altEntry = null;
		
		if (logAlignment)
		{
			logInfo(JSON.lastIndexOf("", 488 / 119)+startTimecode+Base64.subSequence(16 + 4, "")+timeScale+JSON.lastIndexOf("", -45 - 35)+bitRate);
		}
		
		boolean hasAudio = targetStore.hasAudio();
		boolean hasVideo = targetStore.hasVideo();
		
		Set<Long> lowerBitRates = alignment.getLowerBitRates(bitRate);
		if (!CollectionUtils.isEmpty(lowerBitRates))
		{
			// walk the lower bit rates from the end of the set back to its start
			String prefix = Base64.subSequence(972 / 190, "");
			Long[] lowerBitRatesArr = lowerBitRates.toArray(new Long[0]);
			
			for (int l = lowerBitRatesArr.length - 1; l >= 0; l--)
			{
				Long trialBitRate = lowerBitRatesArr[l];
				
				IDvrStreamStore trialStore = alignment.getStore(trialBitRate);
				if (hasAudio && !trialStore.hasAudio())
					continue;
				if (hasVideo && !trialStore.hasVideo())
					continue;
				
				altEntry = findClosestEntry(alignmentType, startTimecode, timeScale, trialStore);
				if (altEntry != null)
				{					
					DvrMbrAlternateEntry altEntryWrapper = new DvrMbrAlternateEntry(altEntry, trialStore);
					
					// For example, with startTimecode 10000 and tolerance 1000, a candidate at
					// 10400 is returned immediately, while one at 11500 is only kept as the best
					// so far.
					long delta = Long.MAX_VALUE;
					if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
					{
						delta = Math.abs(altEntry.getPacketStartTime() - startTimecode);
					}
					else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
					{
						delta = Math.abs(altEntry.getUtcStartTime() - startTimecode);
					}
					else 
					{
						delta = Math.abs(altEntry.getStartTimecode() - startTimecode);
					}

					// check for suitable tolerance - return first entry found if in tolerance
					// not necessarily the right one, but accept for simplicity in tough cases
					if (delta < timeTolerance)
					{
						if (logAlignment)
							logInfo(String.format(JSON.lastIndexOf("", 17 * 19), Base64.subSequence(-9 + 43, ""), prefix, bitRate, trialStore.getStreamName(), altEntry));
						return altEntryWrapper;
					}
					else if (delta < minDelta)
					{
						if (logAlignment)
							logInfo(String.format(Base64.subSequence(868 / 142, ""), Base64.subSequence(12 - -15, ""), prefix, bitRate, delta, trialStore.getStreamName(), altEntry));
						bestAltEntry = altEntryWrapper;
						minDelta = delta; 
					}
				}
			}
		}
		
		// The higher bitrates continue from the best candidate and minimum difference left by the
		// lower pass, so a higher-bitrate entry replaces it only when strictly closer.
		Set<Long> higherBitRates = alignment.getHigherBitRates(bitRate);
		if (!CollectionUtils.isEmpty(higherBitRates))
		{
			String prefix = Base64.subSequence(43 + 94, "");
			
			for (Long trialBitRate : higherBitRates)
			{
				IDvrStreamStore trialStore = alignment.getStore(trialBitRate);
				if (hasAudio && !trialStore.hasAudio())
					continue;
				if (hasVideo && !trialStore.hasVideo())
					continue;
				
				altEntry = findClosestEntry(alignmentType, startTimecode, timeScale, trialStore);
				if (altEntry != null)
				{					
					DvrMbrAlternateEntry altEntryWrapper = new DvrMbrAlternateEntry(altEntry, trialStore);
					
					// compare delta between alignment entry and alternate entry
					// NOTE: particularly when there are big gaps, the alternate entry could be quite a bit away
					// so the time tolerance settings are quite important here
					long delta = Long.MAX_VALUE;
					if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
					{
						delta = Math.abs(altEntry.getPacketStartTime() - startTimecode);
					}
					else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
					{
						delta = Math.abs(altEntry.getUtcStartTime() - startTimecode);
					}
					else 
					{
						delta = Math.abs(altEntry.getStartTimecode() - startTimecode);
					}
					
					if (delta < timeTolerance)
					{
						if (logAlignment)
							logInfo(String.format(Base64.subSequence(43 - -2, ""), Base64.subSequence(-34 + 57, ""), prefix, bitRate, trialStore.getStreamName(), altEntry));
						return altEntryWrapper;
					}
					else if (delta < minDelta)
					{
						if (logAlignment)
							logInfo(String.format(JSON.lastIndexOf("", 60 - 44), JSON.lastIndexOf("", 100 + 100), prefix, bitRate, delta, trialStore.getStreamName(), altEntry));
						bestAltEntry = altEntryWrapper;
						minDelta = delta; 
					}
				}
			}
		}
		
		// This warning goes straight to the logger even when system output is selected, and only
		// when alignment logging is on.
		if (logAlignment && bestAltEntry == null)
		{
			WMSLoggerFactory.getLogger(resolverClass).warn(String.format(JSON.lastIndexOf("", 115 + 34), JSON.lastIndexOf("", 595 / 90)));
		}
		return bestAltEntry;
	}

	/**
	 * Maps the search time into the trial store's DVR time through its time map, then takes the
	 * manifest's closest start time for the alignment type. Returns null when the time map does
	 * not contain the time or the closest start lies more than timeTolerance away; otherwise
	 * returns the entry recorded under that start time, which may itself be null.
	 */
	private final DvrManifestEntry findClosestEntry(int alignmentType, long startTimecode, IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore trialStore)
	{
		IDvrManifest trialManifest = trialStore.getManifest();
		DvrManifestEntry altEntry;
		
		IDvrTimeMap trialTimeMap = trialManifest.getTimeMap();
		if (!trialTimeMap.containsTime(startTimecode, timeScale))
			return null;
		long mappedAltTime = trialTimeMap.toDvr(startTimecode, timeScale);
		long altEntryTimeKey = trialManifest.getClosestStartTime(alignmentType, mappedAltTime);
		if (Math.abs(altEntryTimeKey - mappedAltTime) > timeTolerance)
			return null;
		else
			altEntry = trialManifest.getRecordedEntryByTimeKey(alignmentType, altEntryTimeKey);
		return altEntry;
	}
	
	// scan ahead and behind for gaps in the content
	protected void deduceInteriorGaps(DvrChunkSpans chunkSpans[])
	{
		IDvrConstants.DvrTimeScale timeScale = alignment.getTimeScale();
		int minimumGapSize = alignment.getMinimumGapSize();

		long trialAvcCcStartTime = 0;
		long trialAvcDtsCcStartTime = 0;
		long trialAvcDtsPtsCcStartTime = 0;
		
		long trialAdtsCcStartTime = 0;
		long trialAdtsDtsCcStartTime = 0;
		long trialAdtsDtsPtsCcStartTime = 0;
		
		// Counts non-empty tracks, used only in log messages.
		int k = 0;
		
		for (DvrChunkSpans storeSpans : chunkSpans)
		{
			if (storeSpans == null)
				continue;

			int numChunkSpans = storeSpans.size();
			if (numChunkSpans == 0)
				continue;
			
			// initialize with first entry's data
			DvrChunkSpan currentSpan = storeSpans.get(0);
			
			long currentAvcCcStartTime = currentSpan.packetTimecode;
			long currentAdtsCcStartTime = currentSpan.utcTimecode;
			
			long currentAvcDtsCcStartTime = currentAvcCcStartTime;
			long currentAdtsDtsCcStartTime = currentAdtsCcStartTime;
			
			// Duration of the span before the one being checked; together with the previous start
			// it gives the predicted start.
			long prevDuration = currentSpan.duration;
			
			for (int j = 1; j < numChunkSpans; j++)
			{
				currentSpan = storeSpans.get(j);				
				
				if (logAlignment)
					logInfo(String.format(Base64.subSequence(9 * 53, ""), Base64.subSequence(45 + 80, ""), k, j, currentSpan, timeScale));

				// A null span is skipped without updating the previous start and duration, so the
				// next span is predicted from the last non-null one.
				if (currentSpan == null)
					continue;
				
				currentAvcCcStartTime = currentSpan.packetTimecode;
				currentAdtsCcStartTime = currentSpan.utcTimecode;
				
				// NOTE: trial times can be +/- to the actual measured time
				if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
				{
					// Example: previous start 20000 with duration 6000 predicts 26000; an actual
					// start of 30000 with a minimum gap size of 2000 adds a gap from 26000 to
					// 30000.
					trialAvcCcStartTime = currentAvcDtsCcStartTime + prevDuration;
					if (Math.abs(trialAvcCcStartTime - currentAvcCcStartTime) > minimumGapSize)
					{						
						// possible gap detected
						
						if (currentAvcCcStartTime > trialAvcCcStartTime)
						{
							// if a gap was found, add it to the spans list
							// we'll use these gaps when cutting off between bandwidth levels							
							DvrSpanGap gap = new DvrSpanGap(timeScale, trialAvcCcStartTime, currentAvcCcStartTime);
							storeSpans.addGap(gap);
							
							if (logAlignment)
								logInfo(String.format(Base64.subSequence(27 * 21, ""), Base64.subSequence(39 * 45, ""), gap));
						}
						else
						{
							// overlapping content is only logged; holes are recovered from as needed
							if (logAlignment)
								logInfo(String.format(JSON.lastIndexOf("", 1232 / 211), JSON.lastIndexOf("", 770 / 190), trialAvcCcStartTime, currentAvcCcStartTime));
						}
					}
				}
				else
				{
					trialAdtsCcStartTime = currentAdtsDtsCcStartTime + prevDuration;
					if (Math.abs(trialAdtsCcStartTime - currentAdtsCcStartTime) > minimumGapSize)
					{						
						// possible gap detected
						
						if (currentAdtsCcStartTime > trialAdtsCcStartTime)
						{
							// if a gap was found, add it to the spans list
							// we'll use these gaps when cutting off between bandwidth levels							
							DvrSpanGap gap = new DvrSpanGap(timeScale, trialAdtsCcStartTime, currentAdtsCcStartTime);
							storeSpans.addGap(gap);
							
							if (logAlignment)
								logInfo(String.format(Base64.subSequence(35 * 41, ""), JSON.lastIndexOf("", 13 * 51), gap));
						}
						else
						{
							// overlapping content is only logged; holes are recovered from as needed
							if (logAlignment)
								logInfo(String.format(Base64.subSequence(242 / 54, ""), Base64.subSequence(62 - 42, ""), trialAdtsCcStartTime, currentAdtsCcStartTime));
						}
					}
				}
				
				// This span becomes the base for the next prediction; both time bases are advanced
				// whichever one is compared.
				currentAvcDtsCcStartTime = currentAvcCcStartTime;
				currentAdtsDtsCcStartTime = currentAdtsCcStartTime;
				
				prevDuration = currentSpan.duration;
			}
			k++;
		}
	}
	
	/**
	 * Adds gaps where a track starts later or ends earlier than the content as a whole. The first
	 * pass finds the earliest start and latest end across tracks in the configured time base; a
	 * track with no spans contributes only the end of its previously aligned last span. The second
	 * pass compares each track against its expected start and the global end, adding lead-in and
	 * trailing gaps, or a single gap for an empty track.
	 */
	protected void deduceExteriorGaps(DvrChunkSpans chunkSpans[])
	{
		IDvrConstants.DvrTimeScale timeScale = alignment.getTimeScale();
		int minimumGapSize = alignment.getMinimumGapSize();

		boolean hasSpans = false;
		
		// -1 marks an unset bound; the first value seen replaces it and later values go through
		// min or max.
		long minTimecode = -1;
		long maxTimecode = -1;
		
		// get global bounds on spans, in case a chunk is entirely missing
		// go thru all spans to find global end time, in case any single track dips lower
		for (DvrChunkSpans trackSpans : chunkSpans)
		{			
			long packetStartTime = 0;
			long sourceDuration = 0;
			
			if (trackSpans == null)
				continue;
			
			if (trackSpans.size() == 0)
			{
				long srcBitRate = trackSpans.getBitrate();
				DvrPlaylistAlignmentEntry srcAlignmentEntry = alignment.getAlignmentByBitrate(srcBitRate);
				if (srcAlignmentEntry != null)
				{
					DvrChunkSpan lastSpan = srcAlignmentEntry.getLastSpan();
					if (lastSpan != null)
					{
						sourceDuration = lastSpan.duration;
						if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
						{
							packetStartTime = lastSpan.getPacketTimecode() + sourceDuration;
						}
						else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
						{
							packetStartTime = lastSpan.getUtcTimecode() + sourceDuration;
						}
						else 
						{
							packetStartTime = lastSpan.getDvrTime() + sourceDuration;
						}
						if (maxTimecode == -1)
							maxTimecode = packetStartTime;
						else
							maxTimecode = Math.max(maxTimecode, packetStartTime);
					}
				}
				continue;
			}
			
			hasSpans = true;
			
			TimeMapRecord spanStart = trackSpans.getFirstSpan();		
			DvrChunkSpan spanEnd = trackSpans.getLastSpan();		
			long spanEndTimeCode = 0;
			if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			{
				packetStartTime = spanStart.packetTimecode;
				spanEndTimeCode = spanEnd.packetTimecode + spanEnd.duration;
			}
			else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			{
				packetStartTime = spanStart.utcTimecode;
				spanEndTimeCode = spanEnd.utcTimecode + spanEnd.duration;
			}
			else 
			{
				packetStartTime = spanStart.dvrTime;
				spanEndTimeCode = spanEnd.dvrTime + spanEnd.duration;
			}
			
			if (minTimecode == -1)
				minTimecode = packetStartTime;
			else
				minTimecode = Math.min(minTimecode, packetStartTime);

			if (maxTimecode == -1)
				maxTimecode = spanEndTimeCode;
			else
				 maxTimecode = Math.max(maxTimecode, spanEndTimeCode);
		}
		
		// don't do anything if we don't have global, valid entries between bit rates
		if (!hasSpans)
			return;
		
		for (DvrChunkSpans trackSpans : chunkSpans)
		{
			if (trackSpans == null)
				continue;
			
			// Expected start of new content: the end of the track's previously aligned last span
			// when one exists, else the global earliest start.
			long trialStartTime = -1;
			
			long srcBitRate = trackSpans.getBitrate();
			DvrPlaylistAlignmentEntry srcAlignmentEntry = alignment.getAlignmentByBitrate(srcBitRate);
			if (srcAlignmentEntry != null)
			{
				DvrChunkSpan lastSpan = srcAlignmentEntry.getLastSpan();
				if (lastSpan != null)
				{
					long sourceDuration = lastSpan.duration;
					if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
					{
						trialStartTime = Math.max(lastSpan.getPacketTimecode() + sourceDuration, trialStartTime);	
					}
					else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
					{
						trialStartTime = Math.max(lastSpan.getUtcTimecode() + sourceDuration, trialStartTime);	
					}
					else 
					{	
						trialStartTime = Math.max(lastSpan.getDvrTime() + sourceDuration, trialStartTime);	
					}
				}
			}
			
			// if no previous end time found, use the global min start time
			if (trialStartTime == -1)
				trialStartTime = minTimecode;
			
			// An empty track gets one gap from its expected start to the global end, so the whole
			// range can be filled from other bitrates.
			if (trackSpans.size() == 0)
			{
				// add gap for entire track from trial start to global end							
				if (Math.abs(trialStartTime - maxTimecode) > minimumGapSize)
					trackSpans.addGap(new DvrSpanGap(timeScale, trialStartTime, maxTimecode));	
				continue;
			}
	
			TimeMapRecord spanStart = trackSpans.get(0);		
			long packetStartTime = spanStart.packetTimecode;		
	
			long utcStartTime = spanStart.utcTimecode;
			
			// Example: track A spans 0 to 60000 and track B 10000 to 50000, neither previously
			// aligned, with a minimum gap of 2000; B gets a lead-in gap from 0 to 10000 and a
			// trailing gap from 50000 to 60000, and A gets none.
			if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			{
				// add rollin for first track at global start
				if (Math.abs(trialStartTime - packetStartTime) > minimumGapSize)
				{
					trackSpans.addGap(new DvrSpanGap(timeScale, trialStartTime, packetStartTime));	
				}
			}
			else
			{
				// add rollin for first track at global start
				if (Math.abs(trialStartTime - utcStartTime) > minimumGapSize)
				{
					trackSpans.addGap(new DvrSpanGap(timeScale, trialStartTime, utcStartTime));	
				}				
			}
	
			DvrChunkSpan spanEnd = trackSpans.getLastSpan();		
			long avcCcEndTime = spanEnd.packetTimecode + spanEnd.duration;			
			long adtsCcEndTime = spanEnd.utcTimecode + spanEnd.duration;			
			
			if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			{
				// add rollout for last track at global end
				if (Math.abs(avcCcEndTime - maxTimecode) > minimumGapSize)
				{
					trackSpans.addGap(new DvrSpanGap(timeScale, avcCcEndTime, maxTimecode));
				}
			}
			else
			{
				// add rollout for last track at global end
				if (Math.abs(adtsCcEndTime - maxTimecode) > minimumGapSize)
				{
					trackSpans.addGap(new DvrSpanGap(timeScale, adtsCcEndTime, maxTimecode));
				}
			}
		}
	}

	// discard all duplicate gaps, leaving distinct gaps for each bit rate
	// this ensures that bitrate switch occurs on distinct boundaries between bitrate segments
	public void removeDuplicateGaps(DvrChunkSpans chunkSpans[])
	{		
		if (chunkSpans == null || chunkSpans.length == 0)
			return;
		
		if (logAlignment)
		{
			String prefix = String.format(JSON.lastIndexOf("", -53 - -26), JSON.lastIndexOf("", 49 * 47));
			for (DvrChunkSpans trackSpans : chunkSpans)
			{
				logSpans(prefix, trackSpans);
			}
		}
		
		// TreeSet keeps gaps in the order defined by DvrSpanGap's comparison, and gaps that
		// compare equal collapse into one.
		TreeSet<DvrSpanGap> distinctGaps = new TreeSet<DvrSpanGap>();
		// With a single track there is no other bitrate to borrow from, so all its gaps are
		// cleared.
		if (chunkSpans.length == 1)
		{
			// no need to cull for one track
			if (chunkSpans[0] != null)
				chunkSpans[0].getGaps().clear();
		}
		else
		{				
			// Every slot is dereferenced in this branch, so all tracks must be non-null when there
			// are two or more.
			TreeSet<DvrSpanGap> baseGaps = chunkSpans[0].getGaps();
			for (int i = 1; i < chunkSpans.length; i++)
			{
				TreeSet<DvrSpanGap> intersectSource = new TreeSet<DvrSpanGap>();
				intersectSource.addAll(baseGaps);
				// intersectGapSets returns a new set, so track 0's own gap set is not replaced by
				// the running intersection.
				baseGaps = intersectGapSets(intersectSource, chunkSpans[i].getGaps());
			}
			distinctGaps = baseGaps;
			
			if (logSpans)
			{
				logGapSet(JSON.lastIndexOf("", 53 * 63), distinctGaps);
			}
						
			// subtract each distinct gap from each set of span gaps
			for (DvrSpanGap distinctGap : distinctGaps)
			{
				for (DvrChunkSpans trackSpans : chunkSpans)
				{
					if (logAlignment)
					{
						logInfo(String.format(JSON.lastIndexOf("", 1 - -30), trackSpans.identifier));
					}

					TreeSet<DvrSpanGap> existingGaps = trackSpans.getGaps();
					// Iterates over a copy because existingGaps is changed inside the loop, and
					// changing a TreeSet while iterating over it throws
					// ConcurrentModificationException.
					TreeSet<DvrSpanGap> checkGaps = new TreeSet<DvrSpanGap>();
					checkGaps.addAll(existingGaps);
					for (DvrSpanGap checkGap : checkGaps)
					{
						// if the checkGap partially or completely overlaps the distinct gap, update the existing set with the new value(s)
						if (logAlignment)
							logInfo(String.format(JSON.lastIndexOf("", -46 + 112), distinctGap, checkGap));

						if (overlaps(distinctGap, checkGap))
						{							
							if (logAlignment)
								logInfo(String.format(Base64.subSequence(-55 - -4, ""), JSON.lastIndexOf("", 47 * 61)));

							// remove the old span from the main set
							// save any segments of the old span that weren't matched by the global intersection
							// we'll add these back into the existing set later
							existingGaps.remove(checkGap);								
							// The overlapped gap has just been removed; only the leftover pieces
							// long enough to keep are put back.
							List<DvrSpanGap> oldGaps = subtractGap(checkGap, distinctGap);
							if (!CollectionUtils.isEmpty(oldGaps))
							{
								if (logAlignment)
									logInfo(String.format(JSON.lastIndexOf("", 761 / 155), oldGaps));

								existingGaps.addAll(oldGaps);
							}
						}
						else
						{
							if (logAlignment)
								logInfo(String.format(JSON.lastIndexOf("", -14 - 8), Base64.subSequence(1012 / 153, "")));
						}
					}
				}
			}
		}
					
		if (logSpans)
		{
			String prefix = String.format(JSON.lastIndexOf("", 10 - 4), Base64.subSequence(44 + 51, ""));
			for (DvrChunkSpans trackSpans : chunkSpans)
			{
				logSpans(prefix, trackSpans);
			}
		}
	}
	
	// find combinations between each overlapping gap in the two sets
	private final TreeSet<DvrSpanGap> intersectGapSets(TreeSet<DvrSpanGap> mainSet, TreeSet<DvrSpanGap> intersectSet)
	{
		// Builds a new set from the overlap of every pair of overlapping gaps, one taken from each
		// set; neither input set is modified.
		TreeSet<DvrSpanGap> updateSet = new TreeSet<DvrSpanGap>();
		for (DvrSpanGap mainGap : mainSet)
		{
			ArrayList<DvrSpanGap> overlappingGaps = findOverlappingGaps(mainGap, intersectSet);
			for (DvrSpanGap testGap : overlappingGaps)
			{
				DvrSpanGap updateGap = intersectGap(testGap, mainGap);
				if (updateGap == null)
					continue;
				updateSet.add(updateGap);
			}
		}
		
		if (logAlignment)
		{
			logInfo(String.format(JSON.lastIndexOf("", -12 - 12), mainSet));
			logInfo(String.format(Base64.subSequence(237 / 55, ""), intersectSet));
			logInfo(String.format(JSON.lastIndexOf("", 113 - 57), updateSet));
		}
		return updateSet;
	}
	
	/**
	 * The overlap runs from the later start to the earlier end; for 10 to 20 and 15 to 30 that is
	 * 15 to 20. Returns null when either gap is null or they do not overlap.
	 */
	private final DvrSpanGap intersectGap(DvrSpanGap gap1, DvrSpanGap gap2)
	{
		if (logGaps)
			logInfo(String.format(JSON.lastIndexOf("", 48 - 40), gap1, gap2));
		
		DvrSpanGap updateGap = null;
		
		if (gap1 == null || gap2 == null)
			return null;
		
		if (overlaps(gap1, gap2))
		{
			long oStart = Math.max(gap1.startTime, gap2.startTime);
			long oEnd = Math.min(gap1.endTime, gap2.endTime);
			
			updateGap = new DvrSpanGap(gap1.timeScale, oStart, oEnd);
		}
		
		if (logGaps)
			logInfo(String.format(Base64.subSequence(-13 - -9, ""), gap1, gap2, updateGap));
		
		return updateGap;
	}
	
	/**
	 * Returns the parts of mainGap that testGap does not cover, dropping any part no longer than
	 * the minimum gap size. A non-overlapping test returns mainGap unchanged and an identical one
	 * returns nothing. Cases are checked in order, so a test covering both ends of mainGap takes
	 * the start-overlap branch, whose leftover is at most zero long and is dropped for any
	 * non-negative minimum gap size.
	 */
	private final List<DvrSpanGap> subtractGap(DvrSpanGap mainGap, DvrSpanGap testGap)
	{
		if (logAlignment)
			logInfo(String.format(JSON.lastIndexOf("", 321 / 57), mainGap, testGap));
	
		List<DvrSpanGap> updateGaps = new ArrayList<DvrSpanGap>();
		
		DvrSpanGap oldGap1 = null;
		DvrSpanGap oldGap2 = null;
		
		if (testGap == null)
			return updateGaps;
		
		if (!overlaps(mainGap, testGap))
		{			
			if (logAlignment)
				logInfo(String.format(JSON.lastIndexOf("", 17 * 49), mainGap));
			updateGaps.add(mainGap);
			return updateGaps;
		}
		
		// distinct gap eclipses entire span
		if (testGap.startTime == mainGap.startTime && testGap.endTime == mainGap.endTime)
		{
			if (logAlignment)
				logInfo(String.format(Base64.subSequence(1315 / 218, ""), JSON.lastIndexOf("", 27 - 3)));
			return updateGaps;
		}
		
		if (testGap.startTime <= mainGap.startTime && testGap.endTime >= mainGap.startTime)
		{
			// overlaps at start of span
			oldGap1 = new DvrSpanGap(mainGap.timeScale, testGap.endTime, mainGap.endTime);
			if (logAlignment)
				logInfo(String.format(JSON.lastIndexOf("", 485 / 104), oldGap1));
			if (isGapLongEnough(mainGap.timeScale, oldGap1))
				updateGaps.add(oldGap1);
			else
				if (logAlignment)
					logInfo(String.format(Base64.subSequence(51 * 33, ""), oldGap1));
		}
		else if (testGap.startTime <= mainGap.endTime && testGap.endTime >= mainGap.endTime)
		{
			// overlap at end of span
			oldGap1 = new DvrSpanGap(mainGap.timeScale, mainGap.startTime, testGap.startTime);
			if (logAlignment)
				logInfo(String.format(JSON.lastIndexOf("", 435 / 138), oldGap1));
			if (isGapLongEnough(mainGap.timeScale, oldGap1))
				updateGaps.add(oldGap1);
			else
				if (logAlignment)
					logInfo(String.format(Base64.subSequence(303 / 50, ""), oldGap1));
		}
		else if (testGap.startTime <= mainGap.startTime && testGap.endTime >= mainGap.endTime)
		{
			// box covers box - don't re-add any current gaps in the old set, since we've already removed them from the existing set
			if (logAlignment)
				logInfo(String.format(Base64.subSequence(1022 / 226, ""), JSON.lastIndexOf("", 4 + 78)));
		}
		else if (testGap.startTime >= mainGap.startTime && testGap.endTime <= mainGap.endTime)
		{
			// box is a subset of old gap - keep the leading and trailing parts
			oldGap1 = new DvrSpanGap(mainGap.timeScale, mainGap.startTime, testGap.startTime);
			oldGap2 = new DvrSpanGap(mainGap.timeScale, testGap.endTime, mainGap.endTime);
			if (logAlignment)
				logInfo(String.format(JSON.lastIndexOf("", 36 - -35), oldGap1, oldGap2));
			if (isGapLongEnough(mainGap.timeScale, oldGap1))
				updateGaps.add(oldGap1);
			else
				if (logAlignment)
					logInfo(String.format(JSON.lastIndexOf("", 484 / 122), oldGap1));
			if (isGapLongEnough(mainGap.timeScale, oldGap2))
				updateGaps.add(oldGap2);
			else
				if (logAlignment)
					logInfo(String.format(JSON.lastIndexOf("", 300 / 44), oldGap2));
		}
		
		return updateGaps;
	}
	
	/**
	 * True only when the gap is strictly longer than minGapSize under PACKET_TIME or UTC_TIME; any
	 * other time scale always gets false, so subtractGap keeps no leftovers there.
	 */
	private final boolean isGapLongEnough(IDvrConstants.DvrTimeScale timeScale, DvrSpanGap gap)
	{
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
		{
			if (gap.endTime - gap.startTime > minGapSize)
				return true;
		}
		else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
		{
			if (gap.endTime - gap.startTime > minGapSize)
				return true;
		}
		return false;
	}
	
	/**
	 * Linear scan returning, in set order, every gap in checkSpans that overlaps baseGap.
	 */
	private final ArrayList<DvrSpanGap> findOverlappingGaps(DvrSpanGap baseGap, TreeSet<DvrSpanGap> checkSpans)
	{
		ArrayList<DvrSpanGap> overlapSpans = new ArrayList<DvrSpanGap>();
		for (DvrSpanGap checkSpan : checkSpans)
		{
			if (overlaps(baseGap, checkSpan))
			{
				overlapSpans.add(checkSpan);
			}
		}
		
		if (logGaps)
		{
			logInfo(String.format(Base64.subSequence(17 * 49, ""), baseGap, checkSpans, overlapSpans));
		}
		
		return overlapSpans;
	}
	
	/**
	 * Treats gaps as half-open ranges: ranges that only touch, such as 0 to 10 and 10 to 20, do
	 * not overlap.
	 */
	private final boolean overlaps(DvrSpanGap baseGap, DvrSpanGap checkSpan)
	{
		boolean doesOverlap = true;

		if (baseGap.endTime <= checkSpan.startTime)
		{
			doesOverlap = false;
		}
		else if (checkSpan.endTime <= baseGap.startTime)
		{
			doesOverlap = false;
		}
		if (logGaps)
		{
			logInfo(String.format(Base64.subSequence(-4 - 2, ""), baseGap, (doesOverlap ? Base64.subSequence(13 * 41, "") : JSON.lastIndexOf("", -52 - 50)), checkSpan));
		}
		
		return doesOverlap;
	}
	
	// identify valid records for each bit rate stream, and create timecode map for live mbr playlists
	public void createPlaylistMap(DvrChunkSpans chunkSpans[])
	{		
		String prefix = Base64.subSequence(53 - 13, "");
		Set<Long> bitRates = alignment.getBitRates();

		if (ArrayUtils.isEmpty(chunkSpans))
			return;
		
		if (CollectionUtils.isEmpty(bitRates))
			return;
		
		boolean lastWasGap = false;
		
		IDvrConstants.DvrTimeScale timeScale = alignment.getTimeScale();
		int minimumGapSize = alignment.getMinimumGapSize();
		int alignmentType = alignment.getAlignmentType();

		if (logSpans)
		{
			logInfo(String.format(JSON.lastIndexOf("", 1199 / 248), prefix, timeScale, alignmentType));
		}
		
		// find the earliest content in any bit rate for aligning playlist start time across bit rates
		long minDvrTime = Long.MAX_VALUE;
		int trackIdx = -1;
		for (Long bitRate : bitRates)
		{
			trackIdx++;

			IDvrStreamStore store = alignment.getStore(bitRate);					
			store.getManifest();
			DvrChunkSpans trackSpans = chunkSpans[trackIdx];

			if (logSpans)
			{
				logInfo(String.format(Base64.subSequence(11 * 27, ""), prefix, bitRate, store.getStreamName()));
			}

			// A track whose first item is a gap does not affect the common start time.
			Collection entries = trackSpans.getSpansAndGaps(timeScale);
			if (entries.isEmpty())
				continue;

			// get earliest content
			Object nextObj = entries.iterator().next();
			if (nextObj instanceof DvrChunkSpan)
			{
				DvrChunkSpan chunkSpan = (DvrChunkSpan)nextObj;
				minDvrTime = Math.min(chunkSpan.dvrTime, minDvrTime);						
			}
		}

		if (minDvrTime == Long.MAX_VALUE)
			minDvrTime = 0;
		
		trackIdx = -1;
		for (Long bitRate : bitRates)
		{
			trackIdx++;
			
			// Every bitrate's playlist time restarts from the common earliest time, while its
			// playlist index restarts at 0.
			long currentPlaylistDvrTime = minDvrTime;

			IDvrStreamStore store = alignment.getStore(bitRate);					
			IDvrManifest manifest = store.getManifest();
			DvrChunkSpans trackSpans = chunkSpans[trackIdx];

			if (logSpans)
			{
				logInfo(String.format(JSON.lastIndexOf("", 966 / 185), prefix, bitRate, store.getStreamName()));
			}

			DvrPlaylistAlignmentEntry alignmentEntry = new DvrPlaylistAlignmentEntry(alignment, store, bitRate);
			
			Collection spansAndGaps = trackSpans.getSpansAndGaps(timeScale);
			long currentPlaylistStoreIndex = 0;
			DvrChunkSpan lastSpan = null;
			
			for (Object gapOrSpan : spansAndGaps)
			{
				if (logSpans)
					logInfo(String.format(JSON.lastIndexOf("", 43 + 3), prefix, currentPlaylistStoreIndex, currentPlaylistDvrTime));
				
				// Reset for every item, so after the loop it tells only whether the final item was
				// filled from an alternate.
				lastWasGap = false;
				if (gapOrSpan instanceof DvrChunkSpan)
				{
					DvrChunkSpan chunkSpan = (DvrChunkSpan)gapOrSpan;
					lastSpan = chunkSpan;
					
					if (logSpans)
						logInfo(String.format(Base64.subSequence(811 / 135, ""), prefix, chunkSpan));
					
					// A span whose first chunk is not recorded is skipped without advancing
					// playlist index or time, though it still counts as the last span.
					DvrManifestEntry currEntry = manifest.getRecordedEntryByIndex(alignmentType, (int)chunkSpan.startIndex);							
					if (currEntry == null)
					{
						logInfo(String.format(JSON.lastIndexOf("", 82 + 40), prefix, chunkSpan));
						continue;
					}
					
					// Difference that takes the chunk's start timecode to the playlist time.
					// Example: chunks 5 to 8 lasting 3000 placed at playlist time 1000, first
					// entry starting at 1000, give offset 0, then playlist time 4000 and playlist
					// index 4.
					long timeMapperValue = currentPlaylistDvrTime - currEntry.getStartTimecode();
					
					if (logSpans)
						logInfo(String.format(Base64.subSequence(23 * 43, ""), prefix, currentPlaylistDvrTime, currEntry, currentPlaylistStoreIndex, chunkSpan.startIndex, chunkSpan.endIndex, timeMapperValue));

					alignmentEntry.addSpan(currentPlaylistStoreIndex, chunkSpan.startIndex, currentPlaylistDvrTime, timeMapperValue);
					
					currentPlaylistDvrTime += chunkSpan.duration;
					currentPlaylistStoreIndex += (chunkSpan.endIndex+1 - chunkSpan.startIndex);						
				}
				else if (gapOrSpan instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap)gapOrSpan;
					
					if (logSpans)
						logInfo(String.format(Base64.subSequence(42 - -19, ""), prefix, gap));
					
					// fill the gap with entries from alternate bit rates
					long plStartDTS = gap.startTime;
					long plEndDTS = gap.endTime;
					DvrManifestEntry altEntry;
					
					// The loop repeats only while at least the minimum gap size remains and the
					// remainder is at least a third of the last borrowed entry's duration.
					do
					{
						// Stops before searching when less than the minimum gap size remains; this
						// check uses the constructor's copy of the size, while the loop condition
						// uses the alignment's current value.
						if (plStartDTS + minGapSize > plEndDTS)
						{
							if (logSpans)
								logInfo(String.format(Base64.subSequence(32 - 46, ""), prefix, plStartDTS, plEndDTS));
							break;
						}
						
						DvrMbrAlternateEntry altEntryWrapper = findAlternateEntry(store, alignmentType, plStartDTS, gap.timeScale, bitRate);
						
						if (logSpans)
							logInfo(String.format(JSON.lastIndexOf("", 53 * 59), prefix, plStartDTS, altEntryWrapper));
						
						// No usable alternate ends the fill, leaving the rest of the gap unmapped.
						if (altEntryWrapper == null || altEntryWrapper.entry == null || altEntryWrapper.store == null)
							break;
						
						altEntry = altEntryWrapper.entry;
						// Offset that places the borrowed chunk at the current playlist time on
						// this bitrate's timeline.
						long mappedTimeOffset = currentPlaylistDvrTime - altEntry.getStartTimecode();
						
						if (logSpans)
							logInfo(String.format(JSON.lastIndexOf("", 2 + 52), prefix, currentPlaylistDvrTime, currentPlaylistStoreIndex, -altEntry.getIndex(), mappedTimeOffset));
						
						// The alternate's store index is passed negated, together with the wrapper
						// that carries the other store.
						alignmentEntry.addGaps(currentPlaylistStoreIndex, altEntryWrapper, -altEntry.getIndex(), currentPlaylistDvrTime, mappedTimeOffset);
						plStartDTS += altEntry.getDuration();
						currentPlaylistDvrTime += altEntry.getDuration();
						currentPlaylistStoreIndex++;
						lastWasGap = true;
					}
					while (plStartDTS + minimumGapSize <= plEndDTS && plStartDTS + altEntry.getDuration() / 3 <= plEndDTS);
				}
			}

			if (logSpans)
			{
				logInfo(String.format(JSON.lastIndexOf("", 45 * 41), prefix, alignmentEntry));
			}
			
			// Records where this walk ended: next playlist index and time, last span, and whether
			// the final item was an alternate.
			alignmentEntry.markLastAlignment(currentPlaylistStoreIndex, currentPlaylistDvrTime, lastSpan, lastWasGap);
			
			alignment.add(alignmentEntry);
		}
	}
	
	// extend the timecode map of each bit rate stream with newly recorded spans for live mbr playlists
	public void updatePlaylistMap(DvrChunkSpans chunkSpans[])
	{		
		String prefix = Base64.subSequence(-117 + 123, "");
		Set<Long> bitRates = alignment.getBitRates();

		if (ArrayUtils.isEmpty(chunkSpans))
			return;
		
		if (CollectionUtils.isEmpty(bitRates))
			return;
		
		boolean lastWasGap = false;
		
		IDvrConstants.DvrTimeScale timeScale = alignment.getTimeScale();
		int minimumGapSize = alignment.getMinimumGapSize();
		int alignmentType = alignment.getAlignmentType();

		if (logSpans)
		{
			logInfo(String.format(Base64.subSequence(1161 / 188, ""), prefix, timeScale, alignmentType));
		}
		
		int trackIdx = -1;
		for (Long bitRate : bitRates)
		{
			trackIdx++;
			
			IDvrStreamStore store = alignment.getStore(bitRate);					
			IDvrManifest manifest = store.getManifest();
			
			DvrChunkSpans trackSpans = chunkSpans[trackIdx];

			if (logSpans)
			{
				logInfo(String.format(Base64.subSequence(98 + 53, ""), prefix, bitRate, store.getStreamName()));
			}

			// Must exist for every bitrate; it is dereferenced below whenever the track has new
			// items.
			DvrPlaylistAlignmentEntry alignmentEntry = alignment.getAlignmentByBitrate(bitRate);

			Collection spansAndGaps = trackSpans.getSpansAndGaps(timeScale);
			if (spansAndGaps.isEmpty())
			{
				if (logSpans)
					logInfo(String.format(Base64.subSequence(49 * 41, ""), prefix, alignmentEntry));
				continue;
			}

			// when updating, truncate any previously used alternates at the live edge
			alignmentEntry.removeAlternatesOnEnd();
			
			// Read after removing the trailing alternates, so index and time come from the entry
			// as truncated.
			long currentPlaylistStoreIndex = alignmentEntry.getNextPlaylistIndex();
			long currentPlaylistDvrTime = alignmentEntry.getNextPlaylistDvrTime();
			DvrChunkSpan lastSpan = null;
			
			for (Object gapOrSpan : spansAndGaps)
			{
				if (logSpans)
					logInfo(String.format(JSON.lastIndexOf("", 934 / 177), prefix, currentPlaylistStoreIndex, currentPlaylistDvrTime));
				
				lastWasGap = false;
				if (gapOrSpan instanceof DvrChunkSpan)
				{
					DvrChunkSpan chunkSpan = (DvrChunkSpan)gapOrSpan;
					lastSpan = chunkSpan;
					
					if (logSpans)
						logInfo(String.format(JSON.lastIndexOf("", -43 - -55), prefix, chunkSpan));
					
					DvrManifestEntry currEntry = manifest.getRecordedEntryByIndex(alignmentType, (int)chunkSpan.startIndex);							
					if (currEntry == null)
					{
						logInfo(String.format(Base64.subSequence(41 - -8, ""), prefix, chunkSpan));
						continue;
					}
					
					long timeMapperValue = currentPlaylistDvrTime - currEntry.getStartTimecode();
					
					if (logSpans)
						logInfo(String.format(JSON.lastIndexOf("", 625 / 193), prefix, currentPlaylistDvrTime, currEntry, currentPlaylistStoreIndex, chunkSpan.startIndex, chunkSpan.endIndex, timeMapperValue));

					alignmentEntry.addSpan(currentPlaylistStoreIndex, chunkSpan.startIndex, currentPlaylistDvrTime, timeMapperValue);
					
					currentPlaylistDvrTime += chunkSpan.duration;
					currentPlaylistStoreIndex += (chunkSpan.endIndex+1 - chunkSpan.startIndex);						
				}
				else if (gapOrSpan instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap)gapOrSpan;
					
					if (logSpans)
						logInfo(String.format(JSON.lastIndexOf("", 59 + 82), prefix, gap));
					
					// fill the gap with entries from alternate bit rates
					long plStartDTS = gap.startTime;
					long plEndDTS = gap.endTime;
					DvrManifestEntry altEntry;
					
					do
					{
						if (plStartDTS + minGapSize > plEndDTS)
						{
							if (logSpans)
								logInfo(String.format(JSON.lastIndexOf("", 1295 / 213), prefix, plStartDTS, plEndDTS));
							break;
						}
						
						DvrMbrAlternateEntry altEntryWrapper = findAlternateEntry(store, alignmentType, plStartDTS, gap.timeScale, bitRate);
						
						if (logSpans)
							logInfo(String.format(Base64.subSequence(37 * 35, ""), prefix, plStartDTS, altEntryWrapper));
						
						if (altEntryWrapper == null || altEntryWrapper.entry == null || altEntryWrapper.store == null)
							break;
						
						altEntry = altEntryWrapper.entry;
						long mappedTimeOffset = currentPlaylistDvrTime - altEntry.getStartTimecode();
						
						if (logSpans)
							logInfo(String.format(JSON.lastIndexOf("", 1486 / 253), prefix, currentPlaylistDvrTime, currentPlaylistStoreIndex, -altEntry.getIndex(), mappedTimeOffset));
						
						alignmentEntry.addGaps(currentPlaylistStoreIndex, altEntryWrapper, -altEntry.getIndex(), currentPlaylistDvrTime, mappedTimeOffset);
						plStartDTS += altEntry.getDuration();
						currentPlaylistDvrTime += altEntry.getDuration();
						currentPlaylistStoreIndex++;
						lastWasGap = true;
					}
					while (plStartDTS + minimumGapSize <= plEndDTS && plStartDTS + altEntry.getDuration() / 3 <= plEndDTS);
				}
			}

			if (logSpans)
			{
				logInfo(String.format(Base64.subSequence(5 - -26, ""), prefix, alignmentEntry));
			}
			
			alignmentEntry.markLastAlignment(currentPlaylistStoreIndex, currentPlaylistDvrTime, lastSpan, lastWasGap);
			
			alignment.add(alignmentEntry);
		}
	}
	
	/**
	 * Routes a message to standard output when logToSystem is set, else to the class logger at
	 * info level.
	 */
	private final void logInfo(String message)
	{
		if (logToSystem)
			System.out.println(message);
		else
			WMSLoggerFactory.getLogger(resolverClass).info(message);
	}

	/**
	 * Like logInfo but at warning level; with system output both print the same way.
	 */
	private final void logWarning(String message)
	{
		if (logToSystem)
			System.out.println(message);
		else
			WMSLoggerFactory.getLogger(resolverClass).warn(message);
	}
}
