/*
 * Builds a track's atom tree by hand, trak to mdia to minf to stbl with a 90000 timescale, fills
 * its sample tables, then walks the five samples with QTMediaCursor forward, back and by random
 * access. The helpers pack ints big-endian into the byte arrays the table classes read.
 */
package com.lanteza.wms.mediareader.h264.atom;

import static org.junit.Assert.*;

import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;

import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * The sample walk of MediaReaderH264: a track's sample tables, held as QTUtils.parseAtomstbl holds
 * them, give each sample's file offset, size, decode time, composition offset and key flag.
 */
public class QTMediaCursorTest
{
	static byte[] ints(int... v)
	{
		ByteBuffer b = ByteBuffer.allocate(v.length * 4);
		for (int x : v)
			b.putInt(x);
		return b.array();
	}

	static FastIntDirect table(int columns, int... v)
	{
		FastIntDirect t = new FastIntDirect();
		// Each entry spans columns ints, and each value within it is read as four bytes.
		t.setEntrySize(4 * columns);
		t.setDataSize(4);
		t.setData(ints(v));
		return t;
	}

	static FastLongDirect longs(int... v)
	{
		FastLongDirect t = new FastLongDirect();
		t.setEntrySize(4);
		t.setDataSize(4);
		t.setData(ints(v));
		return t;
	}

	@Test
	public void samplesGetOffsetSizeTimeAndKeyFlagFromTheTables()
	{
		QTAtomstbl stbl = new QTAtomstbl(new QTAtom("stbl", 0, 0, 8));
		stbl.setTimeToSample(table(2, 2, 3000, 3, 6000));           // 2 x 3000, 3 x 6000
		stbl.setSampleToChunk(table(3, 1, 2, 1, 2, 1, 1));          // chunk 1: 2 samples, chunks 2..: 1 sample
		stbl.setSampleSizes(table(1, 100, 200, 300, 400, 500));
		stbl.setChunkOffsets(longs(1000, 5000, 6000, 7000));
		stbl.setSyncSamples(longs(1, 4));
		stbl.setCttsValues(table(2, 1, 0, 1, 6000, 3, 0));
		QTAtomminf minf = new QTAtomminf(new QTAtom("minf", 0, 0, 8));
		minf.setStblAtom(stbl);
		QTAtommdia mdia = new QTAtommdia(new QTAtom("mdia", 0, 0, 8));
		mdia.setMinfAtom(minf);
		mdia.setTimescale(90000);
		QTAtomtrak trak = new QTAtomtrak(new QTAtom("trak", 0, 0, 8));
		trak.setMdiaAtom(mdia);

		QTMediaCursor c = new QTMediaCursor(trak);
		assertEquals(5, c.getSampleCount());
		long[][] expected = { // offset, size, time, ctts, key
				{ 1000, 100, 0, 0, 1 }, { 1100, 200, 3000, 6000, 0 }, { 5000, 300, 6000, 0, 0 }, { 6000, 400, 12000, 0, 1 }, { 7000, 500, 18000, 0, 0 } };
		for (int s = 0; s < 5; s++)
		{
			if (s > 0)
				assertTrue(c.moveNextSample());
			assertEquals("offset of " + s, expected[s][0], c.getFileLoc());
			assertEquals(expected[s][1], c.getSize());
			assertEquals(expected[s][2], c.sampleToTimecode(s));
			assertEquals(expected[s][3], c.getCTTS());
			assertEquals(expected[s][4] == 1, c.isKeyFrame());
		}
		assertFalse("past the last sample", c.moveNextSample());
		// The cursor stays on the last sample, decode time 18000 at 90000 per second, which is 200
		// ms.
		assertEquals(200, c.getTimeMillis());

		// random access walks the tables from the start
		assertTrue(c.moveToSample(1));
		assertEquals(1100, c.getFileLoc());
		assertTrue(c.moveToSample(4));
		assertTrue(c.movePrevSample());
		assertEquals(6000, c.getFileLoc());
		// 13000 falls between sample 3 at 12000 and sample 4 at 18000, and maps to 3.
		assertEquals(3, c.timecodeToSample(13000));
		// Sync samples 1 and 4 are 1-based, that is samples 0 and 3; searching from 2 backward
		// finds 0 and forward finds 3.
		assertEquals(0, c.findKeySample(2, -1));
		assertEquals(3, c.findKeySample(2, 1));
		// Sum of the five sample sizes, 100 to 500.
		assertEquals(1500, c.getTotalTrackSize());
	}
}
