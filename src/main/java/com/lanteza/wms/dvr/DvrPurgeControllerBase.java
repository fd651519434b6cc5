package com.lanteza.wms.dvr;

/**
 * Purges the entries of a stream store that fall out of its dvr window as the current dvr time advances.
 */
public abstract class DvrPurgeControllerBase implements IDvrPurgeController
{
	// minimum dvr time between two purges in milliseconds
	protected static final long PURGE_INTERVAL = 10000;

	protected IDvrStreamStore streamStore = null;
	protected long dvrWindowSize = 0;
	protected long currentDvrTime = 0;
	protected long lastDvrTimePurgeOccurred = 0;
	protected long lastPurgeTime = 0;
	protected long nextPurgeTime = 0;

	/**
	 * The store must not be null. Its window, given in seconds, is kept in milliseconds: 60
	 * seconds becomes 60000.
	 */
	public void init(IDvrStreamStore streamStore)
	{
		this.streamStore = streamStore;
		this.dvrWindowSize = streamStore.getDvrStorageWindowSeconds() * 1000L;
	}

	public synchronized void setCurrentDvrTime(long currentDvrTime)
	{
		this.currentDvrTime = currentDvrTime;

		// The time is recorded even when purging is off. A zero or negative window never purges.
		if (dvrWindowSize <= 0 || streamStore == null)
			return;

		// At most one purge check per PURGE_INTERVAL of dvr time. After a check at 30000, every
		// time below 40000 returns here.
		if (currentDvrTime < nextPurgeTime)
			return;

		long purgeBeforeTime = currentDvrTime - dvrWindowSize;
		// Nothing lies outside the window until the dvr time passes the window size. With a 60000
		// window, time 70000 purges before 10000.
		if (purgeBeforeTime > 0)
		{
			IDvrManifest manifest = streamStore.getManifest();
			if (manifest != null)
			{
				DvrManifestEntryRangeGroup rangeGroup = manifest.getEntriesToPurge(purgeBeforeTime);
				if (rangeGroup != null && !rangeGroup.isEmpty())
				{
					// purge through the manager so that repeaters learn of it too
					IDvrStreamManager dvrManager = streamStore.getDvrManager();
					if (dvrManager != null)
						dvrManager.purgeManifestEntries(streamStore.getStreamName(), rangeGroup);
					else
						streamStore.purgeEntries(rangeGroup);
				}
			}
			lastDvrTimePurgeOccurred = currentDvrTime;
			lastPurgeTime = purgeBeforeTime;
		}
		// Set even when nothing was purged, so the next check waits a full interval.
		nextPurgeTime = currentDvrTime + PURGE_INTERVAL;
	}

	public synchronized long getCurrentTime()
	{
		return currentDvrTime;
	}

	public synchronized long getLastPurgeTime()
	{
		return lastPurgeTime;
	}
}
