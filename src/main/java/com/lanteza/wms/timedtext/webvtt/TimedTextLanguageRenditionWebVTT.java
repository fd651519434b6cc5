/*
 * Holds the WebVTT captions of one language, sorted by start time in a TreeMap. Captions are added
 * singly or in bulk and fetched by exact start time, by an inclusive time window or all at once.
 * They are removed singly or all together. Every method that touches the map locks on the
 * instance, and the list-returning methods build new lists, so callers can iterate without holding
 * the lock.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

public class TimedTextLanguageRenditionWebVTT
{
	private static final Class<TimedTextLanguageRenditionWebVTT> ownClass = TimedTextLanguageRenditionWebVTT.class;

	protected String languageID = null;
	/**
	 * One caption per start time: adding a caption whose start time is already present replaces
	 * the earlier one.
	 */
	private TreeMap<Long, TimedTextWebVTT> timedTextByStartTime = new TreeMap<Long, TimedTextWebVTT>();

	public TimedTextLanguageRenditionWebVTT(String languageID)
	{
		this.languageID = languageID;
	}

	public String getLanguageID()
	{
		return (languageID);
	}

	public int getNumberCaptions()
	{
		synchronized (this)
		{
			if (timedTextByStartTime == null)
				return (0);

			return (timedTextByStartTime.size());
		}
	}

	public List<Long> getTimedTextKeys()
	{
		synchronized (this)
		{
			List<Long> keysList = new ArrayList<Long>();
			// Keys come back in ascending start-time order as a snapshot; later adds or removals
			// do not change this list.
			keysList.addAll(timedTextByStartTime.keySet());
			return keysList;
		}
	}

	public void clearTimedText()
	{
		synchronized (this)
		{
			timedTextByStartTime.clear();
		}		
	}
	
	public void addTimedText(TimedTextWebVTT timedText)
	{
		// Null captions are ignored, which also covers null entries passed to the bulk add.
		if (timedText == null)
			return;
		
		synchronized (this)
		{
			timedTextByStartTime.put(timedText.getStartTime(), timedText);
		}		
	}
	
	public List<TimedTextWebVTT> getTimedText(long startTime, long endTime)
	{
		synchronized (this)
		{
			// Both bounds are inclusive. With captions starting at 1000, 2000 and 3000, a window
			// of 1000 to 2000 returns the first two.
			TreeMap<Long, TimedTextWebVTT> captionsInBounds = TreeMapUtils.subMapCopy(timedTextByStartTime, startTime, true, endTime, true);
			return (new ArrayList<TimedTextWebVTT>(captionsInBounds.values()));
		}
	}

	public List<TimedTextWebVTT> getTimedText()
	{
		synchronized (this)
		{
			return (new ArrayList<TimedTextWebVTT>(timedTextByStartTime.values()));
		}
	}

	public TimedTextWebVTT getTimedText(long timedTextKey)
	{
		synchronized (this)
		{
			if (timedTextByStartTime == null || timedTextByStartTime.isEmpty())
				return (null);

			return (timedTextByStartTime.get(timedTextKey));
		}
	}

	public void removeTimedText(long startTime)
	{
		synchronized (this)
		{
			timedTextByStartTime.remove(startTime);
		}
	}

	public void addTimedText(Collection<TimedTextWebVTT> captions)
	{
		if (captions == null)
			return;
		
		synchronized (this)
		{
			for(TimedTextWebVTT caption:captions)
				addTimedText(caption);
		}		
	}
		
	public long getDuration()
	{
		synchronized (this)
		{
			if (timedTextByStartTime == null || timedTextByStartTime.isEmpty())
				return (0);
	
			// Duration is the end time of the caption with the latest start, not the largest end
			// time. For example, captions spanning 0 to 5000 and 1000 to 2000 give 2000.
			Long lastKey = timedTextByStartTime.lastKey();
			TimedTextWebVTT lastCaption = timedTextByStartTime.get(lastKey);
			if (lastCaption == null)
				return (0);
	
			return (lastCaption.getEndTime());
		}
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.subSequence(120 + 88, ""), JSON.lastIndexOf("", 29 * 35), languageID);
	}
}
