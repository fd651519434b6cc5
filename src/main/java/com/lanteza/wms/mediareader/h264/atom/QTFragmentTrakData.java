package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

import java.io.ByteArrayOutputStream;

/**
 * The sample tables of one track gathered from all movie fragments of a fragmented file. flush
 * writes them to the track's sample table atom in the layout of the 'stts', 'stsz', 'stss',
 * 'stsc', 'stco'/'co64' and 'ctts' boxes.
 */
public class QTFragmentTrakData
{
	int trakId = 0;
	long currentSample = 0;

	ByteArrayOutputStream timeToSample = new ByteArrayOutputStream();
	int sttsCount = 0;
	int sttsDuration = 0;

	ByteArrayOutputStream sampleSizes = new ByteArrayOutputStream();
	int sampleCount = 0;

	ByteArrayOutputStream syncSamples = new ByteArrayOutputStream();
	int syncSampleCount = 0;

	ByteArrayOutputStream ctts = new ByteArrayOutputStream();
	int cttsCount = 0;
	int cttsOffset = 0;
	boolean hasCtts = false;

	ByteArrayOutputStream sampleToChunk = new ByteArrayOutputStream();
	int chunkCount = 0;
	int lastSamplesPerChunk = -1;
	int lastSampleDesc = -1;

	long[] chunkOffsets = new long[64];
	int chunkOffsetCount = 0;

	public QTFragmentTrakData(int trakId)
	{
		this.trakId = trakId;
	}

	public int getTrakId()
	{
		return trakId;
	}

	public long getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(long count)
	{
		currentSample += count;
	}

	private static void writeInt(ByteArrayOutputStream out, long value)
	{
		out.write((int) ((value >> 24) & 0xFF));
		out.write((int) ((value >> 16) & 0xFF));
		out.write((int) ((value >> 8) & 0xFF));
		out.write((int) (value & 0xFF));
	}

	private void flushTimeToSample()
	{
		if (sttsCount > 0)
		{
			writeInt(timeToSample, sttsCount);
			writeInt(timeToSample, sttsDuration);
		}
		sttsCount = 0;
	}

	private void flushCtts()
	{
		if (cttsCount > 0)
		{
			writeInt(ctts, cttsCount);
			writeInt(ctts, cttsOffset);
		}
		cttsCount = 0;
	}

	public void addTimeToSample(int duration)
	{
		if (sttsCount > 0 && duration != sttsDuration)
			flushTimeToSample();
		sttsDuration = duration;
		sttsCount++;
	}

	public void addSampleSize(int size)
	{
		writeInt(sampleSizes, size);
		sampleCount++;
	}

	/**
	 * @param sampleIndex 0 based index of the sample in the track
	 */
	public void addSyncSample(long sampleIndex)
	{
		writeInt(syncSamples, sampleIndex + 1);
		syncSampleCount++;
	}

	public void addCTTS(int offset)
	{
		if (offset != 0)
			hasCtts = true;
		if (cttsCount > 0 && offset != cttsOffset)
			flushCtts();
		cttsOffset = offset;
		cttsCount++;
	}

	/**
	 * Adds a chunk (the samples of one 'trun' box).
	 */
	public void addChunk(int samplesPerChunk, int sampleDesc)
	{
		chunkCount++;
		if (samplesPerChunk != lastSamplesPerChunk || sampleDesc != lastSampleDesc)
		{
			writeInt(sampleToChunk, chunkCount);
			writeInt(sampleToChunk, samplesPerChunk);
			writeInt(sampleToChunk, sampleDesc);
			lastSamplesPerChunk = samplesPerChunk;
			lastSampleDesc = sampleDesc;
		}
	}

	public void addChunkFileOffset(long fileOffset)
	{
		if (chunkOffsetCount >= chunkOffsets.length)
		{
			long[] newOffsets = new long[chunkOffsets.length * 2];
			System.arraycopy(chunkOffsets, 0, newOffsets, 0, chunkOffsetCount);
			chunkOffsets = newOffsets;
		}
		chunkOffsets[chunkOffsetCount++] = fileOffset;
	}

	public int getSampleCount()
	{
		return sampleCount;
	}

	/**
	 * Writes the gathered tables to the sample table atom.
	 */
	public void flush(QTAtomstbl stbl)
	{
		if (stbl == null || sampleCount == 0)
			return;

		flushTimeToSample();
		flushCtts();

		IFastIntBuffer fb = new FastIntDirect();
		fb.setEntrySize(8);
		fb.setDataSize(4);
		fb.setData(timeToSample.toByteArray());
		stbl.setTimeToSample(fb);

		fb = new FastIntDirect();
		fb.setEntrySize(4);
		fb.setDataSize(4);
		fb.setData(sampleSizes.toByteArray());
		stbl.setSampleSizes(fb);
		stbl.setSampleSize(0);
		stbl.setSampleCount(sampleCount);

		if (syncSampleCount > 0 && syncSampleCount < sampleCount)
		{
			IFastLongBuffer lb = new FastLongDirect();
			lb.setEntrySize(4);
			lb.setDataSize(4);
			lb.setData(syncSamples.toByteArray());
			stbl.setSyncSamples(lb);
		}
		else
			stbl.setSyncSamples(null);

		fb = new FastIntDirect();
		fb.setEntrySize(12);
		fb.setDataSize(4);
		fb.setData(sampleToChunk.toByteArray());
		stbl.setSampleToChunk(fb);

		int entrySize = 4;
		for (int i = 0; i < chunkOffsetCount; i++)
		{
			if (chunkOffsets[i] > 0xFFFFFFFFL)
			{
				entrySize = 8;
				break;
			}
		}
		ByteArrayOutputStream offsets = new ByteArrayOutputStream();
		for (int i = 0; i < chunkOffsetCount; i++)
		{
			if (entrySize == 8)
				writeInt(offsets, chunkOffsets[i] >>> 32);
			writeInt(offsets, chunkOffsets[i]);
		}
		IFastLongBuffer lb = new FastLongDirect();
		lb.setEntrySize(entrySize);
		lb.setDataSize(entrySize);
		lb.setData(offsets.toByteArray());
		stbl.setChunkOffsets(lb);

		if (hasCtts)
		{
			fb = new FastIntDirect();
			fb.setEntrySize(8);
			fb.setDataSize(4);
			fb.setData(ctts.toByteArray());
			stbl.setCttsValues(fb);
		}
	}
}
