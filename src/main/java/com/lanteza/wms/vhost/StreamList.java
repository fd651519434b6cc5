/*
 * Maps stream type names to StreamItem definitions in a plain, unsynchronized HashMap.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stream types of a virtual host, by name.
 */
public class StreamList
{
	private Map<String, StreamItem> streamDefs = new HashMap<String, StreamItem>();

	public StreamList()
	{
	}

	/**
	 * Returns the live map itself, so StreamUtils.loadConfigFile puts definitions into it
	 * directly.
	 */
	public Map<String, StreamItem> getStreamDefs()
	{
		return streamDefs;
	}

	public StreamItem getStreamDef(String name)
	{
		if (name == null)
			return null;
		return streamDefs.get(name);
	}

	/**
	 * Returns a sorted copy of the names, so "live" and "default" come back as default, live;
	 * changing the list leaves the map untouched.
	 */
	public List<String> getStreamTypeNames()
	{
		List<String> names = new ArrayList<String>(streamDefs.keySet());
		Collections.sort(names);
		return names;
	}
}
