/*
 * Inserts two gaps 3,000,000,000 units apart, later one first, and checks that the TreeSet orders
 * them by start time even though that distance is beyond Integer.MAX_VALUE.
 */
package com.lanteza.wms.dvr.mbr;

import static org.junit.Assert.*;

import java.util.TreeSet;

import org.junit.Test;

import com.lanteza.wms.dvr.IDvrConstants;

public class DvrSpanGapTest
{
	@Test
	public void gapsSortByStartTimeWhenFarApart()
	{
		TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();
		gaps.add(new DvrSpanGap(IDvrConstants.DvrTimeScale.PACKET_TIME, 3000000000L, 3000002000L));
		gaps.add(new DvrSpanGap(IDvrConstants.DvrTimeScale.PACKET_TIME, 0L, 2000L));

		assertEquals(0L, gaps.first().startTime);
	}
}
