package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

/**
 * A cursor over the samples of one track, read from the track's sample tables: time to sample
 * ('stts'), composition offsets ('ctts'), sample to chunk ('stsc'), sample sizes ('stsz'), chunk
 * offsets ('stco'/'co64') and sync samples ('stss'). Stepping to the next or previous sample
 * follows the tables row by row; moving to any other sample walks them from the start.
 */
public class QTMediaCursor implements IQTMediaCursor
{
	class Cursor
	{
		public long sample = 0L;			// current sample index (0 based)
		public long timecode = 0L;			// decode time of the current sample (in timescale)
		public long fileLoc = -1L;			// file offset of the current sample
		public boolean isKeyFrame = false;
		public int ctts = 0;				// composition time offset (in timescale)
		public long sampleSize = 0;			// size of this sample
		public long sampleDesc = 1;			// sample description index (1 based)

		// time to sample row of the sample
		int sttsIndex = 0;
		long sttsFirstSample = 0;
		long sttsFirstTimecode = 0;

		// composition offset row of the sample
		int cttsIndex = 0;
		long cttsFirstSample = 0;

		// chunk of the sample
		int stscIndex = 0;
		long chunk = 0;					// 0 based
		long chunkFirstSample = 0;
		long samplesPerChunk = 0;

		public String toString()
		{
			return "{Cursor: sample:" + sample + " timecode:" + timecode + " fileLoc:" + fileLoc + " isKeyFrame:" + isKeyFrame + "}";
		}
	}

	QTAtomtrak trak = null;
	IFastIntBuffer timeToSample = null;
	IFastIntBuffer cttsValues = null;
	IFastIntBuffer sampleToChunk = null;
	IFastIntBuffer sampleSizes = null;
	IFastLongBuffer chunkOffsets = null;
	IFastLongBuffer syncSamples = null;
	long fixedSampleSize = 0;
	long timescale = 1000L;
	long sampleCount = 0;
	int cursorType = 0;
	long totalTrackSize = -1;

	Cursor cursor = new Cursor();

