/*
 * Builds small video segment stores with known timecodes and checks two rules: a lookup by time
 * returns the segment whose timecode is nearest the requested time, clamped to the first or last
 * segment, and trim keeps only the newest segments, after which a lookup by a dropped time lands
 * on the oldest kept one.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import static org.junit.Assert.*;

import org.junit.Test;

/** The live DASH segment store: segments are served by number or by the $Time$ a player asks for. */
public class MPEGDashChunkSetTest
{
	/**
	 * Segment keys and chunk indexes both start at 1, so getVideoChunk(n) and getChunkIndex()
	 * agree; the tests pass timecodes in ascending order.
	 */
	private static MPEGDashChunkSet chunkSet(long... timecodes)
	{
		MPEGDashChunkSet set = new MPEGDashChunkSet();
		for (int i = 0; i < timecodes.length; i++)
		{
			MPEGDashDashChunk chunk = new MPEGDashDashChunk(1, i + 1);
			chunk.setTimecode(timecodes[i]);
			set.putVideoChunk((long)(i + 1), chunk);
		}
		return set;
	}

	private static long timeOf(MPEGDashDashChunk chunk)
	{
		// -1 stands for no segment, so an unexpected null shows up as a value mismatch rather than
		// a NullPointerException.
		return chunk == null ? -1 : chunk.getTimecode();
	}

	@Test
	public void lookupByTimeReturnsNearestSegment()
	{
		MPEGDashChunkSet set = chunkSet(0, 10000, 20000, 30000);
		assertEquals(20000, timeOf(set.getVideoChunkByTime(20000)));
		assertEquals("closer to the earlier one", 10000, timeOf(set.getVideoChunkByTime(14000)));
		assertEquals("closer to the later one", 20000, timeOf(set.getVideoChunkByTime(16000)));
		// 15000 is 5000 from both 10000 and 20000, so this pins which neighbour wins a tie.
		assertEquals("a tie goes to the earlier one", 10000, timeOf(set.getVideoChunkByTime(15000)));
		assertEquals("before the window", 0, timeOf(set.getVideoChunkByTime(-500)));
		assertEquals("past the window", 30000, timeOf(set.getVideoChunkByTime(99000)));
		assertEquals(3, set.getVideoChunk(3).getChunkIndex());
		assertNull("audio has its own store", set.getAudioChunkByTime(0));

		assertEquals("a single segment answers every time", 5000, timeOf(chunkSet(5000).getVideoChunkByTime(80000)));
	}

	@Test
	public void trimKeepsTheNewestSegmentsAndForgetsTheirTimes()
	{
		MPEGDashChunkSet set = chunkSet(0, 10000, 20000, 30000, 40000);
		// With five segments numbered 1 to 5, keeping two leaves 4 and 5.
		set.trim(2);
		assertEquals(4, set.getVideoChunkIDFirst());
		assertEquals(5, set.getVideoChunkIDLast());
		assertNull(set.getVideoChunk(3));
		assertEquals("a trimmed time maps to the oldest kept segment", 30000, timeOf(set.getVideoChunkByTime(10000)));

		MPEGDashChunkSet empty = new MPEGDashChunkSet();
		assertEquals(-1, empty.getVideoChunkIDFirst());
		assertNull(empty.getVideoChunkByTime(0));
	}
}
