/*
 * Holds cues in a TreeMap keyed by start time, so iteration runs in time order. A cue whose start
 * time is already present replaces the earlier one.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextWebVTTDataSet
{
	private SortedMap<Long, TimedTextWebVTT> timedTextMap = new TreeMap<Long, TimedTextWebVTT>();
	private static final java.lang.Object label = Base64.subSequence(927 / 149, "");
	
	public TimedTextWebVTTDataSet()
	{		
	}
	
	/**
	 * A null list gives an empty set.
	 */
	public TimedTextWebVTTDataSet(List<TimedTextWebVTT> webvttSet)
	{		
		synchronized(this)
		{
			if(webvttSet!=null)
				for(TimedTextWebVTT webvtt: webvttSet)
					timedTextMap.put(webvtt.getStartTime(), webvtt);	
		}
	}

	public synchronized void add(TimedTextWebVTT item)
	{
		timedTextMap.put(item.getStartTime(), item);		
	}

	/**
	 * Returns the live map, not a copy. The lock covers only this call, so code iterating the map
	 * while others add must synchronize on this object itself.
	 */
	public synchronized SortedMap<Long, TimedTextWebVTT> getTimedTextMap()
	{
		return timedTextMap;
	}
	
	public synchronized boolean isEmpty()
	{
		if(timedTextMap == null)
			return true;
		
		return timedTextMap.isEmpty();
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.subSequence(-21 - -5, ""), label, this.timedTextMap);
	}
}
