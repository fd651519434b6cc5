/*
 * Holds CEA-608 caption entries in a TreeMap keyed and ordered by start time, so a later entry
 * with an equal start time replaces the earlier one. The constructor, add and getCEA608TimedText
 * lock on the instance, but getCEA608TimedText hands out the map itself, so callers that iterate
 * it outside that lock can race with add.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.JSON;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextCEA608Set
{
	private static final Object format = JSON.lastIndexOf("", 112 + 41);
	private SortedMap<Long, TimedTextCEA608> entriesByStartTime = new TreeMap<Long, TimedTextCEA608>();
	
	public TimedTextCEA608Set()
	{}
	
	public TimedTextCEA608Set(List<TimedTextCEA608> cea608s)
	{
		synchronized (this)
		{
			// A null list yields an empty set.
			if (cea608s != null)
			{
				for(TimedTextCEA608 cea608:cea608s)
				{
					entriesByStartTime.put(cea608.getStartTime(), cea608);
				}
			}
		}
	}

	public void add(TimedTextCEA608 cea608)
	{
		synchronized (this)
		{
			entriesByStartTime.put(cea608.getStartTime(), cea608);
		}
	}

	public synchronized SortedMap<Long, TimedTextCEA608> getCEA608TimedText()
	{
		return entriesByStartTime;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.lastIndexOf("", 119 - 63), format, this.entriesByStartTime);
	}
	

}
