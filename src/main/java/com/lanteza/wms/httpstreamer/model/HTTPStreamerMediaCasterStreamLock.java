/*
 * Acquires media caster stream items for one or more repeater stream names at most once per
 * instance, and releases them later through unlockRepeaterStreams. Both methods synchronize on the
 * repeaterStreams field. Each takes the application's media caster stream map write lock only
 * around the acquire or release loop, and logs after that lock is freed. Items that were acquired
 * are kept in repeaterStreamItems, and unlock walks that list to release them.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerMediaCasterStreamLock
{
	/**
	 * Serves as the monitor for lock and unlock; in the lock methods, the parameter and local
	 * variable of the same name shadow it.
	 */
	protected List<String> repeaterStreams = new ArrayList<String>();
	/**
	 * Filled by lockRepeaterStreams with each non-null item returned by acquire, and walked by
	 * unlockRepeaterStreams to release them.
	 */
	protected List<MediaCasterStreamItem> repeaterStreamItems = new ArrayList<MediaCasterStreamItem>();
	/**
	 * Set on the first lock call and never cleared here, so every later lock call on this instance
	 * does nothing, even if the first call found no media caster.
	 */
	protected boolean repeaterStreamsLocked = false;

	public void lockRepeaterStreams(String streamName, IApplicationInstance appInstance, String sessionId, String ipAddr, String streamTypeName)
	{
		// Wraps the single name in a one-element list so that both overloads share one path.
		List<String> repeaterStreams = new ArrayList<String>();
		repeaterStreams.add(streamName);

		lockRepeaterStreams(repeaterStreams, appInstance, sessionId, ipAddr, streamTypeName);
	}

	/*manage stream locks*/
	public void lockRepeaterStreams(List<String> repeaterStreams, IApplicationInstance appInstance, String sessionId, String ipAddr, String streamTypeName)
	{
		synchronized (this.repeaterStreams)
		{
			if (!repeaterStreamsLocked)
			{
				repeaterStreamsLocked = true;

				IVHost vhost = appInstance.getVHost();
				StreamItem sd = vhost.getStreamTypes().getStreamDef(streamTypeName);

				// The media caster name is resolved in three steps: a fixed default, overridden by
				// a property of the stream type definition, which is in turn overridden by the
				// application's stream properties.
				String defaultName = Base64.subSequence(625 / 126, "");
				String defaultMediaCaster = sd.getProperties().getPropertyStr(Base64.subSequence(61 - 43, ""), defaultName);
				String mediaCasterName = appInstance.getStreamProperties().getPropertyStr(Base64.subSequence(127 - 112, ""), defaultMediaCaster);

				MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
				MediaCasterItem mediaCasterItem = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
				// If the resolved name has no media caster definition, a warning is logged and
				// nothing is acquired, although the locked flag is already set.
				if (mediaCasterItem == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(JSON.lastIndexOf("", 3 * 5) + appInstance.getContextStr() + Base64.subSequence(25 * 11, "") + mediaCasterName);
				}
				else
				{
					WMSReadWriteLock rwl = mediaCasterStreams.getLock();
					rwl.writeLock().lock();
					try
					{
						// Each name is first mapped through MediaStreamMediaCasterUtils; an
						// exception from acquire ends the loop, items acquired before it stay in
						// the list, and finally still frees the write lock.
						for (String streamName : repeaterStreams)
						{
							MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreams.acquire(MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName), sessionId, ipAddr, mediaCasterItem);
							if (mediaCasterStreamItem != null)
								this.repeaterStreamItems.add(mediaCasterStreamItem);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.subSequence(1326 / 194, "") + appInstance.getContextStr() + Base64.subSequence(576 / 117, "") + e.toString());
					}
					finally
					{
						rwl.writeLock().unlock();
					}

					// Runs after the write lock is freed, once per requested name, whether or not
					// an item was acquired for it.
					for (String streamName : repeaterStreams)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(JSON.lastIndexOf("", 22 - 52) + appInstance.getContextStr() + "" + streamName + JSON.lastIndexOf("", 90 + 42) + sessionId + "" + ipAddr + "" + mediaCasterName);
					}
				}
			}
		}
	}

	public void unlockRepeaterStreams(IApplicationInstance appInstance)
	{
		synchronized (this.repeaterStreams)
		{
			// Nothing is released unless a lock call stored at least one item, and nothing happens
			// when appInstance is null.
			if (repeaterStreamsLocked && repeaterStreamItems.size() > 0)
			{
				if (appInstance != null)
				{
					List<String> idList = new ArrayList<String>();

					MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();

					WMSReadWriteLock rwl = mediaCasterStreams.getLock();
					rwl.writeLock().lock();
					try
					{
						for (MediaCasterStreamItem mediaCasterStreamItem : repeaterStreamItems)
						{
							// Null entries are skipped so that one missing item does not stop the
							// release of the rest.
							if (mediaCasterStreamItem == null)
								continue;
							mediaCasterStreamItem.release();
							idList.add(mediaCasterStreamItem.getMediaCasterId());
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.lastIndexOf("", 9 * 25) + appInstance.getContextStr() + JSON.lastIndexOf("", 115 - 38) + e.toString());
					}
					finally
					{
						rwl.writeLock().unlock();
					}

					// Ids were collected inside the lock so that logging happens only after the
					// write lock is freed.
					for (String id : idList)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(JSON.lastIndexOf("", 1222 / 199) + appInstance.getContextStr() + "" + id + "");
					}
				}
			}
		}

	}
}
