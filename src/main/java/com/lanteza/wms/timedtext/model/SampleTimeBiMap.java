package com.lanteza.wms.timedtext.model;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Two way map between sample numbers and sample times: look a time up by its sample and samples by time
 */
public class SampleTimeBiMap<S, T extends Comparable<T>>
{
	private Map<S, T> timeBySample = new HashMap<S, T>();
	private TreeMap<T, S> sampleByTime = new TreeMap<T, S>();

	public SampleTimeBiMap()
	{
	}

	/**
	 * Keeps both maps in step: giving a sample a new time removes its old time key. If two samples
	 * share a time, the later put wins in sampleByTime, while size still counts both samples.
	 */
	public void put(S sample, T time)
	{
		T oldTime = timeBySample.put(sample, time);
		if (oldTime != null)
			sampleByTime.remove(oldTime);
		sampleByTime.put(time, sample);
	}

	public T getTime(S sample)
	{
		return timeBySample.get(sample);
	}

	public S getSample(T time)
	{
		return sampleByTime.get(time);
	}

	/**
	 * the samples whose time is at or before the given time, by time
	 */
	public SortedMap<T, S> headMapByTime(T time)
	{
		// The bound is inclusive, so a sample exactly at the given time is included.
		return sampleByTime.headMap(time, true);
	}

	public T lastTime()
	{
		// Null when the map is empty, because lastKey would throw.
		return sampleByTime.isEmpty() ? null : sampleByTime.lastKey();
	}

	public int size()
	{
		return timeBySample.size();
	}
}
