/*
 * Exercises DvrChannelManifest on the six contiguous chunk entries that manifest() builds. It
 * covers lookups by time key, start time and index, and the live window set by the constructor's
 * flag and counts. It also covers purge and serialize/deserialize. Entry i spans [2000*i,
 * 2000*(i+1)) with a packet start time of 90000 + 2000*i, so a time maps to an index by dividing
 * by 2000.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The per-channel DVR manifest: chunk entries by index and by dvr time, as the DVR store fills it. */
public class DvrChannelManifestTest
{
	/**
	 * The manifest and every entry share this type; the copy in the serialization test gets it
	 * back from the bytes.
	 */
	private static final int TYPE = 9; // video chunks (FLV type ids 8/9/18 are the chunk entry types)

	/** six 2 s chunks: index i covers [2000*i, 2000*(i+1)) */
	private static DvrChannelManifest manifest(boolean shorter, int retain, int trim)
	{
		// Entries go in by increasing index and time, as a recorder would append them.
		DvrChannelManifest m = new DvrChannelManifest(TYPE, shorter, retain, trim);
		for (int i = 0; i < 6; i++)
			m.addToManifest(new DvrManifestChunkEntry(TYPE, i, 2000L * i, 2000L * (i + 1), 90000L + 2000L * i, 1000000L + 2000L * i, null));
		return m;
	}

	private static List<Integer> indexes(List<DvrManifestEntry> entries)
	{
		List<Integer> l = new ArrayList<Integer>();
		for (DvrManifestEntry e : entries)
			l.add(e.getIndex());
		return l;
	}

	@Test
	public void timeLookupsFindTheChunkHoldingATime()
	{
		DvrChannelManifest m = manifest(false, 10, 2);
		// Both values are 6 * 2000 = 12000, because chunk 0 starts at 0.
		assertEquals(12000, m.getDvrTime());
		assertEquals(12000, m.getRecordedDuration());
		assertEquals(5, m.getLastRecordedIndex());

		// 5000 falls in [4000, 6000), index 2. At exactly 6000, true includes the entry starting
		// there (index 3) and false takes the one before (index 2). At 0 with false, nothing
		// starts earlier.
		assertEquals(2, m.getRecordedEntryStartingBeforeTime(5000, true).getIndex());
		assertEquals(3, m.getRecordedEntryStartingBeforeTime(6000, true).getIndex());
		assertEquals(2, m.getRecordedEntryStartingBeforeTime(6000, false).getIndex());
		assertNull(m.getRecordedEntryStartingBeforeTime(0, false));
		// Only an exact start time matches: 6000 finds index 3 and 6001 finds nothing.
		assertEquals(3, m.getRecordedEntryByTimeKey(6000).getIndex());
		assertNull(m.getRecordedEntryByTimeKey(6001));

		// The stop 8000 excludes index 4, so [4000, 8000) gives 2 and 3. The limited call takes
		// the first two entries starting at or after 5000: 6000 and 8000, indexes 3 and 4.
		assertEquals(List.of(2, 3), indexes(m.getRecordedEntries(4000, 8000)));
		assertEquals(List.of(4, 5), indexes(m.getRecordedEntries(8000)));
		assertEquals(List.of(1, 2, 3), indexes(m.getRecordedEntriesInRange(1, 3)));
		assertEquals(List.of(3, 4), indexes(m.getRecordedEntriesWithLimit(5000, 2)));

		// 5100 is 900 from 6000 and 1100 from 4000, so 6000 wins. For 5500 the expand calls give
		// the bounds of its chunk, 4000 and 6000.
		assertEquals(6000, m.getClosestStartTime(5100));
		assertEquals(4000, m.getClosestStartTime(4900));
		assertEquals(4000, m.expandStartTime(5500));
		assertEquals(6000, m.expandEndTime(5500));
	}

	@Test
	public void liveWindowTrimAndPurge()
	{
		DvrChannelManifest m = manifest(true, 2, 2);
		// Six entries with retain 2 give a last live index of 3, and the live duration is index
		// 3's stop 8000 minus index 0's start 0.
		assertEquals(3, m.getLastLiveEntry().getIndex());
		assertEquals(List.of(0, 1, 2, 3), indexes(m.getLiveEntries()));
		assertEquals(8000 - 0, m.getLiveDuration());

		// live start moves past index 3: entries up to (first live index - retainCount) go
		List<DvrManifestEntry> removed = m.purge(3);
		// purge(3) returns 0, 1 and 2 in index order, and those indexes are then no longer found.
		assertEquals(List.of(0, 1, 2), indexes(removed));
		assertEquals(4, m.getFirstEntry().getIndex());
		assertNull(m.getRecordedEntryByIndex(2));
		assertEquals(3, m.getRecordedEntryByIndex(3).getIndex());

		// nothing after the last entry to move to: no purge
		assertTrue(m.purge(5).isEmpty());
		assertEquals(4, m.getFirstEntry().getIndex());
	}

	@Test
	public void serializedManifestReadsBackTheSameEntries()
	{
		DvrChannelManifest m = manifest(false, 10, 2);
		// After purge(1) the first entry reports index 2, and the copy must keep that.
		m.purge(1);
		// Type 0 and the other constructor values are replaced by what deserialize reads.
		DvrChannelManifest copy = new DvrChannelManifest(0, true, 0, 0);
		copy.deserialize(m.serialize(false));

		assertEquals(TYPE, copy.getType());
		assertEquals(indexes(m.getRecordedEntries()), indexes(copy.getRecordedEntries()));
		assertEquals(2, copy.getFirstEntry().getIndex());
		assertEquals(m.getRecordedDuration(), copy.getRecordedDuration());
		DvrManifestEntry e = copy.getRecordedEntryStartingBeforeTime(7000, true);
		assertEquals(3, e.getIndex());
		assertEquals(6000, e.getStartTimecode());
		assertEquals(8000, e.getStopTimecode());
		// 90000 + 2000 * 3 = 96000; the packet start time survives the round trip along with the
		// entry class.
		assertEquals(96000, e.getPacketStartTime());
		assertTrue(e instanceof DvrManifestChunkEntry);

		DvrChannelManifest empty = new DvrChannelManifest(0, false, 0, 0);
		// The bytes from serialize(true) rebuild an empty manifest.
		empty.deserialize(m.serialize(true));
		assertTrue(empty.isEmpty());
	}
}
