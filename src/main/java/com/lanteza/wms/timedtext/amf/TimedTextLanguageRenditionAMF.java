/*
 * Stores one language's captions, keyed by start time, and maps each one to a sample number, where
 * sample n is the n-th caption in start-time order. The sample index is built lazily by the first
 * lookup that finds it missing. Adding or removing captions afterwards does not change an existing
 * index until indexTimeToSample is called again.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.timedtext.model.SampleTimeBiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextLanguageRenditionAMF
{
	private static final Class<TimedTextLanguageRenditionAMF> loggerClass = TimedTextLanguageRenditionAMF.class;

	protected String languageID = null;
	SampleTimeBiMap<Long, Long> sampleTimeMap = null;
	private TreeMap<Long, TimedTextAMF> captions = new TreeMap<Long, TimedTextAMF>();
	/**
	 * Default track index until setTrackIndex is called.
	 */
	protected int trackIndex = 99;

	public TimedTextLanguageRenditionAMF(String languageID)
	{
		this.languageID = languageID;
	}

	public String getLanguageID()
	{
		return languageID;
	}

	public int getTrackIndex()
	{
		return trackIndex;
	}

	public void setTrackIndex(int trackIndex)
	{
		this.trackIndex = trackIndex;
	}

	public synchronized int getNumberCaptions()
	{
		if (captions == null)
			return 0;
		return captions.size();
	}

	public synchronized List<Long> getTimedTextKeys()
	{
		List<Long> keys = new ArrayList<Long>();
		keys.addAll(captions.keySet());
		return keys;
	}

	public synchronized void clearTimedText()
	{
		captions.clear();
	}

	public synchronized void addTimedText(TimedTextAMF caption)
	{
		// Null captions are ignored; a caption with the same start time as an existing one
		// replaces it.
		if (caption != null)
			captions.put(caption.getStartTime(), caption);
	}

	public synchronized List<TimedTextAMF> getTimedText(long startTime, long endTime)
	{
		// Both bounds are inclusive, and the result is a copy, so later changes to the captions do
		// not affect it.
		TreeMap<Long, TimedTextAMF> subsetMap = TreeMapUtils.subMapCopy(captions, startTime, true, endTime, true);
		return new ArrayList<TimedTextAMF>(subsetMap.values());
	}

	public synchronized List<TimedTextAMF> getTimedText()
	{
		return new ArrayList<TimedTextAMF>(captions.values());
	}

	public synchronized TimedTextAMF getTimedText(long startTime)
	{
		if (captions == null)
			return null;
		if (captions.isEmpty())
			return null;
		return captions.get(startTime);
	}

	public synchronized void removeTimedText(long startTime)
	{
		captions.remove(startTime);
	}

	public synchronized void addTimedText(Collection<TimedTextAMF> captionList)
	{
		if (captionList == null)
			return;
		for (TimedTextAMF amf : captionList)
		{
			addTimedText(amf);
		}
	}

	/**
	 * Takes the value stored under the greatest key of the map that headMapByTime returns for the
	 * timecode. If that gives nothing, it falls back to the last time when that lies after the
	 * timecode. The result is -1 when neither gives a value or when there are no captions to
	 * index.
	 */
	public synchronized long timecodeToSample(long timecode)
	{
		long result = -1;

		if (sampleTimeMap == null)
			indexTimeToSample();

		if (sampleTimeMap != null)
		{
			Long sampleTime = null;
			SortedMap<Long, Long> headMap = sampleTimeMap.headMapByTime(timecode);
			if (headMap.size() > 0)
				sampleTime = headMap.get(headMap.lastKey());

			if (sampleTime == null)
			{
				Long lastTime = sampleTimeMap.lastTime();
				if (lastTime != null && lastTime > timecode)
					sampleTime = lastTime;
			}

			if (sampleTime != null)
				result = sampleTime;
		}
		return result;
	}

	/**
	 * For captions starting at 0, 2000 and 5000, samples 0, 1 and 2 map to those times. With no
	 * captions the index stays null, so the lookups below return -1 or 0.
	 */
	public synchronized void indexTimeToSample()
	{
		if (captions == null || captions.isEmpty())
			return;

		long numSample = 0;
		sampleTimeMap = new SampleTimeBiMap<Long, Long>();
		for (TimedTextAMF caption : captions.values())
		{
			sampleTimeMap.put(numSample++, caption.getStartTime());
		}
	}

	/**
	 * Returns -1 when the sample number has no time in the index.
	 */
	public synchronized long sampleToTimecode(long numSample)
	{
		long result = -1;

		if (sampleTimeMap == null)
			indexTimeToSample();

		if (sampleTimeMap != null)
		{
			Long time = sampleTimeMap.getTime(numSample);
			if (time != null)
				result = time;
		}
		return result;
	}

	/**
	 * Resolves the sample to its start time and then to the caption stored there; the result is 0
	 * when either step finds nothing.
	 */
	public synchronized long sampleToSize(long numSample)
	{
		long result = 0;

		if (sampleTimeMap == null)
			indexTimeToSample();

		if (sampleTimeMap != null && captions != null)
		{
			long timecode = sampleToTimecode(numSample);
			TimedTextAMF caption = captions.get(timecode);
			if (caption != null)
				result = caption.getSampleSize();
		}

		return result;
	}

	/**
	 * Uses the end time of the caption with the latest start, which is not necessarily the largest
	 * end time among all captions.
	 */
	public synchronized long getDuration()
	{
		if (captions == null || captions.isEmpty())
			return 0;
		Long lastOffset = captions.lastKey();
		TimedTextAMF lastCaption = captions.get(lastOffset);
		if (lastCaption == null)
			return 0;
		return lastCaption.getEndTime();
	}

	public String toString()
	{
		// Formats a fixed label together with the language and track index.
		return String.format(Base64.subSequence(13 * 41, ""), Base64.subSequence(59 * 21, ""), languageID, trackIndex);
	}
}
