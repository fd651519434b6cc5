package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds the repeater items of a stream manager, grouped by the audio/video chunk index they were inserted at.
 */
public class DvrRepeaterItemsHolder
{
	private static final Class<DvrRepeaterItemsHolder> logClass = DvrRepeaterItemsHolder.class;

	/**
	 * The keys are kept in ascending order, so purgeItems can drop every key below a bound through
	 * headMap.
	 */
	private TreeMap<Long, List<DvrRepeaterHolder>> items = new TreeMap<Long, List<DvrRepeaterHolder>>();
	private long repeaterSequence = 0;
	private long lastInsertionId = 0;
	private String loggingContext = "";
	private boolean debug = false;

	/**
	 * Sequences start at 1. Zero from getRepeaterLastSequence means none has been handed out.
	 */
	public synchronized long getNextRepeaterSequence()
	{
		return ++repeaterSequence;
	}

	public synchronized long getRepeaterLastSequence()
	{
		return repeaterSequence;
	}

	/**
	 * Adds an item at the given insertion id (a chunk index); a negative id adds it behind the latest items.
	 */
	public synchronized void addItem(long insertionId, DvrRepeaterHolder item)
	{
		// A negative id joins the bucket of the highest id seen so far, which is 0 before any.
		// Only a larger id moves that mark, so a late lower id does not pull it back.
		if (insertionId < 0)
			insertionId = lastInsertionId;
		else if (insertionId > lastInsertionId)
			lastInsertionId = insertionId;

		List<DvrRepeaterHolder> list = items.get(insertionId);
		if (list == null)
		{
			list = new ArrayList<DvrRepeaterHolder>();
			items.put(insertionId, list);
		}
		list.add(item);

		if (debug)
			WMSLoggerFactory.getLogger(logClass).info("DvrRepeaterItemsHolder.addItem[" + loggingContext + "]: " + insertionId + ": " + item);
	}

	/**
	 * Adds to the list the items whose sequence is not lower than sequenceStart, in sequence order.
	 */
	public synchronized void getRepeaterItems(List<DvrRepeaterHolder> list, long sequenceStart)
	{
		// Items from all buckets are re-sorted by sequence. When two items share a sequence, only
		// the last one found is kept.
		TreeMap<Long, DvrRepeaterHolder> bySequence = new TreeMap<Long, DvrRepeaterHolder>();
		for (List<DvrRepeaterHolder> holders : items.values())
		{
			for (DvrRepeaterHolder holder : holders)
			{
				if (holder.getSequence() >= sequenceStart)
					bySequence.put(holder.getSequence(), holder);
			}
		}
		list.addAll(bySequence.values());
	}

	/**
	 * Removes the items inserted below the given insertion id.
	 */
	public synchronized void purgeItems(long insertionId)
	{
		if (insertionId < 0)
			return;

		// headMap is a live view, so clearing it removes those buckets from items. The bound
		// itself is kept, and a negative bound purges nothing.
		Map<Long, List<DvrRepeaterHolder>> head = items.headMap(insertionId);
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info("DvrRepeaterItemsHolder.purgeItems[" + loggingContext + "]: below " + insertionId + ": " + head.size());
		head.clear();
	}

	/**
	 * Returns the smallest end index among the non-empty ranges of types 8 and 9. It is -1 for a
	 * null group or when no such range exists.
	 */
	public static long getLowestAVIndex(DvrManifestEntryRangeGroup group)
	{
		long lowest = -1;
		if (group == null)
			return lowest;

		for (DvrManifestEntryRange range : group.ranges)
		{
			if (range.getType() != 8 && range.getType() != 9)
				continue;
			if (range.isEmpty())
				continue;
			if (lowest < 0 || range.getEndIndex() < lowest)
				lowest = range.getEndIndex();
		}
		return lowest;
	}

	/**
	 * Returns the smallest index among the entries of types 8 and 9. It is -1 for null or when no
	 * such entry exists.
	 */
	public static long getLowestAVIndex(List<DvrManifestEntry> entries)
	{
		long lowest = -1;
		if (entries == null)
			return lowest;

		for (DvrManifestEntry entry : entries)
		{
			if (entry.getType() != 8 && entry.getType() != 9)
				continue;
			if (lowest < 0 || entry.getIndex() < lowest)
				lowest = entry.getIndex();
		}
		return lowest;
	}

	public void setLoggingContext(String loggingContext)
	{
		this.loggingContext = loggingContext;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}
}
