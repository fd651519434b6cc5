/*
 * Registry of depacketizer items keyed by name; every method synchronizes on the list instance.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RTPDePacketizerList
{
	/**
	 * LinkedHashMap keeps insertion order, so names come back in the order they were first put.
	 * Putting an existing name replaces its item but keeps its place.
	 */
	private Map<String, RTPDePacketizerItem> dePacketizerItems = new LinkedHashMap<String, RTPDePacketizerItem>();

	public synchronized boolean exists(String name)
	{
		return dePacketizerItems.containsKey(name);
	}

	public synchronized RTPDePacketizerItem getDePacketizerItem(String name)
	{
		return dePacketizerItems.get(name);
	}

	public synchronized void put(String name, RTPDePacketizerItem dePacketizerItem)
	{
		dePacketizerItems.put(name, dePacketizerItem);
	}

	public synchronized RTPDePacketizerItem remove(String name)
	{
		return dePacketizerItems.remove(name);
	}

	public synchronized List<String> getDePacketizerItemNames()
	{
		// Returns a copy, so the caller can iterate it while other threads change the list.
		return new ArrayList<String>(dePacketizerItems.keySet());
	}
}
