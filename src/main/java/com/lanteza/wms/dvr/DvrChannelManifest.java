/*
 * Keeps an ordered record of one channel's DVR manifest entries, indexed twice: by segment index
 * in indexMap and by start timecode in timecodeMap. addToManifest writes to both maps and
 * removeEntry deletes from both, which keeps them in step. purge advances the live window by
 * setting minIndex and dvrStartTimecode, then deletes entries older than a retained margin.
 * Recorded queries read every non-negative index or timecode range, while live queries start at
 * minIndex or dvrStartTimecode and, when supportsPlaylistShorter is set, leave out the newest
 * playlistTrimCount entries. Most methods lock on this and return fresh copies, and serialize and
 * deserialize share one fixed field order.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DvrChannelManifest implements IDvrChannelManifest
{
	private static final Class<DvrChannelManifest> logClass = DvrChannelManifest.class;

    // number of entries kept before the first live index when purging
    private int retainCount = 10;
    
    // the number of segments to remove from the live playlist if the playlist is configured to be shorter than the ALL playlist 
    private int playlistTrimCount = 2;
    
    /**
     * Stop timecode of the most recently added entry, not of the latest one by time. Each putEntry
     * replaces it, and so does setDvrTime.
     */
    protected long dvrTime = 0L;
    
    protected int type;
    
    protected boolean supportsPlaylistShorter = false;
    
    /**
     * Start of the live window, taken by purge from the dvrStart field of the new first live
     * entry. All live timecode queries use it as their lower bound. It stays 0 until the first
     * purge or deserialize.
     */
    private long dvrStartTimecode = 0;
    
    /**
     * First live index. getFirstIndex takes the larger of this and the first stored key, so
     * entries kept below it by retainCount are not treated as live.
     */
    private int minIndex = 0;

	/**
	 * Used only as context in error log messages.
	 */
	protected String contextStr = "";
	
	protected static final boolean debugManifest = false;

	/**
	 * Keyed by start timecode. Two entries with the same start keep only the later one here, while
	 * both stay in indexMap.
	 */
	private final TreeMap<Long, DvrManifestEntry> timecodeMap = new TreeMap<Long, DvrManifestEntry>();
    /**
     * Keyed by segment index. Every range query over indexes copies from this map rather than
     * returning it.
     */
    protected final TreeMap<Integer, DvrManifestEntry> indexMap = new TreeMap<Integer, DvrManifestEntry>();

	public DvrChannelManifest(int type, boolean supportsPlaylistShorter, int retainCount, int playlistTrimCount)
	{
		// deserialize can later overwrite all four of these settings.
		this.type = type;
		this.retainCount = retainCount;
		this.playlistTrimCount = playlistTrimCount;

		this.supportsPlaylistShorter = supportsPlaylistShorter;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	public void addToManifest(DvrManifestEntry manifestEntry)
	{
		// The keys are read from the entry itself, and removeEntry reads the same two getters
		// later. They must not change while the entry is stored.
		long timecodeKey = manifestEntry.getStartTimecode();
		Integer indexKey = manifestEntry.getIndex();
		putEntry(indexKey, timecodeKey, manifestEntry);
	}

	private final void putEntry(Integer indexKey, Long timecodeKey, DvrManifestEntry manifestEntry)
	{
		synchronized (this)
		{
			indexMap.put(indexKey, manifestEntry);
			timecodeMap.put(timecodeKey, manifestEntry);
			// dvrTime follows the last put, so adding an older entry moves it backwards.
			dvrTime = manifestEntry.getStopTimecode();
		}
	}

	// move the live start past index and remove old entries, keeping retainCount entries before the new first index
	public synchronized List<DvrManifestEntry> purge(int index)
	{
		int min = 0;
		List<DvrManifestEntry> removeEntries = new ArrayList<DvrManifestEntry>();
		DvrManifestEntryRange deletedRange = new DvrManifestEntryRange(type);
		try	{
			// firstKey throws on an empty manifest. The catch below logs it and an empty list is
			// returned.
			min = indexMap.firstKey();
			// The key found here becomes the new first live index. If there is none, no state
			// changes.
			Integer lowerKey = TreeMapUtils.ceilingKey(indexMap, index+1);
			if (lowerKey == null)
			{
		        return removeEntries;
			}
			minIndex = lowerKey;
			DvrManifestEntry removedEntry = indexMap.get(minIndex);
			if (removedEntry == null)
			{
		        return removeEntries;
			}
			// From now on, live timecode queries start at this entry's dvrStart.
			dvrStartTimecode = removedEntry.dvrStart;
			// Example: minIndex 21, retainCount 10, index 20 gives delIndex = min(11, 20) = 11.
			// Indexes from the first key through 11 are deleted, and 12 to 20 stay below the live
			// start. Capping at index keeps the new first live entry even when retainCount is 0 or
			// negative.
			int delIndex = Math.min(minIndex- retainCount, index);

			// When the margin reaches below the oldest entry nothing is deleted, but minIndex and
			// dvrStartTimecode have already moved.
			if (delIndex < min || delIndex < 0)
			{
                return removeEntries;
			}
			// The deleted entries are returned to the caller in index order.
			removeEntries = remove(new DvrManifestEntryRange(type, min, delIndex)); 
		}
		catch (Exception e)	{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(-50 - 62, ""), new Object[] {Base64.subSequence(25 * 59, ""), contextStr, type, index, e.getMessage()}), e);
            e.printStackTrace();
		}
		return removeEntries;			
	}
	
	public List<DvrManifestEntry> remove(DvrManifestEntryRange removeEntries)
	{
		List<DvrManifestEntry> res = new ArrayList<DvrManifestEntry>();
		try	{
			// A null or empty range removes nothing and returns an empty list.
			if (removeEntries == null || removeEntries.isEmpty()) {
		        return res;
			}		
			synchronized (this)
			{
				// getIndexSubMap returns a copy with both ends inclusive, so removing from
				// indexMap inside the loop does not disturb this iteration.
				SortedMap<Integer, DvrManifestEntry> map = getIndexSubMap(removeEntries.getStartIndex(), removeEntries.getEndIndex());
				for (DvrManifestEntry removeEntry : map.values()) {
					res.add(removeEntry);
	            	removeEntry(removeEntry);
	            }
			}
		}
		catch (Exception e)	{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.lastIndexOf("", 90 + 20), new Object[] {Base64.subSequence(47 * 45, ""), contextStr,  e.getMessage()}), e);
		}
		return res;			
	}

	private final void removeEntry(DvrManifestEntry manifestEntry)	{
		try	{
			if (manifestEntry == null) 
		        return;

			synchronized (this) {
				// Removal goes by the entry's own index and start timecode. If another entry has
				// since replaced either key, that entry is removed from that map instead.
				int index = manifestEntry.getIndex();
				long time = manifestEntry.getStartTimecode();
				indexMap.remove(index);
				timecodeMap.remove(time);				
			}
		}
		catch (Exception e)	{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(24 + 10, ""), new Object[] {JSON.lastIndexOf("", 643 / 157), contextStr, manifestEntry, e.getMessage()}), e);
		}					
	}
	
	public boolean isEmpty()
	{
		// Emptiness is judged by timecodeMap alone.
		return timecodeMap.isEmpty();
	}

	public long getDvrTime()
	{
		return dvrTime;
	}

	public int getType()
	{
		return type;
	}

	public void setDvrTime(long dvrTime)
	{
		this.dvrTime = dvrTime;
	}

	public int getLastRecordedIndex()
	{
		// Returns 0 both for an empty manifest and when 0 is the last index.
		if (indexMap.isEmpty())
			return 0;

		return indexMap.lastKey();
	}

	// get all recorded entries
	public List<DvrManifestEntry> getRecordedEntries()
	{
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
	        	// Only indexes 0 and above are included, in index order.
	        	SortedMap<Integer, DvrManifestEntry> map = getRecordedIndexMap();
				list.addAll(map.values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(25 * 55, ""), new Object[] {Base64.subSequence(36 - 49, ""), contextStr, type, e.getMessage()}), e);
	            e.printStackTrace();
			}
		}

		return list;
	}

	// return all recorded entries within an index range, both ends inclusive
	public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int endIndex)
	{
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				// A start greater than the end yields an empty list.
				Map<Integer, DvrManifestEntry> map = getIndexSubMap(startIndex, endIndex);
				list.addAll(map.values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.lastIndexOf("", 256 / 78), new Object[] {JSON.lastIndexOf("", 294 / 88), contextStr, type, startIndex, endIndex, e.getMessage()}), e);
	            e.printStackTrace();
			}
		}

		return list;
	}

	public Map<Integer, DvrManifestEntry> getIndexMap()
	{
		// This is a read-only view over the internal map, not a copy. It reflects later changes
		// and is read without this lock.
		return Collections.unmodifiableMap(indexMap);
	}

	public DvrManifestEntry getRecordedEntryByTimeKey(long timecode)
	{
		DvrManifestEntry ret = null;
		
		synchronized (this)
		{
			// Only an exact start-timecode match is returned; otherwise the result is null.
			ret = timecodeMap.get(timecode);
		}

		return ret;
	}

	private final DvrManifestEntry findEntryAtOrBefore(long timecode)
	{
		DvrManifestEntry ret = null;
		
		synchronized (this)
		{
			try
			{
				// An exact match is tried first, then the entry with the greatest start below
				// timecode. When no entry starts earlier, headMap(...).lastKey throws, the
				// exception is swallowed and null is returned.
				ret = timecodeMap.get(timecode);
				if (ret == null)
				{
					long headKey = timecodeMap.headMap(timecode).lastKey();
					ret = timecodeMap.get(headKey);
				}
			}
			catch (Exception ignore)
			{
			}
		}

		return ret;
	}

	public DvrManifestEntry getRecordedEntryByIndex(int index)
	{
		DvrManifestEntry ret = null;
		
		synchronized (this)
		{
			try
			{
				ret = indexMap.get(index);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.lastIndexOf("", 43 - 7), new Object[] {JSON.lastIndexOf("", 45 * 3), contextStr, type, index, e.getMessage()}), e);
	            e.printStackTrace();
			}
		}

		return ret;
	}

	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long timecode, boolean inclusive)
	{
		DvrManifestEntry ret = null;
		
		synchronized (this)
		{
			try
			{
				// inclusive decides whether an entry starting exactly at timecode can be the
				// answer. The result is null when nothing qualifies.
				SortedMap<Long, DvrManifestEntry> map = getTimeMapHead(timecode, inclusive);
				if (!map.isEmpty())
				{
					long lastKey = map.lastKey();
					ret = map.get(lastKey);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(643 / 141, ""), new Object[] {Base64.subSequence(63 * 45, ""), contextStr, type, timecode, e.getMessage()}), e);
	            e.printStackTrace();
			}
		}

		return ret;
	}

	// recorded entries starting at a timecode
	public List<DvrManifestEntry> getRecordedEntries(long startTimecode)
	{
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
	        	// This is not bounded by the live window start: every stored entry from
	        	// startTimecode on is included.
	        	SortedMap<Long, DvrManifestEntry> map = getRecordedTimeMapTail(startTimecode, true);
				list.addAll(map.values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(15 * 57, ""), new Object[] {Base64.subSequence(15 * 17, ""), contextStr, type, startTimecode, e.getMessage()}), e);
	            e.printStackTrace();
			}
		}

		return list;
	}

	// recorded entries from startTimecode (inclusive) to endTimecode (exclusive)
	public List<DvrManifestEntry> getRecordedEntries(long startTimecode, long endTimecode)
	{
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
	        	// If startTimecode is after endTimecode, the list is empty.
	        	SortedMap<Long, DvrManifestEntry> map = getRecordedTimeSubMap(startTimecode, true, endTimecode, false);
				list.addAll(map.values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(91 + 86, ""), new Object[] {JSON.lastIndexOf("", 619 / 145), contextStr, type, startTimecode, e.getMessage()}), e);
	            e.printStackTrace();
			}
		}

		return list;
	}
	
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeSubMap(long startTimecode, boolean startInclusive, long endTimecode, boolean endInclusive)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// The guard stops subMap from rejecting a reversed range, so such a range yields
				// an empty map.
				if(startTimecode <= endTimecode)
				{
					// subMap already includes the start and excludes the end. The two steps below
					// reverse either bound on request.
					map.putAll(timecodeMap.subMap(Long.valueOf(startTimecode), Long.valueOf(endTimecode)));
					if(!startInclusive)
					{
						if(map.containsKey(Long.valueOf(startTimecode)))
							map.remove(Long.valueOf(startTimecode));
					}
					if(endInclusive)
					{
						DvrManifestEntry dvrManifestEntry = timecodeMap.get(Long.valueOf(endTimecode));
						if(dvrManifestEntry != null)
							map.put(Long.valueOf(endTimecode), dvrManifestEntry);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.lastIndexOf("", 102 + 55), new Object[] {Base64.subSequence(30 - 2, ""), contextStr, type, e.getMessage()}), e);
				e.printStackTrace();
			}
		}
		return map;
	}
	
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long startTimecode, int maxCount)
	{
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
	        	List<DvrManifestEntry> tmp = getRecordedEntries(startTimecode);
				// Example: 12 matches with maxCount 5 return the first 5 by timecode. A negative
				// maxCount makes subList throw, which is logged, and an empty list is returned.
				int n = Math.min(tmp.size(), maxCount);
	        	list = tmp.subList(0, n); 
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(496 / 108, ""), new Object[] {JSON.lastIndexOf("", 47 * 37), contextStr, type, startTimecode, maxCount, e.getMessage()}), e);
	            e.printStackTrace();
			}
		}

		return list;
	}	
	
	public long getRecordedDuration()
	{
		long ret = -1;
		synchronized (this)
		{
			try
			{
				// The first entry is the first live one from getFirstIndex, so this spans from the
				// live start to the stop of the last recorded entry. The result is -1 when either
				// entry is missing.
				DvrManifestEntry firstEntry = getFirstEntry();
				DvrManifestEntry lastEntry = getLastRecordedEntry();
				if (firstEntry == null || lastEntry == null)
					return -1;
				ret = lastEntry.getStopTimecode() - firstEntry.getStartTimecode();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(109 + 104, ""), new Object[] {JSON.lastIndexOf("", 33 * 51), contextStr, type, e.getMessage()}), e);
	            e.printStackTrace();
			}
		}

		return ret;
	}

	public long getLiveDuration()
	{
		long ret = -1;
		synchronized (this)
		{
			try
			{
				DvrManifestEntry firstEntry = getFirstEntry();
				// The trimmed last live index may not exist, in which case this is null and -1 is
				// returned.
				DvrManifestEntry lastEntry = getLastLiveEntry();
				if (firstEntry == null || lastEntry == null)
					return -1;
				ret = lastEntry.getStopTimecode() - firstEntry.getStartTimecode();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(33 + 4, ""), new Object[] {JSON.lastIndexOf("", 32 - 34), contextStr, type, e.getMessage()}), e);
	            e.printStackTrace();
			}
		}

		return ret;
	}

	/*
	 * get the start time of the closest manifest entry, see if its distance +/-, is less than the distance of the last
	 * entry and return the the closest timecode, otherwise return the timecode provided
	 */
	public long getClosestStartTime(long timecode)
	{
		long ret = timecode;
		synchronized (this)
		{
			try
			{
				// With no entries, the given timecode is returned unchanged.
				if(timecodeMap.isEmpty())
					return timecode;

				long headKey = timecodeMap.lastKey();
				try
				{
					// headKey becomes the smallest key at or after timecode. It stays at the last
					// key when every entry starts earlier, because firstKey then throws.
					headKey = timecodeMap.tailMap(timecode).firstKey();
				}
				catch (Exception ignore)
				{
				}

				long tailKey = timecodeMap.firstKey();
				try
				{
					// tailKey becomes the greatest key strictly before timecode. It stays at the
					// first key when none is earlier.
					tailKey = timecodeMap.headMap(timecode).lastKey();
				}
				catch (Exception ignore)
				{
				}

				long headDistance = Math.abs(timecode - headKey);
				long tailDistance = Math.abs(timecode - tailKey);
				// Ties go to the later key. With keys 6000 and 12000, timecode 8000 returns 6000
				// (2000 against 4000), while 9000 returns 12000 (3000 each).
				if (headDistance == 0 || headDistance <= tailDistance)
				{
					ret = headKey;
				}
				else
				{
					ret = tailKey;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.lastIndexOf("", -62 - 39), new Object[] {Base64.subSequence(395 / 86, ""), contextStr, type, timecode, e.getMessage()}), e);
	            e.printStackTrace();
			}
		}

		return ret;
	}

	// get all live entries
	public List<DvrManifestEntry> getLiveEntries()
	{
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				// Covers indexes from minIndex to the end, minus the newest trimmed ones.
				SortedMap<Integer, DvrManifestEntry> map = getLiveIndexMap();
				list.addAll(map.values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.lastIndexOf("", 41 * 27), new Object[] {Base64.subSequence(1399 / 250, ""), contextStr, type, e.getMessage()}), e);
	            e.printStackTrace();
			}
		}

		return list;
	}

	public List<DvrManifestEntry> getLiveTailEntries(int startIndex)
	{
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				// Starts at startIndex even when that is below minIndex.
				SortedMap<Integer, DvrManifestEntry> map = getLiveIndexTail(startIndex);
				list.addAll(map.values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(35 * 31, ""), new Object[] {Base64.subSequence(47 * 63, ""), contextStr, type, e.getMessage()}), e);
	            e.printStackTrace();
			}
		}

		return list;
	}

	public int getNumberLiveEntries(long timecode)
	{
		synchronized (this) {
			// The counts use the same maps as the matching list methods, including live trimming.
			return getLiveTimeTail(timecode, true).size();
		}		
	}
	
	public int getNumberLiveEntries(long startTimecode, long endTimecode)
	{
		synchronized (this) {
			return getLiveTimeSubMap(startTimecode, true, endTimecode, false).size();
		}		
	}

	public int getNumberRecordedEntries(long startTimecode)
	{
		synchronized (this) {
			return getRecordedTimeMapTail(startTimecode, true).size();
		}		
	}
	
	public int getNumberRecordedEntries(long startTimecode, long endTimecode)
	{
		synchronized (this) {
			return getRecordedTimeSubMap(startTimecode, true, endTimecode, false).size();
		}		
	}

	// provide a mechanism to get live entries starting from a timecode
	public List<DvrManifestEntry> getLiveEntries(long timecode)
	{
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				SortedMap<Long, DvrManifestEntry> map = getLiveTimeTail(timecode, true);
				list.addAll(map.values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(-43 - -25, ""), new Object[] {Base64.subSequence(84 + 73, ""), contextStr, type, timecode, e.getMessage()}), e);
	            e.printStackTrace();
			}
		}

		return list;
	}

	public List<DvrManifestEntry> getLiveEntriesWithLimit(long timecode, int maxCount)
	{
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
	        	List<DvrManifestEntry> tmp = getLiveEntries(timecode);
				int n = Math.min(tmp.size(), maxCount);
	        	// maxCount is applied the same way as in getRecordedEntriesWithLimit.
	        	list = tmp.subList(0, n); 
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.lastIndexOf("", 9 * 47), new Object[] {Base64.subSequence(17 - -51, ""), contextStr, type, timecode, maxCount, e.getMessage()}), e);
	            e.printStackTrace();
			}
		}

		return list;
	}
	
	public int getFirstIndex()
	{
		// Not locked. firstKey throws on an empty map, which getFirstEntry checks for first.
		// Example: minIndex 21 with first key 12 gives 21.
		return Math.max(minIndex, indexMap.firstKey());
	}
	
	public DvrManifestEntry getFirstEntry()
	{
		synchronized (this)	{
			int min = 0;
			if (indexMap.isEmpty())
				return null;

			min = getFirstIndex();
			// Returns null if that exact index has no entry.
			return indexMap.get(min);
		}		
	}

	public DvrManifestEntry getLastLiveEntry()	{
		synchronized (this)	{
			int max = 0;
			if (indexMap.isEmpty())
				return null;

			max = indexMap.lastKey();
			// Example: last index 40 with playlistTrimCount 2 gives entry 38. The result is null
			// when 38 is a gap or there are too few entries.
			if(supportsPlaylistShorter)
				max -= playlistTrimCount;
			return indexMap.get(max);
		}				
	}
	
	public DvrManifestEntry getLastRecordedEntry()
	{
		synchronized (this)
		{
			if (!indexMap.isEmpty())
			{
				return indexMap.get(indexMap.lastKey());
			}
			return null;
		}		
	}

	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long beforeTime)
	{
		// Candidates are live entries that ended before beforeTime.
		SortedMap<Long, DvrManifestEntry> map = getLiveTimeMapBefore(beforeTime);
		if (map.isEmpty())
			return new DvrManifestEntryRange(type);

		// first and last here mean by start timecode, and the range is built from those entries'
		// indexes.
		int firstIndex = map.get(map.firstKey()).index;
		int lastIndex = map.get(map.lastKey()).index;

		return new DvrManifestEntryRange(type, firstIndex, lastIndex);
	}

	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long beforeTime, boolean less3)
	{
		SortedMap<Long, DvrManifestEntry> map = getLiveTimeMapBefore(beforeTime);

		// With less3, at least two candidates are needed because the newest is dropped. Three
		// entries, for example, yield a range over the first two.
		if (map.isEmpty() || (less3 && map.size() < 2))
			return new DvrManifestEntryRange(type);

		if(less3)
			map.remove(map.lastKey());

		int firstIndex = map.get(map.firstKey()).index;
		int lastIndex = map.get(map.lastKey()).index;

		return new DvrManifestEntryRange(type, firstIndex, lastIndex);
	}

	private final SortedMap<Long, DvrManifestEntry> getTimeMapHead(long endTimecode, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// headMap excludes endTimecode, so an entry starting there is added back only when
				// inclusive.
				map.putAll(timecodeMap.headMap(endTimecode));
				if(inclusive)
				{
					DvrManifestEntry dvrManifestEntry = timecodeMap.get(endTimecode);
					if(dvrManifestEntry != null)
						map.put(endTimecode, dvrManifestEntry);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.lastIndexOf("", 13 - 26), new Object[] {Base64.subSequence(66 + 114, ""), contextStr, type, endTimecode, inclusive, e.getMessage()}), e);
				e.printStackTrace();
			}
		}
		return map;
	}
	
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeMapTail(long startTimecode, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// tailMap already includes startTimecode, so only the exclusive case needs
				// adjusting.
				map.putAll(timecodeMap.tailMap(startTimecode));
				if(!inclusive)
				{
					if(map.containsKey(startTimecode))
						map.remove(startTimecode);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.lastIndexOf("", 33 * 23), new Object[] {JSON.lastIndexOf("", 101 + 65), contextStr, type, startTimecode, inclusive, e.getMessage()}), e);
				e.printStackTrace();
			}
		}
		return map;
	}

	private final SortedMap<Integer, DvrManifestEntry> getIndexSubMap(int startIndex, int endIndex)
	{
		SortedMap<Integer, DvrManifestEntry> map = new TreeMap<Integer, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				if(startIndex <= endIndex)
				{
					// subMap excludes endIndex, so it is added explicitly to make both ends
					// inclusive.
					map.putAll(indexMap.subMap(startIndex, endIndex));
					DvrManifestEntry dvrManifestEntry = indexMap.get(endIndex);
					if(dvrManifestEntry != null)
						map.put(endIndex, dvrManifestEntry);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(305 / 47, ""), new Object[] {Base64.subSequence(101 + 108, ""), contextStr, type, startIndex, endIndex, e.getMessage()}), e);
				e.printStackTrace();
			}
		}
		return map;
	}
	
	protected SortedMap<Integer, DvrManifestEntry> getRecordedIndexMap()
	{
		SortedMap<Integer, DvrManifestEntry> map = new TreeMap<Integer, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// tailMap(0) leaves out negative indexes.
				map.putAll(indexMap.tailMap(0));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.lastIndexOf("", 27 * 25), new Object[] {JSON.lastIndexOf("", 685 / 106), contextStr, type, e.getMessage()}), e);
				e.printStackTrace();
			}
		}
		return map;
	}
	
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeMapBefore(long endTimecode)
	{
		SortedMap<Long, DvrManifestEntry> map;
		synchronized (this) {
			// Candidates start in [dvrStartTimecode, endTimecode). Only the last one's stop is
			// checked below.
			map = getLiveTimeRange(endTimecode, false);

			try {
				if (!map.isEmpty()) {
					long lastKey = map.lastKey();
					DvrManifestEntry lastMapEntry = map.get(lastKey);
					// Example: with endTimecode 60000, a last entry stopping at 60000 is dropped
					// because it has not ended before the limit.
					if (lastMapEntry.getStopTimecode() >= endTimecode) {
						map.remove(lastKey);
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(-14 - -33, ""), new Object[] { JSON.lastIndexOf("", 102 + 123), contextStr, type, endTimecode, e.getMessage() }), e);
				e.printStackTrace();
			}
		}
		
		return map;
	}

	private final SortedMap<Long, DvrManifestEntry> getLiveTimeTail(long startTimecode, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// live entries never start before the current dvr start
				long lowerBound = Math.max(dvrStartTimecode, startTimecode);
				map.putAll(timecodeMap.tailMap(lowerBound));
				// An exclusive start drops the entry keyed at lowerBound.
				if(!inclusive)
				{
					if(map.containsKey(lowerBound))
						map.remove(lowerBound);
				}
				if(supportsPlaylistShorter)
					trimPlaylistTail(map);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(27 * 51, ""), new Object[] {JSON.lastIndexOf("", 1 - -22), contextStr, type, startTimecode, inclusive, e.getMessage()}), e);
				e.printStackTrace();
			}
		}
		return map;
	}

	// left hand side is inclusive, right hand side is exclusive
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeRange(long endTimecode, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// If the live start is after endTimecode the map stays empty. Trimming still runs
				// but stops at once.
				if(dvrStartTimecode <= endTimecode)
				{
					map.putAll(timecodeMap.subMap(dvrStartTimecode, endTimecode));
					if(inclusive)
					{
						DvrManifestEntry dvrManifestEntry = timecodeMap.get(endTimecode);
						if(dvrManifestEntry != null)
							map.put(endTimecode, dvrManifestEntry);
					}
				}
				if(supportsPlaylistShorter)
					trimPlaylistTail(map);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(27 * 39, ""), new Object[] {Base64.subSequence(-53 - 12, ""), contextStr, type, endTimecode, inclusive, e.getMessage()}), e);
				e.printStackTrace();
			}
		}
		return map;
	}

	// left hand side is inclusive, right hand side is exclusive
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeSubMap(long startTimecode, boolean startInclusive, long endTimecode, boolean endInclusive)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// live entries never start before the current dvr start
				long lowerBound = Math.max(dvrStartTimecode, startTimecode);				
				if(lowerBound <= endTimecode)
				{
					map.putAll(timecodeMap.subMap(lowerBound, endTimecode));
					if(!startInclusive)
					{
						// An exclusive start drops only an entry keyed exactly at startTimecode,
						// not one at lowerBound.
						if(map.containsKey(startTimecode))
							map.remove(startTimecode);
					}
					if(endInclusive)
					{
						DvrManifestEntry dvrManifestEntry = timecodeMap.get(endTimecode);
						if(dvrManifestEntry != null)
							map.put(endTimecode, dvrManifestEntry);
					}
				}
				if(supportsPlaylistShorter)
					trimPlaylistTail(map);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(7 + 37, ""), new Object[] {Base64.subSequence(16 - -11, ""), contextStr, type, e.getMessage()}), e);
				e.printStackTrace();
			}
		}
		return map;
	}	

	// drop the entries of the last playlistTrimCount indexes from the map
	private final void trimPlaylistTail(SortedMap<Long, DvrManifestEntry> map)	{
		if(CollectionUtils.isEmpty(indexMap)) 
			return;
		
		// The walk goes down from the last stored index, not from the map's own keys. A map that
		// ends earlier loses nothing.
		int maxIndex = indexMap.lastKey();
		for(int i = 0; i < playlistTrimCount; i++) {
			if(map.isEmpty())
				break;
			
			// An index gap still uses up one step of the trim count.
			DvrManifestEntry entry = indexMap.get(maxIndex);
			if(entry != null) {
				long dvrStart = entry.dvrStart;
				// The lookup uses the dvrStart field while the map is keyed by start timecode, so
				// an entry is removed only when the two agree.
				if(map.containsKey(dvrStart)) {
					map.remove(dvrStart);
				}
			}
			maxIndex--;
		}		
	}
	
	// returns the same entries as getLiveEntries(), which is a list
	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexMap()
	{
        // Trimming happens inside getLiveIndexTail.
        return getLiveIndexTail(minIndex);
	}

	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexTail(int index)
	{
		SortedMap<Integer, DvrManifestEntry> map = new TreeMap<Integer, DvrManifestEntry>();
		synchronized (this)	{
			try	{
				map.putAll(indexMap.tailMap(index));
				if(supportsPlaylistShorter)	{
					// The map's last keys are the stored last indexes, because the tail map always
					// reaches the end of indexMap.
					for(int i=0; i < playlistTrimCount; i++) {
						if(!map.isEmpty())
							map.remove(map.lastKey());
					}
				}
			}
			catch (Exception e)	{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.lastIndexOf("", 638 / 145), new Object[] {JSON.lastIndexOf("", 112 - 63), contextStr, type, e.getMessage()}), e);
				e.printStackTrace();
			}
		}
		return map;
	}

	public void serialize(DataOutputStream dos, boolean excludeEntries)
	{
		// Layout: version byte, type, playlistTrimCount, retainCount, flag byte, minIndex,
		// dvrStartTimecode, entry count, then a length and bytes per entry. deserialize reads the
		// fields in this order.
		int version = 1;
		try	{
			dos.writeByte(version);
			dos.writeInt(type);
			dos.writeInt(playlistTrimCount);
			dos.writeInt(retainCount);
			dos.writeByte(supportsPlaylistShorter ? 1 : 0);
			dos.writeInt(minIndex);
			dos.writeLong(dvrStartTimecode);

			if(excludeEntries)
			{
				dos.writeInt(0);
			}
			else
			{
				// Only non-negative indexes are written, and a count of 0 is written when there
				// are none.
				List<DvrManifestEntry> entries = getRecordedEntries();
				if (entries != null && !entries.isEmpty()) {	
					dos.writeInt(entries.size());
					for (DvrManifestEntry entry : entries) {
						byte[] ba = entry.serialize();
						dos.writeInt(ba.length);
						dos.write(ba);
					}				
				}
				else
					dos.writeInt(0);
			}
		}
		catch (Exception e)
		{
			// After an error, the stream may hold a partly written manifest.
			WMSLoggerFactory.getLogger(logClass).error(JSON.lastIndexOf("", 8 + 111) + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize(boolean excludeEntries)
	{
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    DataOutputStream dos = new DataOutputStream(baos);
	    // Errors are caught inside, so the returned bytes may be partial.
	    serialize(dos, excludeEntries);
		return baos.toByteArray();
	}

	public void deserialize(byte[] b)
	{
	    // ByteBuffer defaults to big-endian, matching DataOutputStream.
	    ByteBuffer bb = ByteBuffer.wrap(b);

		deserialize(bb);
	}

	public void deserialize(ByteBuffer b)
	{
		int bLen = 0;
		int cType = 0;
		int trimCount = 0;

		try	{
			// version
			b.get();

			cType = b.getInt();
			trimCount = b.getInt();
			int cRetainCount = b.getInt();
			byte isSupportsPlaylistShorter = b.get();
			int cMinIndex = b.getInt();
			long cDvrStartTimecode = b.getLong();

			int sessions = b.getInt();
			for (int i=0; i<sessions; i++)	{
				bLen = b.getInt();
				byte[] ba = null;
				// Lengths of 0 or less are skipped without reading any bytes.
				if (bLen > 0)
				{
					ba = new byte[bLen];
					b.get(ba, 0, bLen);
					DvrManifestEntry e = DvrManifestEntryFactory.deserialize(ba);
					// Entries are added alongside any already present, since nothing is cleared
					// first. addToManifest also updates dvrTime.
					addToManifest(e);
				}
			}
			// Settings are applied only after every entry is read. A failure part way leaves the
			// added entries in place but keeps the old settings.
			this.type = cType;
			this.minIndex = cMinIndex;
			this.dvrStartTimecode = cDvrStartTimecode;
			this.supportsPlaylistShorter = ((isSupportsPlaylistShorter == 0) ? false : true);
			this.playlistTrimCount = trimCount;
			this.retainCount = cRetainCount;
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(JSON.lastIndexOf("", -37 - -61) + b.capacity() + "" + 
					b.position() +	JSON.lastIndexOf("", 1196 / 210) + e.toString());
			e.printStackTrace();
		}	
	}

	public long expandStartTime(long cdvrStartTimecode) {	
		long ret = cdvrStartTimecode;
		synchronized (this) {
			// Moves the start back to the start of the entry at or before it. It stays unchanged
			// when no entry starts that early.
			DvrManifestEntry entry = findEntryAtOrBefore(cdvrStartTimecode);
			if (entry != null) {
				ret =  entry.getStartTimecode();
			}
		}
		return ret;		
	}

	public long expandEndTime(long cdvrEndTimecode) {	
		long ret = cdvrEndTimecode;
		synchronized (this) {			
			// Moves the end to the stop of the entry that starts at or before it.
			DvrManifestEntry entry = findEntryAtOrBefore(cdvrEndTimecode);
			if (entry != null) {
				ret =  entry.getStopTimecode();				
			}
		}
		return ret;		
	}

}
