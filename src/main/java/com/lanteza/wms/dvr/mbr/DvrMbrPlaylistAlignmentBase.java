/*
 * Maps each stream of a multi-bitrate DVR recording to a DvrPlaylistAlignmentEntry. It resolves a
 * requested playlist index or time on one stream to a store and index that actually hold recorded
 * data. The constructor pairs bitrates with stores, registers as a recording listener on each
 * store, and reads gap sizes, debug flags and the time scale from the application instance's DVR
 * properties. Subclasses fill the two entry maps through add and implement recalculateAlignment.
 * Lookups first check whether the alignment is stale, then try the requested stream, and then fall
 * back to other bitrates, lower ones nearest first.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

public abstract class DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrPlaylistAlignmentBase> loggerClass = DvrMbrPlaylistAlignmentBase.class;
	/**
	 * Default minimum gap, overridable by a DVR property; getMinimumGapSize returns it when the
	 * time scale is packet time.
	 */
	protected int minimumPacketTimeGapSize = 100;
	/**
	 * Default minimum gap that getMinimumGapSize returns instead when the time scale is UTC time.
	 */
	protected int minimumUtcTimeGapSize = 750;
	
	/**
	 * Alignments keyed by stream name, used to find the entry for a given store.
	 */
	protected final HashMap<String, DvrPlaylistAlignmentEntry> streamMap = new HashMap<String, DvrPlaylistAlignmentEntry>();
	/**
	 * The same alignments keyed by bitrate; its ascending order drives the lower-first, then
	 * higher, fallback searches.
	 */
	protected final TreeMap<Long, DvrPlaylistAlignmentEntry> sortedMap = new TreeMap<Long, DvrPlaylistAlignmentEntry>();
	/**
	 * Stores keyed by bitrate, filled once by the constructor from the paired lists.
	 */
	protected TreeMap<Long, IDvrStreamStore> orderedStores = new TreeMap<Long, IDvrStreamStore>();
	/**
	 * Manifest channel number passed to store and manifest lookups; the constructor changes it to
	 * 8 when any store has no video.
	 */
	protected int alignmentType = 9;
	protected IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;

	protected String id;
	protected boolean doDebug = false;
	protected boolean doAlignmentResolutionDebug = false;
	
	protected WMSProperties properties = new WMSProperties();

	public DvrMbrPlaylistAlignmentBase(List<Long> bitRates, List<IDvrStreamStore> stores)
	{
		int i=0;
		for(Long b:bitRates)
		{
			// Bitrates and stores are paired by position, so stores must have at least as many
			// elements as bitRates; a repeated bitrate keeps only the later store.
			orderedStores.put(b, stores.get(i++));
		}
		
		id = DvrMbrAlignmentManager.getInstance().determineId(orderedStores.values());
		for(IDvrStreamStore f : stores)
		{
			// Registers with each store's DVR manager so that timeReset is called on this object.
			f.getDvrManager().addDvrRecordingListener(this);
		}
		
		IApplicationInstance appInstance = null;
		for(IDvrStreamStore f : stores)
		{
			// The application instance of the first store that returns one supplies the
			// properties.
			if (appInstance==null)
				appInstance = f.getAppInstance();
			if (!f.hasVideo())
				alignmentType = 8;
		}
		
		if (appInstance!=null)
		{
			WMSProperties appInstanceProperties = appInstance.getDvrProperties();
			properties.putAll(appInstanceProperties);
		}
		
		// Each setting reads a property with the field's current value as the default, so an
		// absent property keeps the initial value.
		this.minimumPacketTimeGapSize = properties.getPropertyInt(Base64.subSequence(20 + 70, ""), this.minimumPacketTimeGapSize);
		this.minimumUtcTimeGapSize = properties.getPropertyInt(JSON.lastIndexOf("", 44 - 33), this.minimumUtcTimeGapSize);
		// This is read before doDebug is updated, so its default is doDebug's initial false, not
		// the doDebug property.
		doAlignmentResolutionDebug = properties.getPropertyBoolean(JSON.lastIndexOf("", 234 / 38), doDebug);
		doDebug = properties.getPropertyBoolean(Base64.subSequence(119 + 84, ""), doDebug);
		
		// A true property forces UTC time; otherwise DvrMbrUtils chooses the scale from the
		// stores.
		if (properties.getPropertyBoolean(JSON.lastIndexOf("", 31 - 10), false))
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
	}
	
	public WMSProperties getProperties() {
		return properties;
	}
	
	public synchronized void add(DvrPlaylistAlignmentEntry entry)
	{
		// Both maps are updated together; an entry with the same bitrate as an earlier one
		// replaces it in sortedMap, while the earlier one stays in streamMap under its own name.
		this.streamMap.put(entry.getStreamName(), entry);
		this.sortedMap.put(entry.getBitRate(), entry);
	}
	
	public synchronized DvrPlaylistAlignmentEntry get(String streamName)
	{
		return this.streamMap.get(streamName);
	}
	
	public synchronized int size()
	{
		return this.streamMap.size();
	}
	
	public synchronized List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore store)
	{
		List<DvrPlaylistAlignmentEntry> alignments = new ArrayList<DvrPlaylistAlignmentEntry>();
		
		// Walks in ascending bitrate and stops at the store's own entry, so the result holds only
		// lower bitrates; if the store has no entry, every alignment is returned.
		for (DvrPlaylistAlignmentEntry e : this.sortedMap.values())
		{
			if (e.getStreamName().equals(store.getStreamName()))
				break;
			
			alignments.add(e);
		}
		return alignments;
	}
	
	public synchronized List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore store)
	{
		boolean foundIt = false;
		List<DvrPlaylistAlignmentEntry> alignments = new ArrayList<DvrPlaylistAlignmentEntry>();
		
		// Collects the entries that follow the store's own entry in ascending bitrate; if the
		// store has no entry, the result is empty.
		for (DvrPlaylistAlignmentEntry e : this.sortedMap.values())
		{
			if (e.getStreamName().equals(store.getStreamName()))
			{
				foundIt = true;
				continue;
			}
			
			if (foundIt)
				alignments.add(e);
		}
		return alignments;
	}
	
	
	/**
	 * Returns the MBR alignment playlist index chosen for the store and index
	 * @param store
	 * @param index
	 * @return the playlist index for the store's index
	 */
	public long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long index)
	{
		// Debug logging holds the lock so the dump sees a consistent sortedMap.
		if (doDebug)
		{
			synchronized(this)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.lastIndexOf("", 51 * 55), store.getStreamName(), index));

				for (DvrPlaylistAlignmentEntry entry : this.sortedMap.values())
				{
					this.logManifestRange(entry.getStore());
					WMSLoggerFactory.getLogger(loggerClass).info(JSON.lastIndexOf("", 43 * 5) + entry);
				}
			}
		}
		
		// Delegates to the stream's own alignment entry, looked up by stream name.
		return this.get(store.getStreamName()).getPlaylistIndex(index);
	}
	
	/**
	 * Returns the optimal stream to use for the given index.
	 * @param store
	 * @param index
	 * @return an DvrMbrAlignedEntry instance indicating the optimal stream store and entry index to use for the given index.
	 */
	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long index)
	{
		long alignedIndex = index;
		long adjustedTime = 0;
		IDvrStreamStore alignedStore = null;
				
		if (doDebug)
		{
			synchronized(this)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.lastIndexOf("", 106 - 53), store.getStreamName(), index));

				for (DvrPlaylistAlignmentEntry entry : this.sortedMap.values())
				{
					this.logManifestRange(entry.getStore());
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.subSequence(11 * 35, "") + entry);
				}
			}
		}
		
		// First recalculates when some entry has not reached the requested index, so the lookups
		// below see current alignments.
		this.recalculateIfIndexMissing(index);
		
		// With no entry for the stream, the result keeps the requested index with a null aligned
		// store.
		DvrPlaylistAlignmentEntry entry = this.get(store.getStreamName());
		
		if (entry != null)
		{
			// The entry may mark the index as needing another stream; otherwise its own store is
			// tried first.
			boolean findAlternative = entry.hasAlternative(index);
			
			if (findAlternative == false)
			{
				alignedIndex = entry.getStoreIndex(index);
				adjustedTime = entry.getStoreDelta(index);
				alignedStore = store;
				
				if (alignedIndex >= 0)
				{
					// A mapped index the manifest does not hold means the alignment is stale, so
					// it is recalculated without a full rebuild and other bitrates are searched.
					DvrManifestEntry manifestEntry = alignedStore.getRecordedEntryByIndex(this.alignmentType, (int)alignedIndex);
					if (manifestEntry == null)
					{
						if (doDebug)
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.lastIndexOf("", 21 * 13), index, store.getStreamName(), alignedIndex));
						
						findAlternative = true;
						recalculateAlignment(false);
						alignedIndex = -1;
						alignedStore = null;
						adjustedTime = 0;
					}
				}
			}
				
			if (findAlternative)
			{
				// Example: with bitrates 400, 800, 1200 and 2000 and the store at 1200, entries
				// are tried at 800, then 400, then 2000.
				DvrPlaylistAlignmentEntry alignmentEntry = this.findAlignmentByIndex(store, index);
				
				if (alignmentEntry!=null)
				{
					alignedStore = alignmentEntry.getStore();
					alignedIndex = alignmentEntry.getStoreIndex(index);
					adjustedTime = alignmentEntry.getStoreDelta(index);
					
					DvrManifestEntry manifestEntry = alignedStore.getRecordedEntryByIndex(this.alignmentType, (int)alignedIndex);
		
					if (this.doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.lastIndexOf("", -47 - 19), index, alignedStore, alignedIndex, adjustedTime, manifestEntry));
		
					// An alternative whose mapped index is missing from its manifest yields a null
					// store and index -1.
					if (manifestEntry == null)
					{
						alignedStore = null;
						alignedIndex = -1;
						adjustedTime = 0;
					}
				}
				else if (this.doDebug)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.lastIndexOf("", 409 / 79), store, index));
				}
			}
		}
		
		// The last argument is the store delta of the chosen entry, or 0 when no entry was found.
		DvrMbrAlignedEntry resultEntry = new DvrMbrAlignedEntry(store, index, alignedStore, alignedIndex, adjustedTime);
		
		if (this.doAlignmentResolutionDebug || doDebug)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(80 + 40, ""), store.getStreamName(), index, resultEntry));
		}
		
		return resultEntry;
	}

	/**
	 * Returns the optimal stream to use for the given time.
	 * @param store
	 * @param time
	 * @return an DvrMbrAlignedEntry instance indicating the optimal stream store and entry index to use for the given time.
	 */
	public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store, long time)
	{
		long alignedIndex = -1;
		long adjustedTime = time;
		IDvrStreamStore alignedStore = null;
		
		if (this.doDebug)
		{
			synchronized(this)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.lastIndexOf("", 455/67), store.getStreamName(), time));
				
				for (DvrPlaylistAlignmentEntry entry : this.sortedMap.values())
				{
					this.logManifestRange(entry.getStore());
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.subSequence(23 - -41, "") + entry);
				}
			}
		}
		
		// Unlike the index lookup, this checks for a full rebuild or a drift-driven recalculation
		// before resolving.
		this.recalculateHighwater();
		
		DvrPlaylistAlignmentEntry entry = this.get(store.getStreamName());
		
		if (entry != null)
		{
			boolean findAlternative = entry.hasAlternativeByTime(time);
			
			if (findAlternative == false)
			{
				// The entry converts the requested time into the store's own timeline before the
				// manifest lookup.
				adjustedTime = entry.getStoreAdjustedTime(time);
				
				DvrManifestEntry manifestEntry = store.getRecordedEntryByTime(this.alignmentType, adjustedTime);
				if (manifestEntry == null)
				{
					// If the stream has a gap at the adjusted time then an entry won't be found.  To support
					// time related operations that are more forgiving and match the time stamps we can
					// gracefully return a closer entry if it falls within a tolerable range
					
					long closestMatch = store.getClosestStartTime(this.alignmentType, adjustedTime);
					// Example: adjusted time 10000 with closest start 10300 differs by 300 and is
					// accepted; a closest start of 10600 differs by 600 and is rejected.
					if (Math.abs(closestMatch - adjustedTime) < 500)
						manifestEntry = store.getRecordedEntryByTime(this.alignmentType, closestMatch);
				}

				if (manifestEntry != null)
				{
					alignedIndex = manifestEntry.getIndex();
					alignedStore = store;
				}
				else
				{
					if (this.doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.lastIndexOf("", 403/126), time, store.getStreamName(), adjustedTime));
					findAlternative = true;
					recalculateAlignment(false);
					alignedStore = null;
					alignedIndex = -1;
				}
			}
				
			if (findAlternative)
			{
				// Same nearest-lower-first, then higher, search as the index lookup, using each
				// entry's time coverage.
				DvrPlaylistAlignmentEntry alignmentEntry = this.findAlignmentByTime(store, time);
				
				if (alignmentEntry != null)
				{
					adjustedTime = alignmentEntry.getStoreAdjustedTime(time);
					alignedStore = alignmentEntry.getStore();
					
					DvrManifestEntry manifestEntry = alignedStore.getRecordedEntryByTime(this.alignmentType, adjustedTime);
					
					if (manifestEntry == null)
					{
						alignedStore = null;
						alignedIndex = -1;
					}
					else
					{
						alignedIndex = manifestEntry.getIndex();
					}

					if (this.doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(49*61, ""), time, alignedStore, adjustedTime, manifestEntry));
				}
				else if (this.doDebug)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(51*37, ""), store, time));
			}
		}
		
		// The offset passed is the requested time minus the adjusted time, which is 0 when no
		// adjustment was applied.
		DvrMbrAlignedEntry resultEntry = new DvrMbrAlignedEntry(store, time, alignedStore, alignedIndex, time-adjustedTime);
		
		if (this.doAlignmentResolutionDebug || doDebug)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.lastIndexOf("", 3*27), store.getStreamName(), time, resultEntry));
		}
		
		return resultEntry;
	}
	
	/**
	 * Logs the first and last indexes of channel 9 of the store's manifest; it does nothing unless
	 * doDebug is set.
	 */
	private final void logManifestRange(IDvrStreamStore store)
	{
		if (this.doDebug)
		{
			DvrChannelManifest mbrManifest = store.getManifest().getManifestChannel(9);
			DvrManifestEntry firstEntry = mbrManifest.getFirstEntry();
			DvrManifestEntry lastEntry = mbrManifest.getLastRecordedEntry();
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.lastIndexOf("", 5*43), store.getStreamName(), firstEntry.getIndex(), lastEntry.getIndex(), firstEntry, lastEntry));
		}
	}
	
	private final void recalculateIfIndexMissing(long requestedIndex)
	{
		DvrPlaylistAlignmentEntry entries[];
		synchronized(this)
		{
			// Make a copy so we can allow other threads to access the sortedMap while we're iterating
			entries = this.sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		}
		
		boolean needsRecalculation = false;
		boolean needsRebuild = false;
		
		// With a single alignment there is nothing to realign against.
		if (entries.length > 1)
		{
			for(DvrPlaylistAlignmentEntry e : entries)
			{
				// Recalculates when any entry ends before the requested index and does not hold
				// it; needsRebuild stays false, so this is a partial recalculation.
				if (requestedIndex > e.getLastPlaylistIndex() && !e.hasEntry(requestedIndex))
				{
					needsRecalculation = true;
					break;
				}
			}
		}
		
		if (needsRecalculation)
		{
			this.recalculateAlignment(needsRebuild);
		}
	}

	
	public void recalculateHighwater()
	{
		// A full rebuild is checked first and, when it is needed, replaces the partial
		// recalculation.
		if (this.needsFullRebuild() == true)
		{
			this.recalculateAlignment(true);
		}
		else if (this.needsRecalculated())
		{
			this.recalculateAlignment(false);
		}
	}
	
	/**
	 * Called with true when a stored alignment points at a missing manifest entry, and with false
	 * when alignments have drifted or an index is missing.
	 */
	public abstract void recalculateAlignment(boolean fullRebuild);
	
	public boolean needsRecalculated()
	{
		boolean needed = false;
		
		DvrPlaylistAlignmentEntry entries[];
		synchronized(this)
		{
			// Make a copy so we can allow other threads to access the sortedMap while we're iterating
			entries = this.sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		}
		
		if (entries.length <= 1)
			return false;
		
		// Realign once some stream has ended on a gap and some stream's
		// deltaSinceLastAlignment is > 500
		
		boolean isEndedOnGap = false;
		boolean highestMagnitudeDelta = false;
		long deltaSinceLastAlignment = 0;
		long threshold = 500;
		
		for(int i=0; i<entries.length; i++)
		{
			DvrPlaylistAlignmentEntry lowestAlignment = entries[i];
			
			// Both flags accumulate across entries, so the gap and the large delta may come from
			// different streams.
			if (lowestAlignment.endedOnGap())
				isEndedOnGap = true;
			
			deltaSinceLastAlignment = lowestAlignment.getDeltaSinceLastAlignment(this.alignmentType);
			if (Math.abs(deltaSinceLastAlignment) > threshold)
				highestMagnitudeDelta = true;
			
			if (isEndedOnGap && highestMagnitudeDelta)
			{
				needed = true;
				break;
			}
			
			// Also need to recalculate if the alignments are misaligned by a threshold amount
			for (int z = i + 1; z < entries.length; z++)
			{
				long delta1 = deltaSinceLastAlignment;
				long delta2 = entries[z].getDeltaSinceLastAlignment(this.alignmentType);
				
				if (Math.abs(delta1 - delta2) > 100)
				{
					return true;
				}
			}
		}
		
		return needed;
	}
	
	public boolean needsFullRebuild()
	{
		DvrPlaylistAlignmentEntry entries[];
		synchronized(this)
		{
			// Make a copy so we can allow other threads to access the sortedMap while we're iterating
			entries = this.sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		}
		
		if (entries.length < 1)
			return false;
		
		if (entries.length == 1)
		{
			DvrPlaylistAlignmentEntry entry = entries[0];
			// A lone alignment with no store items has never been built, so it needs a full
			// rebuild.
			if (entry.getStoreItems().isEmpty())
				return true;
		}
		else
		{
			for(int i=0; i<entries.length; i++)
			{
				DvrPlaylistAlignmentEntry e = entries[i];
				long lastStoreIndex = e.getLastAlignmentStoreIndex();
				
				try
				{
					// A last aligned store index with no recorded manifest entry forces a full
					// rebuild; exceptions from the lookup are ignored and that entry counts as
					// valid.
					DvrManifestEntry me = e.getStore().getManifest().getManifestChannel(this.alignmentType).getRecordedEntryByIndex((int)lastStoreIndex);
					if (me == null)
					{
						return true;
					}
				}
				catch(Exception ex){}
			}
		}
		
		return false;
	}

	/**
	 * Retrieves an alignment that contains the given index, searching the lower bit rates
	 * first (nearest first) and then the higher ones.
	 *  
	 * @param store
	 * @param index
	 * @return the alignment that contains this index
	 */
	private final DvrPlaylistAlignmentEntry findAlignmentByIndex(IDvrStreamStore store, long index)
	{
		DvrPlaylistAlignmentEntry foundAlignment = null;
		
		List<DvrPlaylistAlignmentEntry> alignmentsBefore = this.getAlignmentsBefore(store);
		if (!alignmentsBefore.isEmpty())
		{
			// Reversed so the nearest lower bitrate is tried first.
			Collections.reverse(alignmentsBefore);
			foundAlignment = this.findEntryByIndex(index, alignmentsBefore);
		}
		
		if (foundAlignment == null)
		{
			List<DvrPlaylistAlignmentEntry> alignmentsAfter = this.getAlignmentsAfter(store);
			if (!alignmentsAfter.isEmpty())
				foundAlignment = this.findEntryByIndex(index, alignmentsAfter);
		}
		
		return foundAlignment;
	}
	
	/**
	 * Retrieves an alignment that contains the given time, searching the lower bit rates
	 * first (nearest first) and then the higher ones.
	 *  
	 * @param store
	 * @param time
	 * @return the alignment that contains this time
	 */
	private final DvrPlaylistAlignmentEntry findAlignmentByTime(IDvrStreamStore store, long time)
	{
		DvrPlaylistAlignmentEntry foundAlignment = null;
		
		List<DvrPlaylistAlignmentEntry> alignmentsBefore = this.getAlignmentsBefore(store);
		if (!alignmentsBefore.isEmpty())
		{
			Collections.reverse(alignmentsBefore);
			foundAlignment = this.findEntryByTime(time, alignmentsBefore);
		}
		
		if (foundAlignment == null)
		{
			List<DvrPlaylistAlignmentEntry> alignmentsAfter = this.getAlignmentsAfter(store);
			if (!alignmentsAfter.isEmpty())
				foundAlignment = this.findEntryByTime(time, alignmentsAfter);
		}
		
		return foundAlignment;
	}

	private final DvrPlaylistAlignmentEntry findEntryByTime(long time, List<DvrPlaylistAlignmentEntry> alignmentsBefore)
	{
		DvrPlaylistAlignmentEntry foundAlignment = null;
		for (DvrPlaylistAlignmentEntry e : alignmentsBefore)
		{
			if (e.hasEntryByTime(time))
			{
				foundAlignment = e;
				break;
			}
		}
		return foundAlignment;
	}
	
	private final DvrPlaylistAlignmentEntry findEntryByIndex(long index, List<DvrPlaylistAlignmentEntry> alignmentsBefore)
	{
		DvrPlaylistAlignmentEntry foundAlignment = null;
		for (DvrPlaylistAlignmentEntry e : alignmentsBefore)
		{
			if (e.hasEntry(index))
			{
				foundAlignment = e;
				break;
			}
		}
		return foundAlignment;
	}

	public String getId()
	{
		return id;
	}

	public int getAlignmentType()
	{
		return alignmentType;
	}

	public synchronized Set<Long> getBitRates()
	{
		return orderedStores.keySet();
	}
	
	public synchronized Set<Long> getLowerBitRates(Long bitRate)
	{
		// headMap excludes the given bitrate; its keys are copied into a new sorted set.
		SortedMap<Long, IDvrStreamStore> headMap = orderedStores.headMap(bitRate);
		Set<Long> ks = headMap.keySet();
		Set<Long> result = new TreeSet<Long>();
		result.addAll(ks);
		return result;
	}
	
	public synchronized Set<Long> getHigherBitRates(Long bitRate)
	{
		// tailMap includes the given bitrate, so it is removed from the copy.
		SortedMap<Long, IDvrStreamStore> headMap = orderedStores.tailMap(bitRate);
		Set<Long> ks = headMap.keySet();
		Set<Long> result = new TreeSet<Long>();
		result.addAll(ks);
		result.remove(bitRate);
		return result;
	}
	
	public synchronized IDvrStreamStore getStore(Long bitRate)
	{
		return orderedStores.get(bitRate);
	}
	
	public synchronized DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate)
	{
		return sortedMap.get(bitRate);
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}

	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	public int getMinimumGapSize()
	{
		return this.timeScale == IDvrConstants.DvrTimeScale.UTC_TIME ? this.minimumUtcTimeGapSize : this.minimumPacketTimeGapSize; 
	}

	public void timeReset(IDvrStreamStore stream, long frameTime, long packetTime, TimeMapRecord timeMap)
	{
		// A time reset on any registered store rechecks whether the alignment needs a rebuild or a
		// recalculation.
		recalculateHighwater();
	}

	/**
	 * The other recording callbacks do nothing here.
	 */
	public void recordingStopped(IDvrStreamStore store)
	{
		
	}

	public void recordingStarted(IDvrStreamStore store)
	{
		
	}

	public void recordingResumed(IDvrStreamStore store)
	{
		
	}

	public void recordingReset(IDvrStreamStore store)
	{
		
	}

	public void recordingPaused(IDvrStreamStore store)
	{
		
	}
}