	public QTMediaCursor(QTAtomtrak trak)
	{
		this.trak = trak;
		QTAtommdia mdia = trak == null ? null : trak.getMdiaAtom();
		QTAtomstbl stbl = (mdia == null || mdia.getMinfAtom() == null) ? null : mdia.getMinfAtom().getStblAtom();
		if (mdia != null && mdia.getTimescale() > 0)
			timescale = mdia.getTimescale();
		if (stbl != null)
		{
			timeToSample = stbl.getTimeToSample();
			cttsValues = stbl.getCttsValues();
			sampleToChunk = stbl.getSampleToChunk();
			sampleSizes = stbl.getSampleSizes();
			chunkOffsets = stbl.getChunkOffsets();
			syncSamples = stbl.getSyncSamples();
			fixedSampleSize = stbl.getSampleSize();

			if (timeToSample != null)
			{
				int rows = timeToSample.getLength();
				for (int i = 0; i < rows; i++)
					sampleCount += timeToSample.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT) & 0xFFFFFFFFL;
			}
			if (sampleSizes != null)
				sampleCount = Math.min(sampleCount, sampleSizes.getLength());
			if (chunkOffsets == null || sampleToChunk == null || sampleToChunk.getLength() == 0)
				sampleCount = 0;
		}
		moveToSample(0);
	}

	public QTAtomtrak getTrak()
	{
		return trak;
	}

	/**
	 * Positions c at the sample by walking the tables from the start.
	 */
	private final boolean locate(Cursor c, long sample)
	{
		if (sample < 0 || sample >= sampleCount)
			return false;

		// time to sample
		c.sttsIndex = 0;
		c.sttsFirstSample = 0;
		c.sttsFirstTimecode = 0;
		int rows = timeToSample.getLength();
		while (c.sttsIndex < rows)
		{
			long count = timeToSample.get(c.sttsIndex, QTAtomstbl.TIMETOSAMPLE_COUNT) & 0xFFFFFFFFL;
			long duration = timeToSample.get(c.sttsIndex, QTAtomstbl.TIMETOSAMPLE_DURATION) & 0xFFFFFFFFL;
			if (sample < c.sttsFirstSample + count)
				break;
			c.sttsFirstSample += count;
			c.sttsFirstTimecode += count * duration;
			c.sttsIndex++;
		}

		// composition offsets
		c.cttsIndex = 0;
		c.cttsFirstSample = 0;
		if (cttsValues != null)
		{
			rows = cttsValues.getLength();
			while (c.cttsIndex < rows)
			{
				long count = cttsValues.get(c.cttsIndex, QTAtomstbl.CTTS_COUNT) & 0xFFFFFFFFL;
				if (sample < c.cttsFirstSample + count)
					break;
				c.cttsFirstSample += count;
				c.cttsIndex++;
			}
		}

		// sample to chunk
		c.stscIndex = 0;
		c.chunk = 0;
		c.chunkFirstSample = 0;
		rows = sampleToChunk.getLength();
		while (true)
		{
			long firstChunk = sampleToChunk.get(c.stscIndex, QTAtomstbl.SAMPLETOCHUNK_FIRSTCHUNK) - 1L;
			long samplesPerChunk = sampleToChunk.get(c.stscIndex, QTAtomstbl.SAMPLETOCHUNK_SAMPLESPERCHUNK) & 0xFFFFFFFFL;
			long nextFirstChunk = (c.stscIndex + 1 < rows) ? sampleToChunk.get(c.stscIndex + 1, QTAtomstbl.SAMPLETOCHUNK_FIRSTCHUNK) - 1L : Long.MAX_VALUE;
			c.samplesPerChunk = samplesPerChunk;
			c.chunk = firstChunk;
			if (samplesPerChunk <= 0)
				return false;
			long runSamples = (nextFirstChunk == Long.MAX_VALUE) ? Long.MAX_VALUE : (nextFirstChunk - firstChunk) * samplesPerChunk;
			if (sample - c.chunkFirstSample < runSamples)
			{
				long chunksIn = (sample - c.chunkFirstSample) / samplesPerChunk;
				c.chunk = firstChunk + chunksIn;
				c.chunkFirstSample += chunksIn * samplesPerChunk;
				break;
			}
			c.chunkFirstSample += runSamples;
			c.stscIndex++;
		}

		c.sample = sample;
		c.fileLoc = chunkOffset(c.chunk);
		if (c.fileLoc >= 0)
		{
			for (long s = c.chunkFirstSample; s < sample; s++)
				c.fileLoc += sampleToSize((int) s);
		}
		updateSampleValues(c);
		return true;
	}

	private final long chunkOffset(long chunk)
	{
		if (chunk < 0 || chunk >= chunkOffsets.getLength())
			return -1L;
		return chunkOffsets.get((int) chunk);
	}

	private final void updateSampleValues(Cursor c)
	{
		long duration = timeToSample.get(c.sttsIndex, QTAtomstbl.TIMETOSAMPLE_DURATION) & 0xFFFFFFFFL;
		c.timecode = c.sttsFirstTimecode + (c.sample - c.sttsFirstSample) * duration;
		c.ctts = (cttsValues != null && c.cttsIndex < cttsValues.getLength()) ? cttsValues.get(c.cttsIndex, QTAtomstbl.CTTS_DURATION) : 0;
		c.sampleSize = sampleToSize((int) c.sample);
		c.sampleDesc = sampleToChunk.get(c.stscIndex, QTAtomstbl.SAMPLETOCHUNK_SAMPLEDESCRIPTION);
		c.isKeyFrame = isKeySample(c.sample);
	}

	private final boolean isKeySample(long sample)
	{
		if (syncSamples == null)
			return true;
		long key = sample + 1;
		int low = 0;
		int high = syncSamples.getLength() - 1;
		while (low <= high)
		{
			int mid = (low + high) >>> 1;
			long value = syncSamples.get(mid);
			if (value < key)
				low = mid + 1;
			else if (value > key)
				high = mid - 1;
			else
				return true;
		}
		return false;
	}

	public long getTotalTrackSize()
	{
		if (totalTrackSize < 0)
		{
			long size = 0;
			if (sampleSizes == null)
				size = fixedSampleSize * sampleCount;
			else
			{
				for (int i = 0; i < sampleCount; i++)
					size += sampleSizes.get(i, 0) & 0xFFFFFFFFL;
			}
			totalTrackSize = size;
		}
		return totalTrackSize;
	}

	public int getKeyFrameCount()
	{
		if (syncSamples == null)
			return (int) sampleCount;
		return syncSamples.getLength();
	}

	/**
	 * @return the sample index (0 based) of the key frame at the index or -1
	 */
	public long getKeyFrameSample(int index)
	{
		if (index < 0 || index >= getKeyFrameCount())
			return -1L;
		if (syncSamples == null)
			return index;
		return syncSamples.get(index) - 1;
	}

	/**
	 * Finds the nearest key frame at or before the sample (direction < 0) or at or after it.
	 * @return the key frame sample or -1
	 */
	public long findKeySample(long sampleIndex, int direction)
	{
		if (sampleCount <= 0)
			return -1L;
		if (sampleIndex < 0)
			sampleIndex = 0;
		if (sampleIndex >= sampleCount)
			sampleIndex = sampleCount - 1;
		if (syncSamples == null)
			return sampleIndex;

		int count = syncSamples.getLength();
		int low = 0;
		int high = count - 1;
		int found = -1; // last entry <= key
		long key = sampleIndex + 1;
		while (low <= high)
		{
			int mid = (low + high) >>> 1;
			if (syncSamples.get(mid) <= key)
			{
				found = mid;
				low = mid + 1;
			}
			else
				high = mid - 1;
		}
		if (direction < 0)
			return found >= 0 ? syncSamples.get(found) - 1 : -1L;
		if (found >= 0 && syncSamples.get(found) == key)
			return sampleIndex;
		return found + 1 < count ? syncSamples.get(found + 1) - 1 : -1L;
	}

	public int sampleToCTTS(long sampleIndex)
	{
		if (cttsValues == null || sampleIndex < 0)
			return 0;
		long first = 0;
		int rows = cttsValues.getLength();
		for (int i = 0; i < rows; i++)
		{
			long count = cttsValues.get(i, QTAtomstbl.CTTS_COUNT) & 0xFFFFFFFFL;
			if (sampleIndex < first + count)
				return cttsValues.get(i, QTAtomstbl.CTTS_DURATION);
			first += count;
		}
		return 0;
	}

	public long sampleToTimecode(long sampleIndex)
	{
		if (timeToSample == null || sampleIndex < 0)
			return 0;
		long first = 0;
		long timecode = 0;
		int rows = timeToSample.getLength();
		for (int i = 0; i < rows; i++)
		{
			long count = timeToSample.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT) & 0xFFFFFFFFL;
			long duration = timeToSample.get(i, QTAtomstbl.TIMETOSAMPLE_DURATION) & 0xFFFFFFFFL;
			if (sampleIndex < first + count)
				return timecode + (sampleIndex - first) * duration;
			first += count;
			timecode += count * duration;
		}
		return timecode;
	}

	public long sampleToSize(int sampleIndex)
	{
		if (sampleSizes == null)
			return fixedSampleSize;
		if (sampleIndex < 0 || sampleIndex >= sampleSizes.getLength())
			return 0;
		return sampleSizes.get(sampleIndex, 0) & 0xFFFFFFFFL;
	}

	/**
	 * @return the sample that plays at the timecode (the last sample for a later timecode)
	 */
	public long timecodeToSample(long timecode)
	{
		if (timeToSample == null || sampleCount <= 0)
			return 0;
		long first = 0;
		long start = 0;
		int rows = timeToSample.getLength();
		for (int i = 0; i < rows; i++)
		{
			long count = timeToSample.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT) & 0xFFFFFFFFL;
			long duration = timeToSample.get(i, QTAtomstbl.TIMETOSAMPLE_DURATION) & 0xFFFFFFFFL;
			if (timecode < start + count * duration)
			{
				long sample = first + (duration > 0 ? (timecode - start) / duration : 0);
				return Math.max(0, Math.min(sample, sampleCount - 1));
			}
			first += count;
			start += count * duration;
		}
		return sampleCount - 1;
	}

	public long timeMillisToTimecode(long timeInMillis)
	{
		return Math.round((double) timeInMillis * timescale / 1000.0);
	}

	public long timecodeToTimeMillis(long timecode)
	{
		return Math.round(1000.0 * timecode / (double) timescale);
	}

	public long timecodeToTimeSL(long timecode)
	{
		return (timecode * 10000000L) / timescale;
	}

	public long getTimeMillis()
	{
		return Math.round(1000.0 * cursor.timecode / (double) timescale);
	}

	public long getTimeScaled(int scale)
	{
		return Math.round((double) cursor.timecode * scale / (double) timescale);
	}

	public int getCTTS()
	{
		return cursor.ctts;
	}

	public int getCTTSMillis()
	{
		long cttsStart = Math.round(1000.0 * cursor.timecode / (double) timescale);
		long cttsEnd = Math.round(1000.0 * (cursor.timecode + cursor.ctts) / (double) timescale);
		return (int) (cttsEnd - cttsStart);
	}

	public long getFileLoc()
	{
		return cursor.fileLoc;
	}

	public long getSample()
	{
		return cursor.sample;
	}

	/**
	 * The average bit rate of the track in bits per second.
	 */
	public int getTrackBiterate(long timescale)
	{
		long duration = sampleToTimecode(sampleCount);
		if (duration <= 0)
			return 0;
		return (int) (getTotalTrackSize() * 8L * this.timescale / duration);
	}

	/**
	 * @return the sample description index (0 based) of the current sample
	 */
	public long getSampleDesc()
	{
		if (cursor.sampleDesc >= 1)
			return cursor.sampleDesc - 1;
		return 0;
	}

	public boolean isKeyFrame()
	{
		return cursor.isKeyFrame;
	}

	public long getSize()
	{
		return cursor.sampleSize;
	}

	public void setCursorType(int cursorType)
	{
		this.cursorType = cursorType;
	}

	public int getCursorType()
	{
		return cursorType;
	}

	public boolean isSampleValid(long sample)
	{
		return sample >= 0 && sample < sampleCount;
	}

	public boolean moveToSample(long sample)
	{
		if (!isSampleValid(sample))
			return false;
		if (sample == cursor.sample + 1 && cursor.fileLoc >= 0)
			return moveNextSample();
		return locate(cursor, sample);
	}

	public boolean movePrevSample()
	{
		if (cursor.sample <= 0)
			return false;
		return locate(cursor, cursor.sample - 1);
	}

	public boolean moveNextSample()
	{
		long next = cursor.sample + 1;
		if (!isSampleValid(next))
			return false;

		Cursor c = cursor;

		// time to sample
		long duration = timeToSample.get(c.sttsIndex, QTAtomstbl.TIMETOSAMPLE_DURATION) & 0xFFFFFFFFL;
		long count = timeToSample.get(c.sttsIndex, QTAtomstbl.TIMETOSAMPLE_COUNT) & 0xFFFFFFFFL;
		while (next >= c.sttsFirstSample + count && c.sttsIndex + 1 < timeToSample.getLength())
		{
			c.sttsFirstSample += count;
			c.sttsFirstTimecode += count * duration;
			c.sttsIndex++;
			duration = timeToSample.get(c.sttsIndex, QTAtomstbl.TIMETOSAMPLE_DURATION) & 0xFFFFFFFFL;
			count = timeToSample.get(c.sttsIndex, QTAtomstbl.TIMETOSAMPLE_COUNT) & 0xFFFFFFFFL;
		}

		// composition offsets
		if (cttsValues != null)
		{
			int rows = cttsValues.getLength();
			while (c.cttsIndex < rows)
			{
				long cttsCount = cttsValues.get(c.cttsIndex, QTAtomstbl.CTTS_COUNT) & 0xFFFFFFFFL;
				if (next < c.cttsFirstSample + cttsCount)
					break;
				c.cttsFirstSample += cttsCount;
				c.cttsIndex++;
			}
		}

		// chunk
		if (next >= c.chunkFirstSample + c.samplesPerChunk)
		{
			c.chunkFirstSample += c.samplesPerChunk;
			c.chunk++;
			if (c.stscIndex + 1 < sampleToChunk.getLength() && c.chunk >= sampleToChunk.get(c.stscIndex + 1, QTAtomstbl.SAMPLETOCHUNK_FIRSTCHUNK) - 1L)
			{
				c.stscIndex++;
				c.samplesPerChunk = sampleToChunk.get(c.stscIndex, QTAtomstbl.SAMPLETOCHUNK_SAMPLESPERCHUNK) & 0xFFFFFFFFL;
			}
			c.fileLoc = chunkOffset(c.chunk);
		}
		else if (c.fileLoc >= 0)
			c.fileLoc += c.sampleSize;

		c.sample = next;
		updateSampleValues(c);
		return true;
	}

	public long getSampleCount()
	{
		return sampleCount;
	}

	public long[] getKeyFrameTimecodes()
	{
		int count = getKeyFrameCount();
		long[] ret = new long[count];
		for (int i = 0; i < count; i++)
			ret[i] = sampleToTimecode(getKeyFrameSample(i));
		return ret;
	}

	public long[] getKeyFrameTimesMillis()
	{
		long[] ret = getKeyFrameTimecodes();
		for (int i = 0; i < ret.length; i++)
			ret[i] = timecodeToTimeMillis(ret[i]);
		return ret;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void close()
	{
		timescale = 1000L;
		sampleCount = 0;
		trak = null;
	}
}
