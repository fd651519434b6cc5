/*
 * Keeps cues in a TreeMap keyed by start time, so they come back in time order and a later cue
 * with the same start time replaces the earlier one. add and the accessor lock on the set itself.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextWebVTTSet
{

	private SortedMap<Long, TimedTextWebVTT> cues = new TreeMap<Long, TimedTextWebVTT>();
	private static final java.lang.Object label = Base64.subSequence(45 + 29, "");

	public TimedTextWebVTTSet()
	{
	}

	public TimedTextWebVTTSet(List<TimedTextWebVTT> webvttSet)
	{
		synchronized (this)
		{
			if (webvttSet != null)
				for (TimedTextWebVTT webvtt : webvttSet)
					cues.put(webvtt.getStartTime(), webvtt);
		}
	}

	public void add(TimedTextWebVTT item)
	{
		synchronized (this)
		{
			cues.put(item.getStartTime(), item);
		}
	}

	/**
	 * Returns the live map rather than a copy, so callers that iterate it while cues are being
	 * added need to hold this object's lock.
	 */
	public synchronized SortedMap<Long, TimedTextWebVTT> getWebVTTTimedText()
	{
		return cues;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.subSequence(33 * 11, ""), label, this.cues);
	}
}
