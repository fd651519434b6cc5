/*
 * Keeps a name-to-item record of streams started on request. startStream looks up the caster
 * definition through the virtual host, acquires an item from the shared stream map and records it;
 * stopStream drops the record and releases the item. The streams map is the monitor for both.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Media caster streams started on request (stream manager, startup streams): each
 * started stream holds one lock on its media caster stream item until it is stopped.
 */
public class MediaCasterStreamManager
{
	private MediaCasterStreamMap mediaCasterStreamMap = null;
	private Map<String, MediaCasterStreamItem> streams = new HashMap<String, MediaCasterStreamItem>();

	public MediaCasterStreamManager(MediaCasterStreamMap mediaCasterStreamMap)
	{
		this.mediaCasterStreamMap = mediaCasterStreamMap;
	}

	public boolean startStream(String streamName, String mediaCasterType)
	{
		synchronized(streams)
		{
			// A name already started is refused, so this manager acquires at most one item per
			// name.
			if (streams.containsKey(streamName))
				return false;

			IApplicationInstance appInstance = mediaCasterStreamMap.getApplicationInstance();
			MediaCasterItem mcInfo = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
			if (mcInfo == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn("MediaCasterStreamManager.startStream[" + appInstance.getContextStr() + "/" + streamName + "]: MediaCaster type not found: " + mediaCasterType);
				return false;
			}

			// A null item means the acquire failed; nothing is recorded and false is returned.
			MediaCasterStreamItem streamItem = mediaCasterStreamMap.acquire(streamName, mcInfo);
			if (streamItem == null)
				return false;

			streams.put(streamName, streamItem);
		}
		return true;
	}

	public boolean stopStream(String streamName)
	{
		MediaCasterStreamItem streamItem = null;
		synchronized(streams)
		{
			// Removing under the lock means a second concurrent stop gets null and returns false,
			// so each item is released only once.
			streamItem = streams.remove(streamName);
		}

		if (streamItem == null)
			return false;

		// The release runs outside the lock, so other start and stop calls are not held up while
		// it runs.
		mediaCasterStreamMap.release(streamItem, true);
		return true;
	}

	public List<String> getStreamList()
	{
		synchronized(streams)
		{
			return new ArrayList<String>(streams.keySet());
		}
	}
}
