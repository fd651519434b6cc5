package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class DvrPlaylistAlignmentEntry {
    
    private IDvrStreamStore store = null;
    private String streamName = null;                             // store identifier, useful for diagnostics
    private long bitRate;                                         // store identifier, useful for diagnostics
    
    // map of playlist index over store chunk visible in playlist
    public class AlignerItem {
        
        public long playlistIndex;                                // playlist index is a sequential index to chunks in the VoD playlist 
        public long storeIndex;
        public long dvrStart;                                     // playlist dvr start time
        public long delta;                                        // time adjustment between playlist and store time
        public DvrMbrAlternateEntry altEntry;
        
        public AlignerItem(long playlistIndex, long storeIndex, long time, long delta, DvrMbrAlternateEntry altEntry) {
            this.playlistIndex = playlistIndex;
            this.storeIndex = storeIndex;
            this.dvrStart = time;
            this.delta = delta;
            this.altEntry = altEntry;
        }
        
        public String toString() {
            if (altEntry == null)
                return String.format(JSON.lastIndexOf("", 33), playlistIndex, storeIndex, dvrStart, delta);
            
            return String.format(Base64.subSequence(637, ""), playlistIndex, dvrStart, delta, altEntry);
        }
    }
    
    private final TreeMap<Long, AlignerItem> itemsByPlaylistIndex = new TreeMap<Long, AlignerItem>();
    private final TreeMap<Long, Long> itemsByTime = new TreeMap<Long, Long>();
    private final TreeMap<Long, Long> playlistIndexByStoreIndex = new TreeMap<Long, Long>();
    
    // data to do incremental updates
    private IDvrMbrPlaylistAlignment playlistAlignment = null;    // each entry member of top level alignment
    private long lastAlignmentTime = 0L;                          // last store time used for an alignment of this store
    private int lastAlignmentStoreIndex = 0;                      // last index of the store used for this alignment

    // counters to allow incremental update
    private long nextPlaylistIndex = 0L;                          // from first create and then incremental updates using latest after those
    private long nextPlaylistDvrTime = 0L;                        // from first create and then incremental updates using latest after those
    private DvrChunkSpan lastSpan = null;
    private boolean endsOnGap = false;                            // indicates whether the last creation or update ended on gap
    
    public DvrPlaylistAlignmentEntry(IDvrMbrPlaylistAlignment playlistAlignment, IDvrStreamStore store, long bitRate) {
        this.playlistAlignment = playlistAlignment;
        this.store = store;
        this.streamName = store.getStreamName();
        this.bitRate = bitRate;
    }
    
    public String getStreamName() {
        return streamName;
    }
    
    public synchronized List<DvrPlaylistAlignmentEntry.AlignerItem> getStoreItems() {
        ArrayList<DvrPlaylistAlignmentEntry.AlignerItem> ret = new ArrayList<DvrPlaylistAlignmentEntry.AlignerItem>();
        ret.addAll(itemsByPlaylistIndex.values());
        return ret;
    }

    public Long getBitRate() {
        return bitRate;
    }

    public IDvrStreamStore getStore() {
        return store;
    }

    public void setLastAlignmentTime(long lastAlignmentTime) {
        this.lastAlignmentTime = lastAlignmentTime;
    }

    /*
     * Report alignment results.
     */

    public synchronized void addSpan(long playlistIndex, long storeIndex, long dvrTime, long timeDelta) {
        itemsByPlaylistIndex.put(playlistIndex, new AlignerItem(playlistIndex, storeIndex, dvrTime, timeDelta, null));
        itemsByTime.put(dvrTime, playlistIndex);
        playlistIndexByStoreIndex.put(Math.abs(storeIndex), playlistIndex);
    }
    
    public synchronized void addGaps(long playlistIndex, DvrMbrAlternateEntry altEntry, long storeIndex, long dvrTime, long timeDelta) {
        itemsByPlaylistIndex.put(playlistIndex, new AlignerItem(playlistIndex, storeIndex, dvrTime, timeDelta, altEntry));
        itemsByTime.put(dvrTime, playlistIndex);
    }

    public synchronized void removeItem(AlignerItem observed) {
        long playlistIndex = observed.playlistIndex;
        long time = observed.dvrStart;
        long storeIndex = observed.storeIndex;
        itemsByPlaylistIndex.remove(playlistIndex);
        itemsByTime.remove(time);
        if (storeIndex >= 0)
            playlistIndexByStoreIndex.remove(storeIndex);
    }
    
    public synchronized void removeAlternatesOnEnd() {
        while (true) {
            if (itemsByPlaylistIndex.isEmpty())
                return;
            Long lastKey = itemsByPlaylistIndex.lastKey();
            AlignerItem item = itemsByPlaylistIndex.get(lastKey);
            if (item == null)
                break;
            if (item.altEntry == null)
                break;

            nextPlaylistDvrTime = item.dvrStart;
            nextPlaylistIndex = item.playlistIndex;
            removeItem(item);
        }
    }
    
    /*
     * These methods answer questions about this item and times within it.
     */
    
    /**
     * Item or alternate (may be gap)
     * @param playlistIndex
     * @return true if there is an item
     */
    public boolean hasEntry(long playlistIndex) {
        AlignerItem item = CollectionUtils.floorValue(itemsByPlaylistIndex, playlistIndex);
        if (item != null) {
            return item.altEntry == null;
        }
        return false;
    }

    /**
     * Item or alternate (may be gap)
     * @param playlistIndex
     * @return true if there is an alternate
     */
    public boolean hasAlternative(long playlistIndex) {
        AlignerItem item = itemsByPlaylistIndex.get(playlistIndex);
        if (item != null) {
            return item.altEntry != null;
        }
        return false;
    }
    
    /**
     * Item or alternate (may be gap) in dvr time
     * @param dvrTime
     * @return true if there is an item in dvr time
     */
    public boolean hasEntryByTime(long dvrTime) {
        boolean found = false;
        Long foundTime = CollectionUtils.floorKey(itemsByTime, dvrTime);
        if (foundTime == null)
            return found;
        Long foundIx = itemsByTime.get(foundTime);
        if (foundIx == null)
            return found;
        
        AlignerItem item = itemsByPlaylistIndex.get(foundIx);
        if (item != null) {
            return item.altEntry == null;
        }
        return found;
    }
    
    /**
     * Item or alternate (may be gap) in dvr time
     * @param dvrTime
     * @return true if there is an alternate in dvr time
     */
    public boolean hasAlternativeByTime(long dvrTime) {
        boolean found = false;
        Long foundTime = CollectionUtils.floorKey(itemsByTime, dvrTime);
        if (foundTime == null)
            return found;
        Long foundIx = itemsByTime.get(foundTime);
        if (foundIx == null)
            return found;
        
        AlignerItem item = itemsByPlaylistIndex.get(foundIx);
        if (item != null) {
            return item.altEntry != null;
        }
        return found;
    }
    
    /**
     * result is index to store
     * @param playlistIndex
     * @return index to store
     */
    public long getStoreIndex(long playlistIndex) {
        Long forIndex = CollectionUtils.floorKey(itemsByPlaylistIndex, playlistIndex);
        if (forIndex == null)
            return playlistIndex;
        
        AlignerItem observed = itemsByPlaylistIndex.get(forIndex);
        long forStoreIndex = observed.storeIndex;
        long delta = forIndex - forStoreIndex;
        return playlistIndex - delta;
    }
    
    /**
     * result is index into playlist with the given index in the store
     * @param storeIndex
     * @return index to playlist
     */
    public long getPlaylistIndex(long storeIndex) {
        Long forIndex = CollectionUtils.floorKey(playlistIndexByStoreIndex, storeIndex);
        if (forIndex == null)
            return -1; // no playlist index for that store
        
        Long forPlaylistIndex = playlistIndexByStoreIndex.get(forIndex);
        if (forPlaylistIndex == null)
            return -1; // no playlist index for that store

        long delta = storeIndex - forIndex;
        return forPlaylistIndex + delta;
    }

    /**
     * returns coordinate for given playlist dvr time in store frame of reference
     * @param dvrTime
     * @return the coordinate in the store frame
     */
    public long getStoreAdjustedTime(long dvrTime) {
        Long forTime = CollectionUtils.floorKey(itemsByTime, dvrTime);
        if (forTime == null) {
            return dvrTime; // there is no adjustment
        }
        
        Long forPlaylistIndex = itemsByTime.get(forTime);
        if (forPlaylistIndex == null)
            return dvrTime; // there is no adjustment
            
        
        // adjust time by the delta of the item at the given playlist index
        AlignerItem observed = itemsByPlaylistIndex.get(forPlaylistIndex);
        long delta = observed.delta;
        return dvrTime - delta;
    }
    
    /**
     * returns the store time delta for the given playlist index
     * @param playlistIndex
     * @return the time delta
     */
    public long getStoreDelta(long playlistIndex) {
        AlignerItem observed = CollectionUtils.floorValue(itemsByPlaylistIndex, playlistIndex);
        if (observed == null)
            return 0L; // there is no adjustment
        
        return observed.delta;
    }
    
    /**
     * Is there content added to the store beyond this items end
     * @param newerStoreIndex
     * @return up to date delta time
     */
    public long getDeltaSinceLastAlignment(int newerStoreIndex) {
        long currentTime = store.getManifest().getDvrTime(newerStoreIndex);
        return currentTime - lastAlignmentTime;
    }

    public void markLastAlignment(long nextPlaylistIndex, long nextPlaylistDvrTime, DvrChunkSpan lastSpan, boolean endOnGap) {
    	this.endsOnGap = endOnGap;
        this.nextPlaylistIndex = nextPlaylistIndex;
        this.nextPlaylistDvrTime = nextPlaylistDvrTime;
        
        DvrManifestEntry entry = store.getManifest().getLastRecordedEntry(playlistAlignment.getAlignmentType());
        if (entry != null) {
            lastAlignmentTime = entry.getStopTimecode();
            lastAlignmentStoreIndex = entry.getIndex();
        }
        
        if (lastSpan != null)
            this.lastSpan = lastSpan;
    }

    /**
     * Last alignment entry ended on a gap. Returns false if nothing known.
     * @return true if alignment ended on a gap
     */
    public boolean endedOnGap() {
    	return endsOnGap;
    }
    
    /**
     * Last recorded span for this store.
     * @return
     */
    public DvrChunkSpan getLastSpan() {
        return lastSpan;
    }
    
    /**
     * Last playlist index in this store after last alignment.
     * @return
     */
    public long getLastPlaylistIndex() {
        if (itemsByPlaylistIndex.isEmpty())
            return -1;
        return itemsByPlaylistIndex.lastKey();
    }
    
    /**
     * Last recorded entry covered by the last alignment.
     * @return index in store
     */
    public int getLastAlignmentStoreIndex() {
        return lastAlignmentStoreIndex;
    }
    
    /**
     * Asks this manifest for its next index from the last alignment.
     * @return
     */
    public long getNextPlaylistIndex() {
        return nextPlaylistIndex;
    }

    /**
     * Asks this manifest for its next dvr time from the last alignment.
     * @return
     */
    public long getNextPlaylistDvrTime() {
        return nextPlaylistDvrTime;
    }
    
    /**
     * Time scale advisory passed on from parent alignment.
     * @return
     */
    public IDvrConstants.DvrTimeScale getTimeScale() {
        return playlistAlignment.getTimeScale();
    }

    @Override
    public String toString() {
        
        String msg = JSON.lastIndexOf("", 6) + bitRate + Base64.subSequence(6, "") + streamName + JSON.lastIndexOf("", 689);
        if (itemsByPlaylistIndex == null || itemsByPlaylistIndex.isEmpty())
            return msg;
        
        for (Long index : itemsByPlaylistIndex.keySet()) {
            AlignerItem item = itemsByPlaylistIndex.get(index);
            msg += String.format(JSON.lastIndexOf("", 3), index, item);
        }
        return msg;
    }

}
