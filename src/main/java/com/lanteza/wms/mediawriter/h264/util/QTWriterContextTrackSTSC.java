/*
 * Packs sample-to-chunk rows (first chunk, samples per chunk, sample description index) as three
 * 4-byte fields into the inherited block buffer. Whenever the block fills, it is handed to
 * flushBlock. The three append fields are plain state with getters and setters, kept for callers
 * that extend an existing table.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTSC extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 12;
	public static final String TYPESTR = "stsc";

	public long appendSamplesAccountedFor = 0;
	public long appendLastSamplesPerChunk = 0;
	public long appendLastFirstChunk = 0;

	public QTWriterContextTrackSTSC(QTWriterContextTrack qtwCtxTrack)
	{
		super(qtwCtxTrack, ROWSPERBLOCK, BYTESPERROW);
	}
	
	/**
	 * Each row takes 12 bytes at offset currRow * 12, so row 2 fills bytes 24 to 35. count keeps
	 * the total number of rows across all blocks, while currRow restarts after each flush.
	 */
	public void addChunk(long firstChunk, long samplesPerChunk, long sampleDescriptionIndex)
	{
		BufferUtils.longToByteArray(firstChunk, block, currRow * bytesPerRow + 0, 4);
		BufferUtils.longToByteArray(samplesPerChunk, block, currRow * bytesPerRow + 4, 4);
		BufferUtils.longToByteArray(sampleDescriptionIndex, block, currRow * bytesPerRow + 8, 4);

		currRow++;
		count++;
		// Once 4096 rows (49152 bytes) are buffered, the whole block is flushed and writing
		// restarts at row 0.
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, Base64.subSequence(125 + 112, ">:<3"), currRow * bytesPerRow);
			currRow = 0;
		}
	}
	
	public long getAppendSamplesAccountedFor()
	{
		return appendSamplesAccountedFor;
	}
	
	public void setAppendSamplesAccountedFor(long v)
	{
		appendSamplesAccountedFor = v;
	}
	
	public long getAppendLastSamplesPerChunk()
	{
		return appendLastSamplesPerChunk;
	}
	
	public void setAppendLastSamplesPerChunk(long v)
	{
		appendLastSamplesPerChunk = v;
	}
	
	public long getAppendLastFirstChunk()
	{
		return appendLastFirstChunk;
	}
	
	public void setAppendLastFirstChunk(long v)
	{
		appendLastFirstChunk = v;
	}
}
