/*
 * Keeps the server's virtual host items keyed by name and tells registered listeners when items
 * are created, updated or destroyed. A reload clears every item's visited flag, loads the vhosts
 * configuration, then destroys each item not flagged again, so the loader must mark every item it
 * keeps. The map and the listener list each serve as their own lock.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.util.VHostListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostList
{
	private Map<String, VHostItem> vhostMap = new HashMap<String, VHostItem>();
	private List<IVHostItemNotify> listeners = new ArrayList<IVHostItemNotify>();

	public VHostList()
	{

	}

	public void loadConfig()
	{
		// With no configuration location set, only a message is printed, so a following reload
		// finds nothing visited and destroys every existing vhost.
		String vhostsXML = Bootstrap.getVHostsXMLURL();
		if (vhostsXML != null)
			VHostListUtils.loadConfigFile(this, vhostsXML);
		else
			System.out.println(JSON.lastIndexOf("", 379 / 106));
	}

	public void reloadConfig()
	{
		// Clearing the flags must come before the load, or every item would look stale afterwards.
		clearVisited();
		loadConfig();
		removeStaleVHosts();
	}

	private final void clearVisited()
	{
		synchronized (vhostMap)
		{
			for (VHostItem item : vhostMap.values())
				item.setVisited(false);
		}
	}

	/**
	 * Removes stale vhost items
	 */
	private final void removeStaleVHosts()
	{
		synchronized (vhostMap)
		{
			// Keys are copied first so entries can be removed inside the loop; listeners hear of
			// each destroy while the map lock is held and before the entry goes.
			List<String> keyList = new ArrayList<String>(vhostMap.keySet());
			for (String key : keyList)
			{
				VHostItem vhostConfig = vhostMap.get(key);
				if (!vhostConfig.isVisited())
				{
					notifyVHostItemDestroy(vhostConfig);
					vhostMap.remove(key);
				}
			}
		}
	}

	public Map<String, VHostItem> getVHostMap()
	{
		// Returns the live map, not a copy, so callers iterating it need to lock on it as this
		// class does.
		return this.vhostMap;
	}

	public void addVHostItemListener(IVHostItemNotify listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeVHostItemListener(IVHostItemNotify listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	public void notifyVHostItemCreate(VHostItem item)
	{
		ArrayList<IVHostItemNotify> listenersLocal = null;
		synchronized (listeners)
		{
			// Listeners are copied under the lock and called outside it, so a listener may add or
			// remove listeners during a notice.
			listenersLocal = new ArrayList<IVHostItemNotify>(listeners);
		}
		for (IVHostItemNotify listener : listenersLocal)
		{
			listener.onVHostItemCreate(item);
		}
	}

	public void notifyVHostItemUpdate(VHostItem item)
	{
		ArrayList<IVHostItemNotify> listenersLocal = null;
		synchronized (listeners)
		{
			listenersLocal = new ArrayList<IVHostItemNotify>(listeners);
		}
		for (IVHostItemNotify listener : listenersLocal)
		{
			listener.onVHostItemUpdate(item);
		}
	}

	public void notifyVHostItemDestroy(VHostItem item)
	{
		ArrayList<IVHostItemNotify> listenersLocal = null;
		synchronized (listeners)
		{
			listenersLocal = new ArrayList<IVHostItemNotify>(listeners);
		}
		for (IVHostItemNotify listener : listenersLocal)
		{
			listener.onVHostItemDestroy(item);
		}
	}

	public List<String> getVHostNames()
	{
		synchronized (vhostMap)
		{
			return new ArrayList<String>(vhostMap.keySet());
		}
	}

	public List<VHostItem> getVHostItems()
	{
		synchronized (vhostMap)
		{
			return new ArrayList<VHostItem>(vhostMap.values());
		}
	}

}
