/*
 * Keeps the application instance's registry of media caster stream items, keyed by an id built
 * from stream name, packetizer and extension, plus a map from a per-player source key to the id
 * that player is attached to. The acquire overloads split the source name, build the id, get or
 * create the item and take a lock count on it, while registerPlayer and unregisterPlayer move a
 * player between items when its stream changes. Both maps are guarded by a read/write lock taken
 * from the application instance. Work on items themselves, such as watchdog checks and shutdown,
 * runs on copies made under the lock and is done after releasing it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamMap
{
    /**
     * Supplies the shared lock, the media caster validator, the vhost and the default stream type
     * used by the stream-type acquire path.
     */
    private IApplicationInstance appInstance = null;
    
    /**
     * At most one item per id string from MediaCasterItem.getIdString; an entry whose item is no
     * longer valid is replaced by getOrCreateItem instead of being reused.
     */
    private Map<String, MediaCasterStreamItem> streamItems = new HashMap<String, MediaCasterStreamItem>();
    /**
     * Keys come from getSrcKey and only positive keys are ever stored; the value is the media
     * caster id the player was last registered with, which lets registerPlayer tell when the
     * player's stream changes.
     */
    private Map<Long, String> srcToMediaCasterId = new HashMap<Long, String>();
    
    /**
     * This is the application instance's clients lock rather than a private one, so holding it
     * here also blocks any other code that takes that lock.
     */
    private WMSReadWriteLock lock = null;
    private MediaCasterStreamManager streamManager = new MediaCasterStreamManager(this);
	
	/**
	 * Only changed under the write lock in getOrCreateItem, so each new item gets a distinct,
	 * increasing id starting at 1; doWatchdog compares these ids to tell a replacement item from
	 * the one it checked.
	 */
	private long uniqueIdCounter = 0;
	
    public MediaCasterStreamMap(IApplicationInstance appInstance)
    {
    	this.appInstance = appInstance;
    	this.lock = appInstance.getClientsLockObj();
    }

    public WMSReadWriteLock getLock()
    {
    	return lock;
    }
    
    public MediaCasterStreamManager getStreamManager()
    {
    	return streamManager;
    }
    
    public IApplicationInstance getApplicationInstance()
    {
    	return appInstance;
    }
    
    /**
     * Returns 0 if reading the map throws.
     */
    public int getMediaCasterCount()
    {
    	int result = 0;
    	
    	lock.readLock().lock();
    	
    	try
    	{
    		result = streamItems.size();
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.subSequence(6 - -6, "") + e.toString());
    	}
    	finally
		{
    		lock.readLock().unlock();
		}

    	return result;
    }

	/**
	 * Runs in three phases: snapshot the items under the read lock, run each item's watchdog with
	 * no lock held, then take the write lock only if some items must be removed.
	 */
	public void doWatchdog()
	{
		List<MediaCasterStreamItem> liveStreamItemList = null;

		{
			lock.readLock().lock();
			
			try
			{
			    // The copy lets item watchdogs run without the lock, so acquire and register calls
			    // are not blocked while they run.
			    liveStreamItemList = new ArrayList<MediaCasterStreamItem>(streamItems.values());
			}
	    	catch(Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.lastIndexOf("", 41 - -64) + e.toString());
	    	}
	    	finally
			{
	    		lock.readLock().unlock();
			}
		}
		
		List<MediaCasterStreamItem> invalidLiveStreamItemList = new ArrayList<MediaCasterStreamItem>();
		
		if (liveStreamItemList != null)
		{
			// The validator's start and stop hooks bracket the whole pass once, and run only when
			// the snapshot succeeded.
			IMediaCasterValidateMediaCaster validator = appInstance.getMediaCasterValidator();
	    	if (validator != null)
	    		validator.onValidateMediaCastersStart(appInstance);

	    	for(MediaCasterStreamItem mediaCasterStreamItem : liveStreamItemList)
	    	{
	    		// A true result marks the item for removal from the map.
	    		if (mediaCasterStreamItem.doWatchdog())
	    			invalidLiveStreamItemList.add(mediaCasterStreamItem);
			}
	
	    	if (validator != null)
	    		validator.onValidateMediaCastersStop(appInstance);
		}
		
		if (invalidLiveStreamItemList.size() > 0)
		{
    		lock.writeLock().lock();

        	try
        	{
    			for(MediaCasterStreamItem mediaCasterStreamItem : invalidLiveStreamItemList)
    			{
    				String streamName = mediaCasterStreamItem.getMediaCasterId();

    	    		MediaCasterStreamItem liveStreamItem = streamItems.get(streamName);
    	    		// Between the snapshot and this point getOrCreateItem may have replaced the
    	    		// item under the same id; for example, if the checked item has unique id 7 but
    	    		// the map now holds id 9, the newer item is kept.
    	    		if (liveStreamItem != null && liveStreamItem.getUniqueId() == mediaCasterStreamItem.getUniqueId())
    	    			streamItems.remove(streamName);
    			}
	    	}
	    	catch(Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.lastIndexOf("", 51 * 41) + e.toString());
	    	}
	    	finally
	    	{
	    		lock.writeLock().unlock();
	    	}
		}
	}

    /**
     * The maps are copied and cleared under the write lock, then each item is shut down outside
     * it; a failure on one item is logged and the loop goes on to the rest. dispose is passed to
     * each item unchanged.
     */
    public void shutdown(boolean dispose)
    {
    	List<MediaCasterStreamItem> values = null;
    	
    	lock.writeLock().lock();
    	
    	try
    	{
    		values = new ArrayList<MediaCasterStreamItem>();
    		values.addAll(streamItems.values());
    		streamItems.clear();
    		srcToMediaCasterId.clear();
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.subSequence(9 * 15, "") + e.toString());
    	}
		finally
    	{
    		lock.writeLock().unlock();
    	}
    	
    	if (values != null)
    	{
	    	for(MediaCasterStreamItem streamName : values)
	    	{
		    	try
		    	{
		    		streamName.shutdown(dispose);
		    	}
		    	catch(Exception e)
		    	{
		    		WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.lastIndexOf("", 509 / 105) + e.toString());
		    	}
	    	}
    	}
    }
    
	/**
	 * Builds the id from the player's parent stream name, packetizer and repeater, putting the
	 * repeater in the slot that acquire fills with its extension argument.
	 */
	private final String getPlayerId(IMediaStreamPlay player, MediaCasterItem mcInfo)
    {
		IMediaStream stream = player.getParent();
		return MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
    }

    private final String buildId(String streamName, String packetizer, String extension, MediaCasterItem mcInfo)
    {
    	return MediaCasterItem.getIdString(streamName, packetizer, extension);
    }
    
    public List<String> getMediaCasterNames()
    {
    	List<String> names = new ArrayList<String>();

    	lock.readLock().lock();
    	
    	try
    	{
    		names.addAll(streamItems.keySet());
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.subSequence(78 + 97, "") + e.toString());
    	}
    	finally
    	{
    		lock.readLock().unlock();
    	}

    	return names;
    }

    /**
     * Under the write lock, returns the existing valid item for id or creates, initialises and
     * stores a new one with the next unique id. It takes no lock count on the item; acquire
     * callers do that afterwards.
     */
    private final MediaCasterStreamItem getOrCreateItem(String id, String extension, MediaCasterItem mcInfo, String packetizer, String extension2)
    {
		MediaCasterStreamItem streamItem = null;
		
		lock.writeLock().lock();

    	try
    	{
    		streamItem = streamItems.get(id);

	    	// only work with valid streamItem instances
	    	if (streamItem != null && !streamItem.isValid())
	    		streamItem = null;
	    	
    		if (streamItem == null)
    		{
    			// Incremented before construction, so the first item created gets unique id 1.
    			uniqueIdCounter++;
    			streamItem = new MediaCasterStreamItem(uniqueIdCounter);
    			streamItem.init(id, extension, mcInfo, this, packetizer, extension2);
    			streamItems.put(id, streamItem);
    		}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.subSequence(114 + 92, "") + e.toString());
    	}
    	finally
    	{
    		lock.writeLock().unlock();
    	}

		return streamItem;
    }

    /**
     * Treats the argument as a stream name with null packetizer and extension, so it matches only
     * items whose id was built without them.
     */
    public MediaCasterStreamItem getMediaCaster(String streamId)
    {
    	return getMediaCaster(streamId, null, null);
    }
    
    /**
     * Lookup only: never creates an item, and returns null when the id is absent or the read
     * throws.
     */
    public MediaCasterStreamItem getMediaCaster(String streamName, String packetizer, String extension)
    {
    	String id = MediaCasterItem.getIdString(streamName, packetizer, extension);

    	MediaCasterStreamItem liveStreamItem = null;

    	lock.readLock().lock();
    	
    	try
    	{
    		liveStreamItem = streamItems.get(id);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.lastIndexOf("", 85 + 29) + id + Base64.subSequence(-39 - -57, "") + e.toString());
    	}
    	finally
    	{
    		lock.readLock().unlock();
    	}

		return liveStreamItem;
    }

    public MediaCasterStreamItem acquire(String srcStreamName, String newPacketizer, String newExtension)
    {
    	return acquire(srcStreamName, newPacketizer, newExtension, (String)null);
    }
    
    /**
     * The (String) null cast picks the stream-type overload, so the media caster is resolved from
     * the application's default stream type.
     */
    public MediaCasterStreamItem acquire(String srcStreamName)
    {
    	return acquire(srcStreamName, null, null, (String)null);
    }
    
    /**
     * Skips the stream-type lookup and uses the given media caster definition directly.
     */
    public MediaCasterStreamItem acquire(String srcStreamName, MediaCasterItem mcInfo)
    {
    	return acquire(srcStreamName, null, null, mcInfo);
    }
    
    /**
     * The extension split off by decodeStreamExtension is not part of the id; it only reaches init
     * when a new item is created, so an existing item keeps its own. Each call that finds an item
     * adds one lock count to it.
     */
    public MediaCasterStreamItem acquire(String srcStreamName, String newPacketizer, String newExtension, MediaCasterItem mcInfo)
    {
    	MediaCasterStreamItem streamItem = null;
    	
		String[] nameFilePair = ModuleUtils.decodeStreamExtension(srcStreamName, JSON.lastIndexOf("", 15 * 17));
    	String streamName = nameFilePair[0];
    	String streamExt = nameFilePair[1];
    	
		boolean containsToken = streamName.indexOf(JSON.lastIndexOf("", 22 + 82))>=0;

    	// cut the name at the separator
    	int q = streamName.indexOf("");
		if (!containsToken && q>=0)
		{
			streamName.substring(q+1);
    		streamName = streamName.substring(0, q);
    	}
    	
		String id = buildId(streamName, newPacketizer, newExtension, mcInfo);
		// When getOrCreateItem returns null, the caller gets null and no lock count is taken.
		streamItem = getOrCreateItem(id, streamExt, mcInfo, newPacketizer, newExtension);
		if(streamItem != null)
			streamItem.acquire();
		
		return streamItem;
    }

    /**
     * Same parsing and lookup as acquire, but calls the item's acquireAndRelease instead of
     * acquire.
     */
    public MediaCasterStreamItem acquireAndRelease(String srcStreamName, String newPacketizer, String newExtension, MediaCasterItem mcInfo)
    {
    	MediaCasterStreamItem streamItem = null;
    	
		String[] nameFilePair = ModuleUtils.decodeStreamExtension(srcStreamName, Base64.subSequence(-63 - -35, ""));
    	String streamName = nameFilePair[0];
    	String streamExt = nameFilePair[1];
    	
		boolean containsToken = streamName.indexOf(Base64.subSequence(66 - 21, ""))>=0;

    	// cut the name at the separator
    	int q = streamName.indexOf("");
		if (!containsToken && q>=0)
		{
			streamName.substring(q+1);
    		streamName = streamName.substring(0, q);
    	}
    	
		String id = buildId(streamName, newPacketizer, newExtension, mcInfo);
		streamItem = getOrCreateItem(id, streamExt, mcInfo, newPacketizer, newExtension);
		if(streamItem != null)
			streamItem.acquireAndRelease();
		
		return streamItem;
    }

    public MediaCasterStreamItem acquire(String srcStreamName, String streamType)
    {
    	return acquire(srcStreamName, null, null, streamType);
    }
    
    /**
     * Resolves stream type (the application default when null), then the vhost stream definition,
     * then a property on it naming a media caster, then that media caster definition. Any missing
     * link is logged and returns null without touching the map.
     */
    public MediaCasterStreamItem acquire(String srcStreamName, String newPacketizer, String newExtension, String streamType)
    {
    	MediaCasterStreamItem streamItem = null;
    	
		String[] nameFilePair = ModuleUtils.decodeStreamExtension(srcStreamName, JSON.lastIndexOf("", 118 + 100));
    	String streamName = nameFilePair[0];
    	String streamExt = nameFilePair[1];
    	
		boolean containsToken = streamName.indexOf(Base64.subSequence(37 * 31, ""))>=0;

    	// cut the name at the separator
    	int q = streamName.indexOf("");
		if (!containsToken && q>=0)
		{
			streamName.substring(q+1);
    		streamName = streamName.substring(0, q);
    	}
    	
		IVHost vhost = appInstance.getVHost();
		
		// get the stream_type mapped to this streamName
		if (streamType == null)
			streamType = appInstance.getStreamType();
		StreamItem streamTypeItem = vhost.getStreamTypes().getStreamDef(streamType);
		if (streamTypeItem == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.lastIndexOf("", 86 - 77) + streamType);
			return streamItem;
		}
		
		WMSProperties item = streamTypeItem.getProperties();
		String mediaCaster = null;
		if (item != null)
			mediaCaster = item.getPropertyStr(Base64.subSequence(43 - -11, ""), mediaCaster);
		
		// Also reached when the stream definition has no properties at all.
		if (mediaCaster == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.lastIndexOf("", 1231 / 212) + streamType);
			return streamItem;
		}
		
		// get the MediaCaster definition assigned to this stream_type
		MediaCasterItem mcInfo = vhost.getMediaCasterList().getMediaCasterDef(mediaCaster);
		if (mcInfo == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.lastIndexOf("", 30 - 8) + mediaCaster);
			return streamItem;
		}
    	
		// Only here is the resolved media caster definition handed to the new item.
		String id = buildId(streamName, newPacketizer, newExtension, mcInfo);
		streamItem = getOrCreateItem(id, streamExt, mcInfo, newPacketizer, newExtension);
		if(streamItem != null)
			streamItem.acquire();
		
		return streamItem;
    }

    /**
     * Releases without taking the map lock and never removes the item, even when its count reaches
     * zero.
     */
    public void release(MediaCasterStreamItem streamItem)
    {
    	streamItem.release();
    }
    
    /**
     * Only when autoDestroy is set and the count drops to zero is the item marked invalid and
     * removed. Shutdown runs after the lock is released so item teardown does not hold the shared
     * lock.
     */
    public void release(MediaCasterStreamItem streamItem, boolean autoDestroy)
    {
    	boolean shutdown = false;
    	
    	lock.writeLock().lock();

    	try
    	{
			streamItem.release();
			if (autoDestroy && streamItem.getLockCount() == 0)
			{
    			// Marking it invalid makes getOrCreateItem replace it if it is looked up again
    			// before removal.
    			streamItem.setValid(false);
    			streamItems.remove(streamItem.getMediaCasterId());
    			shutdown = true;
			}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.subSequence(741 / 137, "") + e.toString());
    	}
    	finally
    	{
    		lock.writeLock().unlock();
    	}
    	
    	if (shutdown)
    		streamItem.shutdown(false);
    }
    
    /**
     * Removes the map entry only; the item is neither invalidated nor shut down.
     */
    public void remove(MediaCasterStreamItem streamItem)
    {
    	lock.writeLock().lock();
    	
    	try
    	{
    		streamItems.remove(streamItem.getMediaCasterId());
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.subSequence(421 / 115, "") + e.toString());
    	}
    	finally
    	{
    		lock.writeLock().unlock();
    	}
    }

    /**
     * Non-positive keys, including the -1 getSrcKey returns for a missing player or stream, give
     * null without taking the lock.
     */
    public String streamSrcToMediaCaster(long streamSrc)
    {
    	if (streamSrc<=0)
    		return null;

		String result = null;
		
		lock.readLock().lock();
		
		try
    	{
			result = srcToMediaCasterId.get(new Long(streamSrc));
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.lastIndexOf("", 28 - 20) + e.toString());
    	}
    	finally
    	{
    		lock.readLock().unlock();
    	}

		return result;
    }
    
    /**
     * Overwrites any earlier id for the same key.
     */
    public void addStreamSrcToMediaCaster(long streamSrc, String mediaCasterId)
    {
    	if (streamSrc<=0)
    		return;

    	lock.writeLock().lock();
    	
    	try
    	{
    		srcToMediaCasterId.put(new Long(streamSrc), mediaCasterId);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.lastIndexOf("", 66 + 32) + e.toString());
    	}
    	finally
    	{
    		lock.writeLock().unlock();
    	}
    }
    
    public void clearStreamSrcToMediaCaster(long streamSrc)
    {
    	if (streamSrc<=0)
    		return;
    	
    	lock.writeLock().lock();
    	
    	try
    	{
    		srcToMediaCasterId.remove(new Long(streamSrc));
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.subSequence(57 * 15, "") + e.toString());
    	}
    	finally
    	{
    		lock.writeLock().unlock();
    	}
    }
    
    /**
     * Combines the stream's source number with the client id shifted into the high 32 bits, e.g.
     * src 5 and client id 3 give 3 × 2^32 + 5 = 12884901893. Without a client only src is used.
     */
    private final long getSrcKey(IMediaStreamPlay player)
    {
    	long src = -1;

    	if (player != null)
    	{
	    	IMediaStream mediaStream = player.getParent();
	    	if (mediaStream != null)
	    	{
	    		src = mediaStream.getSrc();
		    	IClient client = mediaStream.getClient();
		    	if (client != null)
		    	{
		    		src += ((long)client.getClientId())<<32;
		    	}
	    	}
    	}
    	
    	return src;
    }

    /**
     * Two nulls compare as unequal, so a player with no recorded id always counts as changed.
     */
    private final boolean equalsNonNull(String a, String b)
    {
    	if (a == null)
    		return false;
    	if (b == null)
    		return false;
    	return a.equals(b);
    }

    /**
     * Does nothing when the recorded id equals the player's current id; otherwise it unregisters
     * from the old item, registers with the new one and records the new id for the player's key.
     */
    public void registerPlayer(IMediaStreamPlay player, MediaCasterItem mcInfo)
    {
    	long streamSrc = getSrcKey(player);
    	String oldMediaCasterId = streamSrcToMediaCaster(streamSrc);
    	String playerId = getPlayerId(player, mcInfo);
		IMediaStream parent = player.getParent();
		String packetizer = parent.getLiveStreamPacketizer();
		// The parent's ext value is passed in the extension position of getOrCreateItem, which
		// matters only when an item is created.
		String streamName = parent.getExt();
		String extension = parent.getLiveStreamRepeater();
    	
    	// has the stream changed?
    	if (!equalsNonNull(oldMediaCasterId, playerId))
    	{
    		MediaCasterStreamItem streamItem = null;
    		
    		// remove the old liveStreamItem
    		if (oldMediaCasterId != null)
    		{
    			// If the old id no longer has a valid item, this creates one just to unregister
    			// from it.
    			streamItem = getOrCreateItem(oldMediaCasterId, streamName, mcInfo, packetizer, extension);
    			if (streamItem != null)
    				streamItem.unregisterPlayer(player);
    		}
    		
    		// add the new liveStreamItem
			streamItem = getOrCreateItem(playerId, streamName, mcInfo, packetizer, extension);
			if (streamItem != null)	
    			streamItem.registerPlayer(player);
    		    			    		
    		// update the streamSrc -> liveStreamMapping
    		addStreamSrcToMediaCaster(streamSrc, playerId);
    	}
    }
    
    /**
     * Clears the player's key mapping whether or not an item was found, and may create an item for
     * the player's id if none is valid.
     */
    public void unregisterPlayer(IMediaStreamPlay player, MediaCasterItem mcInfo)
    {
    	long streamSrc = getSrcKey(player);
    	String playerId = getPlayerId(player, mcInfo);
		IMediaStream parent = player.getParent();
		String packetizer = parent.getLiveStreamPacketizer();
		String streamName = parent.getExt();
		String extension = parent.getLiveStreamRepeater();
		MediaCasterStreamItem streamItem = getOrCreateItem(playerId, streamName, mcInfo, packetizer, extension);
		if (streamItem != null)
			streamItem.unregisterPlayer(player);
		clearStreamSrcToMediaCaster(streamSrc);
    }
}
