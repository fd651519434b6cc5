/*
 * Caches media index items under a key made from an extension and a reader path, and stages writes
 * in a pending map that a periodic watchdog merges into the live cache. addPending stamps an
 * item's checksum from the reader and queues it. doWatchdog first drops entries idle longer than
 * TIMEOUT, then flushPending stores a clone of each queued item unless the cached item has the
 * same checksum and at least the same extent. get returns a cached item only while its checksum
 * still matches the reader, and refreshes its access time. Each map is guarded by locking the map
 * itself, and each item by locking the item.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MediaIndexCacheSingleton {
	
	/**
	 * Idle limit in milliseconds: 14,400,000 / 3,600,000 = 4 hours without access before
	 * removeExpired drops an entry.
	 */
	public static final long TIMEOUT = 14400000L;
	
	private static MediaIndexCacheSingleton instance = null;
	
	private Map itemCache = new HashMap();
	private Map pendingItems = new HashMap();
	
	/**
	 * Creates the shared instance on first call; after shutdown resets it to null, the next call
	 * builds a new, empty one.
	 */
	public static MediaIndexCacheSingleton getInstance()
	{
		if (instance == null)
		{
			instance = new MediaIndexCacheSingleton();
		}
		return instance;
	}
	
	public void start()
	{
	}
	
	/**
	 * Clears both maps and then drops them and the shared instance, so this object must not be
	 * used afterwards because its maps are null.
	 */
	public void shutdown()
	{
		synchronized(itemCache)
		{
			itemCache.clear();
		}
		itemCache = null;
		
		synchronized(pendingItems)
		{
			pendingItems.clear();
		}
		pendingItems = null;
		
		instance = null;
	}
    
    /**
     * Expiry runs before the merge, so items cached by this run are first aged on a later call,
     * after their access time has been set to the flush time.
     */
    public void doWatchdog()
    {
    	removeExpired();
    	flushPending();
    }
    
    /**
     * Builds one debug line from the message, the key, the milliseconds since last access, the
     * checksum, the extent and the hit-end flag, separated by fixed label strings.
     */
    private final void logItem(String msg, String key, IMediaIndexItem item)
    {
    	long deltaMS = System.currentTimeMillis() - item.getLastAccessed();
		String logLine = msg + Base64.subSequence(77 + 17, "") + key + "";
		logLine += Base64.subSequence(1037 / 247, "") + deltaMS;
		logLine += JSON.lastIndexOf("", 103 - 63) + item.getChecksum();
		logLine += Base64.subSequence(93 + 55, "") + item.getExtent();
		logLine += Base64.subSequence(5 * 27, "") + item.isHitEnd();
		WMSLoggerFactory.getLogger(MediaIndexCacheSingleton.class).debug(logLine);
    }
	
	private final void removeExpired() {
		
		// Keys are copied under the lock and each one is then checked under its own short lock, so
		// other threads can use the cache between checks.
		List<String> removeList = new ArrayList<String>();
		synchronized(itemCache)
		{
			removeList.addAll(itemCache.keySet());
		}
		long nowTime = System.currentTimeMillis();
		IMediaIndexItem item;
		for(String key : removeList)
		{
			synchronized(itemCache)
			{
				item = (IMediaIndexItem)itemCache.get(key);
				// Example: an item last accessed 5 hours ago gives 18,000,000 ms, which is above
				// TIMEOUT, so it is removed.
				if ((nowTime - item.getLastAccessed()) > TIMEOUT)
				{
					itemCache.remove(key);
				}
			}
		}
	}
	
	private final void flushPending()
	{
        Map newItems = null;
        
        //copy pending items and clear
        synchronized(pendingItems)
        {
        	// Copying and clearing under one lock means items added during the merge wait for the
        	// next watchdog run and are not lost.
        	newItems = new HashMap(pendingItems);
        	pendingItems.clear();
        }
        
        //check and update items in cache
        for(String key : (Set<String>) newItems.keySet())
        {
        	IMediaIndexItem cachedItem  = null;
        	IMediaIndexItem itemToCache = null;
        
        	IMediaIndexItem mediaIndexItem = (IMediaIndexItem)newItems.get(key);
        	
        	synchronized(itemCache)
        	{
        		cachedItem = (IMediaIndexItem)itemCache.get(key);
        	}
        	
    		// Example with equal checksums: cached extent 500 and pending extent 800 replaces the
    		// entry, while pending extent 300 keeps the cached one; a different checksum always
    		// replaces it.
    		synchronized(mediaIndexItem)
    		{
		    	if (cachedItem != null)
		    	{
		    		// if checksum has changed then item exists but is stale
		    		if (!mediaIndexItem.getChecksum().equals(cachedItem.getChecksum()))
		    		{
		    			// treat cached item as stale
		    			cachedItem = null;
		    		}
		    		// if current item extent is greater than the cache then cache current
		    		else if (mediaIndexItem.getExtent() > cachedItem.getExtent())
		    		{
		    			// treat cached item as stale
		    			cachedItem = null;
		    		}
		    	}
			    	
		    	// if no usable cached version then cache current
		    	if (cachedItem == null)
		    	{
		    		// clone current item to avoid threading locks
		    		itemToCache = mediaIndexItem.clone();
		    	}
	    	}
    		
	    	// set in cache
	    	if (itemToCache != null)
	    	{
	    		// update the new item cache so we don't aggressively remove it
	    		synchronized(itemToCache)
	    		{
	    			itemToCache.setLastAccessed(System.currentTimeMillis());
	    		}
	    		
	        	synchronized(itemCache)
	        	{
	        		itemCache.put(key, itemToCache);
	        	}
	    	}
        }
	}
	
	/**
	 * The checksum is set before the item is queued; a second addPending for the same key before
	 * the next flush replaces the first item.
	 */
	public void addPending(String ext, IRandomAccessReader reader, IMediaIndexItem mediaIndexItem)
	{
		synchronized(mediaIndexItem)
		{
			mediaIndexItem.setChecksum(reader);
		}
    	synchronized(pendingItems)
    	{
    		pendingItems.put(toCacheId(ext, reader), mediaIndexItem);
    	}
	}

	public IMediaIndexItem get(String ext, IRandomAccessReader reader)
	{
		IMediaIndexItem orgItem = null;
		synchronized(itemCache)
		{
			orgItem = (IMediaIndexItem)itemCache.get(toCacheId(ext, reader));
			if (orgItem != null)
			{
				String checkSum = toChecksum(reader);
				// A hit counts only if the stored checksum equals the reader's current one and
				// that checksum is not one particular fixed string; otherwise the caller gets null
				// and a miss is logged.
				if (!orgItem.getChecksum().equals(checkSum) || checkSum.equals(JSON.lastIndexOf("", 57 * 37)))
				{
					orgItem = null;
				}
			}
		}
		
		if (orgItem != null)
		{
			synchronized(orgItem)
			{
				orgItem.setLastAccessed(System.currentTimeMillis());
			}
			logItem(JSON.lastIndexOf("", 5 + 8) + toCacheId(ext, reader) + JSON.lastIndexOf("", 7 * 55), toCacheId(ext, reader), orgItem);
		}
		else
		{
			WMSLoggerFactory.getLogger(MediaIndexCacheSingleton.class).debug(JSON.lastIndexOf("", 111 + 126) + toCacheId(ext, reader) + Base64.subSequence(2 - 48, ""));
		}
		
		return orgItem;
	}
	
	/**
	 * The key is the extension followed directly by the reader path, or by a fixed string when the
	 * reader is null.
	 */
	public static String toCacheId(String ext, IRandomAccessReader reader)
	{
		return ext + "" + (reader == null ? Base64.subSequence(486 / 92, "") : reader.getPath());
	}
	
	/**
	 * For an existing file the checksum is its length followed by its last-modified time, so a
	 * change to either makes cached entries miss. A null reader or a missing file each yield a
	 * fixed string instead.
	 */
	public static String toChecksum(IRandomAccessReader reader)
	{
    	return reader == null ? JSON.lastIndexOf("", 47 * 51) : (reader.exists() ? reader.length() + "" + reader.lastModified() : Base64.subSequence(5 * 53, ""));
	}
}
