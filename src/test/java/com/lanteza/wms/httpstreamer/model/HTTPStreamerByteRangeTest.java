/*
 * Checks testForOverlapAndExtend, which reports whether another range overlaps or touches this
 * one. When it does, the method widens this range in place to cover both. A length of -1 marks an
 * open-ended range, and once either side is open the merged range stays open.
 */
package com.lanteza.wms.httpstreamer.model;

import static org.junit.Assert.*;

import org.junit.Test;

public class HTTPStreamerByteRangeTest
{
	/**
	 * Covers bytes start to start + len - 1; len -1 means open-ended.
	 */
	private static HTTPStreamerByteRange range(long start, long len)
	{
		HTTPStreamerByteRange r = new HTTPStreamerByteRange();
		r.setRangeStart(start);
		r.setRangeLen(len);
		return r;
	}

	private static void assertRange(HTTPStreamerByteRange r, long start, long len)
	{
		assertEquals(start, r.getRangeStart());
		assertEquals(len, r.getRangeLen());
	}

	@Test
	public void closedRangesMergeWhenOverlappingOrAdjacent()
	{
		HTTPStreamerByteRange a = range(100, 100); // 100-199
		assertTrue(a.testForOverlapAndExtend(range(150, 100))); // 150-249
		// 100..199 and 150..249 merge to 100..249, length 150.
		assertRange(a, 100, 150);

		a = range(100, 100);
		assertTrue("adjacent ranges join", a.testForOverlapAndExtend(range(200, 10)));
		// 200 is the byte just after 199, so the result is 100..209, length 110.
		assertRange(a, 100, 110);

		a = range(100, 100);
		assertTrue("an earlier range extends the start", a.testForOverlapAndExtend(range(50, 60)));
		// 50..109 and 100..199 merge to 50..199, length 150.
		assertRange(a, 50, 150);

		a = range(100, 100);
		assertTrue("a contained range changes nothing", a.testForOverlapAndExtend(range(120, 10)));
		assertRange(a, 100, 100);

		a = range(100, 100);
		// Byte 200 is left uncovered, so the call returns false and the range is unchanged.
		assertFalse("a gap keeps them apart", a.testForOverlapAndExtend(range(201, 10)));
		assertRange(a, 100, 100);
		assertFalse("a range never merges with itself", a.testForOverlapAndExtend(a));
	}

	@Test
	public void openEndedRangesAbsorbWhatFollowsThem()
	{
		HTTPStreamerByteRange a = range(100, -1); // 100-
		assertTrue(a.testForOverlapAndExtend(range(200, 50)));
		assertRange(a, 100, -1);

		a = range(200, 50);
		// The receiver takes the earlier start 100 and becomes open-ended.
		assertTrue(a.testForOverlapAndExtend(range(100, -1)));
		assertRange(a, 100, -1);

		a = range(100, 50);
		assertTrue("a closed range running into an open one opens it", a.testForOverlapAndExtend(range(120, -1)));
		assertRange(a, 100, -1);
	}
}
