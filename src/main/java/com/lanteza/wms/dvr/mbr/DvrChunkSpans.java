/*
 * Collects, under one identifier and optional bitrate, chunk spans in the order added and a sorted
 * set of gaps, and merges both into one time-ordered sequence for a chosen time scale. Spans have
 * a start in DVR, packet and UTC time, each gap one scale and start. The getters hand out the live
 * list and set.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

/**
 * The continuous chunk spans of one stream store and the gaps between them.
 */
public class DvrChunkSpans
{
	public String identifier = null;
	/**
	 * A TreeSet without a comparator keeps gaps in DvrSpanGap's natural order and drops one
	 * comparing equal to a present gap.
	 */
	public TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();

	private List<DvrChunkSpan> spans = new ArrayList<DvrChunkSpan>();
	private Long bitrate = null;

	public DvrChunkSpans(String identifier)
	{
		this.identifier = identifier;
	}

	public void addSpan(DvrChunkSpan span)
	{
		spans.add(span);
	}

	public void addGap(DvrSpanGap gap)
	{
		gaps.add(gap);
	}

	public List<DvrChunkSpan> getSpans()
	{
		return spans;
	}

	public TreeSet<DvrSpanGap> getGaps()
	{
		return gaps;
	}

	public DvrChunkSpan get(int index)
	{
		return spans.get(index);
	}

	public int size()
	{
		return spans.size();
	}

	public DvrChunkSpan getFirstSpan()
	{
		return spans.isEmpty() ? null : spans.get(0);
	}

	public DvrChunkSpan getLastSpan()
	{
		return spans.isEmpty() ? null : spans.get(spans.size() - 1);
	}

	public Long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(Long bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * A gap gives its own start whatever the scale; a span gives its packet or UTC timecode, and
	 * DVR time for any other scale.
	 */
	private static long getStartTime(Object obj, IDvrConstants.DvrTimeScale timeScale)
	{
		if (obj instanceof DvrSpanGap)
			return ((DvrSpanGap)obj).startTime;

		DvrChunkSpan span = (DvrChunkSpan)obj;
		switch (timeScale)
		{
			case PACKET_TIME:
				return span.packetTimecode;
			case UTC_TIME:
				return span.utcTimecode;
			default:
				return span.dvrTime;
		}
	}

	/**
	 * Returns the spans and the gaps of the given time scale, ordered by their start in that time scale.
	 */
	public Collection<Object> getSpansAndGaps(final IDvrConstants.DvrTimeScale timeScale)
	{
		// Every span is included, but only gaps of the requested time scale.
		List<Object> entries = new ArrayList<Object>(spans);
		for (DvrSpanGap gap : gaps)
		{
			if (gap.timeScale == timeScale)
				entries.add(gap);
		}

		// The sort is stable and spans go in first, so a span and gap with the same start keep the
		// span first; comparing, not subtracting, avoids long overflow.
		Collections.sort(entries, new Comparator<Object>()
		{
			public int compare(Object o1, Object o2)
			{
				long t1 = getStartTime(o1, timeScale);
				long t2 = getStartTime(o2, timeScale);
				return (t1 < t2) ? -1 : ((t1 > t2) ? 1 : 0);
			}
		});
		return entries;
	}

	public String toString()
	{
		return identifier + " bitrate:" + bitrate + " spans:" + spans + " gaps:" + gaps;
	}
}
