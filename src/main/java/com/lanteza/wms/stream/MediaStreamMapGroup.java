/*
 * Holds a named, id-tagged set of stream names with an optional media list and property set. It
 * builds a canonical string from the group name and the sorted stream names. All access to the
 * name set locks the set, and add, addAll and remove clear the cached string so that toHashString
 * rebuilds it.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaStreamMapGroup
{
	private Set<String> names = new HashSet<String>();
	private String name = JSON.lastIndexOf("", 21 * 37);
	private long id = -1;
	private String hashString = null;
	
	private MediaList mediaList = null;
	private WMSProperties properties = null;
	
	public boolean add(String streamName)
	{
		synchronized(names)
		{
			// The cache is cleared on every change call, even one that changes nothing, so
			// toHashString never returns a string built from an older set; setName does not clear
			// it.
			hashString = null;
			return names.add(streamName);
		}
	}
	
	public boolean addAll(Collection<String> streamNames)
	{
		synchronized(names)
		{
			hashString = null;
			return names.addAll(streamNames);
		}
	}

	public boolean remove(String streamName)
	{
		synchronized(names)
		{
			hashString = null;
			return names.remove(streamName);
		}
	}

	public boolean contains(String streamName)
	{
		boolean result = false;
		synchronized(names)
		{
			result = names.contains(streamName);
		}
		return result;
	}

	public void addNamesToSet(Set<String> streamNames)
	{
		synchronized(names)
		{
			streamNames.addAll(names);
		}
	}

	/**
	 * Returns a new set filled under the lock, so callers can iterate it without holding the lock.
	 */
	public Set<String> getNames()
	{
		Set<String> streamNames = new HashSet<String>();
		synchronized(names)
		{
			streamNames.addAll(names);
		}
		return streamNames;
	}

	/**
	 * Reuses the cached string when it exists. Otherwise it sorts a snapshot of the names so that
	 * equal sets give equal strings whatever the insertion order: adding b and then a gives the
	 * group name followed by a and then b.
	 */
	public String toHashString()
	{
		synchronized(names)
		{			
			if (hashString != null)
				return hashString;
		}
		
		String hs = name + "";
		List<String> sortedNames = new ArrayList<String>();
		synchronized(names)
		{
			sortedNames.addAll(names);
		
			Collections.sort(sortedNames);
			for(String streamName : sortedNames)
			{
				hs += streamName + "";
			}
			hashString = hs;
		}
		return hs;
	}

	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public long getId()
	{
		return id;
	}
	
	public void setId(long id)
	{
		this.id = id;
	}
	
	public MediaList getMediaList()
	{
		return mediaList;
	}

	public void setMediaList(MediaList mediaList)
	{
		this.mediaList = mediaList;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Creates an empty property set on request; the plain getter can still return null.
	 */
	public WMSProperties getProperties(boolean createIfNull)
	{
		if (createIfNull && properties == null)
			properties = new WMSProperties();
		return properties;
	}
}
