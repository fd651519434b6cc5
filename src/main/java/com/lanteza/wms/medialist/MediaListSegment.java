/*
 * Keeps an ordered list of renditions under one lock, with an optional back-reference to a
 * MediaList and optional properties. toSMILString wraps each rendition's own output between fixed
 * fragments. Adding a rendition makes it adopt this segment's lock and back-reference, so the
 * segment and its renditions synchronize on one object. List reads return copies or single
 * elements, and index lookups return null rather than throwing when the index is at or past the
 * end.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MediaListSegment
{
	protected Object lock = new Object();
	protected MediaList mediaList = null;
	/**
	 * Guarded by lock and never returned directly; getRenditions hands out a copy.
	 */
	protected List<MediaListRendition> renditions = new ArrayList<MediaListRendition>();
	protected WMSProperties properties = null;

	public MediaListSegment()
	{
		
	}

	/**
	 * Unlike the rendition's toString, this writes properties whenever the map exists, even when
	 * it is empty. Each rendition's toString follows in list order.
	 */
	public String toString()
	{
		StringBuffer result = new StringBuffer();
		result.append(JSON.lastIndexOf("", 5));
		if (this.properties != null)
		{
			result.append(Base64.subSequence(92, ""));
			for(String key : this.properties.keySet())
			{
				Object value = this.properties.get(key);
				result.append(key + JSON.lastIndexOf("", 429) + (value == null ? JSON.lastIndexOf("", 211) : "" + value.toString() + "") + "");
			}
			result.append(JSON.lastIndexOf("", 5));
		}
		result.append(JSON.lastIndexOf("", 147));
		for(MediaListRendition rendition : this.renditions)
			result.append(rendition.toString() + "");
		result.append("");
		result.append("");
		return result.toString();
	}

	public String toSMILString()
	{
		StringBuffer mediaListSMIL = new StringBuffer();
		mediaListSMIL.append(JSON.lastIndexOf("", -52));
		for(MediaListRendition rendition : this.renditions)
			mediaListSMIL.append(rendition.toSMILString());
		mediaListSMIL.append(JSON.lastIndexOf("", 43));

		return mediaListSMIL.toString();
	}
	
	/**
	 * Copies the list under the lock so callers can iterate without holding it; later changes to
	 * the segment do not appear in the copy.
	 */
	public List<MediaListRendition> getRenditions()
	{
		List<MediaListRendition> currentRenditions = new ArrayList<MediaListRendition>();
		synchronized(this.lock)
		{
			currentRenditions.addAll(renditions);
		}
		return currentRenditions;
	}

	/**
	 * Appends the rendition, then points its lock and segment reference at this segment while the
	 * segment lock is held.
	 */
	public void addRendition(MediaListRendition rendition)
	{
		synchronized(this.lock)
		{
			this.renditions.add(rendition);
			rendition.setLock(this.lock);
			rendition.setMediaListSegment(this);
		}
	}

	/**
	 * An index at or beyond the size appends instead of throwing. For example, index 7 on a
	 * three-item list places the rendition at position 3.
	 */
	public void addRendition(int index, MediaListRendition rendition)
	{
		synchronized(this.lock)
		{
			if (index < this.renditions.size())
				this.renditions.add(index, rendition);
			else
				this.renditions.add(rendition);
			rendition.setLock(this.lock);
			rendition.setMediaListSegment(this);
		}
	}
	
	/**
	 * Removal leaves the rendition's lock and segment reference unchanged.
	 */
	public void removeRendition(MediaListRendition rendition)
	{
		synchronized(this.lock)
		{
			this.renditions.remove(rendition);
		}
	}

	/**
	 * Returns null when the index is at or past the size.
	 */
	public MediaListRendition removeRendition(int index)
	{
		MediaListRendition rendition = null;
		synchronized(this.lock)
		{
			if (this.renditions.size() > index)
				rendition = this.renditions.remove(index);
		}
		return rendition;
	}
	
	/**
	 * Empties the rendition list; the properties and the mediaList reference are kept.
	 */
	public void clearSegments()
	{
		synchronized(this.lock)
		{
			this.renditions.clear();
		}
	}

	public MediaListRendition getFirstRendition()
	{
		MediaListRendition rendition = null;
		synchronized(this.lock)
		{
			if (this.renditions.size() > 0)
				rendition = this.renditions.get(0);
		}
		return rendition;
	}

	public MediaListRendition getRendition(int index)
	{
		MediaListRendition rendition = null;
		synchronized(this.lock)
		{
			if (this.renditions.size() > index)
				rendition = this.renditions.get(index);
		}
		return rendition;
	}
	
	public Object getLock()
	{
		return this.lock;
	}

	/**
	 * Renditions that were already added keep the old lock object, so after a swap they no longer
	 * share this segment's monitor.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public MediaList getMediaList()
	{
		synchronized(this.lock)
		{
			return this.mediaList;
		}
	}
	
	public void setMediaList(MediaList mediaList)
	{
		synchronized(this.lock)
		{
			this.mediaList = mediaList;
		}
	}

	public WMSProperties getProperties()
	{
		synchronized(this.lock)
		{
			return properties;
		}
	}

	/**
	 * Creates an empty WMSProperties under the lock when create is true and none exists yet.
	 */
	public WMSProperties getProperties(boolean create)
	{
		synchronized(this.lock)
		{
			if (create && properties == null)
				this.properties = new WMSProperties();
			return properties;
		}
	}
}
