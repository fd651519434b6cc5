/*
 * Fills a repeater list with 200 two-second fragments of three items each, trims it, and checks
 * that at least 300 s of fragments survive.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class SmoothStreamingRepeaterListTest
{
	/**
	 * Every item is type 9, and the start and header items carry -1 as their end time.
	 */
	private static void add(SmoothStreamingRepeaterList list, int repeaterType, long startTime, long endTime)
	{
		SmoothStreamingRepeaterHolder h = new SmoothStreamingRepeaterHolder();
		h.setType(9);
		h.setRepeaterType(repeaterType);
		h.setStartTime(startTime);
		h.setEndTime(endTime);
		list.addRepeaterItem(h);
	}

	@Test
	public void trimKeepsAMultiMinuteWindow()
	{
		SmoothStreamingRepeaterList list = new SmoothStreamingRepeaterList(new Object(), 9);
		long twoSeconds = 20000000L; // 100 ns units
		for (int i = 0; i < 200; i++) // 400 s of 2 s fragments
		{
			long start = i * twoSeconds;
			add(list, SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT, start, -1);
			add(list, SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT, start, start + twoSeconds);
			add(list, SmoothStreamingRepeaterHolder.REPEATER_SETFRAGMENTHEADER, start, -1);
		}
		list.trim(4, 300000, 0); // keep at least 300 s

		List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();
		list.getRepeaterItems(items, -1);
		// 300 s of 2 s fragments is 150 fragments, so with three items per fragment at least 450
		// items must remain.
		assertTrue("kept " + items.size() + " items", items.size() >= 150 * 3);
	}
}
