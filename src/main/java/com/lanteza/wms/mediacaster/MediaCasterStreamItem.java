package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

/**
 * One media caster stream of an application instance (kept by MediaCasterStreamMap under
 * its id). It starts the media caster (an instance of the definition's base class) when
 * it is first acquired or played, counts the locks and players that keep it alive and
 * shuts the media caster down once nobody uses it any more (seen by the watchdog).
 */
public class MediaCasterStreamItem
{
	private long uniqueId = 0;
	private String mediaCasterId = null;
	private String streamExt = null;
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	private MediaCasterItem mediaCasterDef = null;
	private MediaCasterStreamMap mediaCasterStreamMap = null;
	private MediaCaster mediaCaster = null;
	/**
	 * Each player is kept once. A repeated registerPlayer does not add it again, and shutdown
	 * empties the list.
	 */
	private List<IMediaStreamPlay> players = new ArrayList<IMediaStreamPlay>();
	/**
	 * Never goes below zero: release ignores calls beyond the acquires.
	 */
	private int lockCount = 0;
	private boolean valid = true;
	private boolean shutdown = false;
	/**
	 * True while one thread runs the new media caster's init outside the lock. Other starters wait
	 * on lock until it is cleared.
	 */
	private boolean starting = false;
	/**
	 * Set at construction, so a new item that is never locked or played still gets the full keep
	 * alive time before the watchdog drops it.
	 */
	private long lastUseTime = System.currentTimeMillis();
	private Object lock = new Object();

	public MediaCasterStreamItem(long uniqueId)
	{
		this.uniqueId = uniqueId;
	}

	public void init(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterDef, MediaCasterStreamMap mediaCasterStreamMap, String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.mediaCasterId = mediaCasterId;
		this.streamExt = streamExt;
		this.mediaCasterDef = mediaCasterDef;
		this.mediaCasterStreamMap = mediaCasterStreamMap;
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}

	/**
	 * Creates and starts the media caster if not running yet; returns it (null on failure).
	 */
	private final MediaCaster startMediaCaster()
	{
		MediaCaster newMediaCaster = null;

		synchronized(lock)
		{
			// Only one thread creates a media caster at a time. If the wait is interrupted, the
			// interrupt flag is set again and nothing is started.
			while (starting)
			{
				try
				{
					lock.wait();
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					return null;
				}
			}

			// After shutdown this returns the field that shutdown cleared, so callers get null.
			if (mediaCaster != null || shutdown)
				return mediaCaster;

			if (mediaCasterDef == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamItem.class).error("MediaCasterStreamItem.startMediaCaster[" + mediaCasterId + "]: no MediaCaster definition");
				return null;
			}

			try
			{
				Class<?> mediaCasterClass = Class.forName(mediaCasterDef.getBaseClass());
				newMediaCaster = (MediaCaster)mediaCasterClass.newInstance();
				// Set only once the instance exists. A class that fails to load or instantiate
				// leaves no waiter blocked.
				starting = true;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamItem.class).error("MediaCasterStreamItem.startMediaCaster[" + mediaCasterId + "]: " + mediaCasterDef.getBaseClass() + ": " + e.toString());
				return null;
			}
		}

		// init outside the lock: it connects to the source
		IApplicationInstance appInstance = mediaCasterStreamMap.getApplicationInstance();
		try
		{
			// A failing init is only logged. The instance is still stored and returned below.
			newMediaCaster.init(this, mediaCasterDef, appInstance, mediaCasterId, streamExt);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamItem.class).error("MediaCasterStreamItem.startMediaCaster[" + mediaCasterId + "]: init: " + e.toString());
		}

		boolean stopped = false;
		synchronized(lock)
		{
			// Waiters are woken before the result is stored. If shutdown ran during init, it could
			// not see this caster, so the caster is shut down here instead.
			starting = false;
			lock.notifyAll();
			if (shutdown)
				stopped = true;
			else
				mediaCaster = newMediaCaster;
		}

		if (stopped)
		{
			try
			{
				newMediaCaster.shutdown(false);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamItem.class).error("MediaCasterStreamItem.startMediaCaster[" + mediaCasterId + "]: shutdown: " + e.toString());
			}
			return null;
		}

		// Only a caster that was actually stored is announced to the application instance.
		appInstance.notifyMediaCasterCreate(newMediaCaster);

		return newMediaCaster;
	}

	public void acquire()
	{
		synchronized(lock)
		{
			// The lock is counted before the start, so the watchdog already sees the item in use
			// while init connects.
			lockCount++;
		}
		startMediaCaster();
	}

	public void release()
	{
		synchronized(lock)
		{
			if (lockCount > 0)
				lockCount--;
			// The keep alive time counts from the last release.
			lastUseTime = System.currentTimeMillis();
		}
	}

	/**
	 * Starts the media caster without keeping a lock: the watchdog shuts it down
	 * again if nobody acquires or plays it.
	 */
	public void acquireAndRelease()
	{
		acquire();
		release();
	}

	public void registerPlayer(IMediaStreamPlay player)
	{
		synchronized(lock)
		{
			// A duplicate player is still passed to the media caster on every call.
			if (!players.contains(player))
				players.add(player);
		}

		MediaCaster mediaCaster = startMediaCaster();
		if (mediaCaster != null)
		{
			mediaCaster.registerPlayer(player);
			mediaCasterStreamMap.getApplicationInstance().notifyMediaCasterRegisterPlayer(mediaCaster, player);
		}
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
		MediaCaster mediaCaster = null;
		synchronized(lock)
		{
			players.remove(player);
			// The keep alive time also counts from the last player leaving.
			lastUseTime = System.currentTimeMillis();
			mediaCaster = this.mediaCaster;
		}

		if (mediaCaster != null)
		{
			mediaCaster.unregisterPlayer(player);
			mediaCasterStreamMap.getApplicationInstance().notifyMediaCasterUnRegisterPlayer(mediaCaster, player);
		}
	}

	public int getPlayerCount()
	{
		synchronized(lock)
		{
			return players.size();
		}
	}

	public int getLockCount()
	{
		synchronized(lock)
		{
			return lockCount;
		}
	}

	/**
	 * Called periodically: shuts the media caster down when it has not been locked
	 * or played for longer than the keep alive time of its definition (returns true,
	 * the item is then dropped from the map), else lets the media caster check its source.
	 */
	public boolean doWatchdog()
	{
		MediaCaster mediaCaster = null;
		boolean unused = false;

		synchronized(lock)
		{
			// An item already marked invalid, or already shut down, is reported for removal
			// without a second shutdown.
			if (!valid || shutdown)
				return true;

			// With no definition the keep alive time is 0, so the item goes at the first watchdog
			// after it becomes unused. With 10000, an item released at t is dropped at the first
			// run after t + 10000 ms.
			long keepAliveTime = mediaCasterDef == null ? 0 : mediaCasterDef.getKeepAliveTime();
			unused = lockCount <= 0 && players.size() == 0 && (System.currentTimeMillis() - lastUseTime) > keepAliveTime;
			// Marked invalid under the lock, so a reconnect attempt checking isValid stops even
			// before shutdown finishes.
			if (unused)
				valid = false;
			mediaCaster = this.mediaCaster;
		}

		if (unused)
		{
			shutdown(false);
			return true;
		}

		if (mediaCaster != null)
		{
			try
			{
				mediaCaster.doWatchdog();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamItem.class).error("MediaCasterStreamItem.doWatchdog[" + mediaCasterId + "]: " + e.toString());
			}
		}

		return false;
	}

	public void reset()
	{
		MediaCaster mediaCaster = getMediaCaster();
		if (mediaCaster != null)
			mediaCaster.forceReset();
	}

	public void shutdown(boolean shutdownSignaled)
	{
		MediaCaster mediaCaster = null;
		synchronized(lock)
		{
			// Shutdown runs only once. The caster is detached under the lock and shut down outside
			// it.
			if (shutdown)
				return;
			shutdown = true;
			valid = false;
			mediaCaster = this.mediaCaster;
			this.mediaCaster = null;
			players.clear();
		}

		if (mediaCaster != null)
		{
			try
			{
				mediaCaster.shutdown(shutdownSignaled);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamItem.class).error("MediaCasterStreamItem.shutdown[" + mediaCasterId + "]: " + e.toString());
			}
			mediaCasterStreamMap.getApplicationInstance().notifyMediaCasterDestroy(mediaCaster);
		}
	}

	public MediaCaster getMediaCaster()
	{
		synchronized(lock)
		{
			return mediaCaster;
		}
	}

	public boolean isValid()
	{
		synchronized(lock)
		{
			return valid;
		}
	}

	public void setValid(boolean valid)
	{
		synchronized(lock)
		{
			this.valid = valid;
		}
	}

	public long getUniqueId()
	{
		return uniqueId;
	}

	public String getMediaCasterId()
	{
		return mediaCasterId;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public MediaCasterItem getMediaCasterDef()
	{
		return mediaCasterDef;
	}
}
