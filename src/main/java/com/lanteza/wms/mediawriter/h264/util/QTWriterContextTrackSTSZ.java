/*
 * Buffers one 4-byte size per sample and flushes each full 4096-row block. It also tracks whether
 * every size seen so far is equal, so that a caller can use isAllSameSize and getFixedSize to
 * choose a single size instead. The append fields are plain state.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTSZ extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 4;
	public static final String TYPESTR = "stsz";

	/**
	 * fixedSize stays -1 until the first addSize, so isAllSameSize returns false for an empty
	 * table even though allSameSize starts true.
	 */
	private boolean allSameSize = true;
	private long fixedSize = -1;

	private long appendSampleSize = 0;
	private boolean appendNeedToExpand = false;

	public QTWriterContextTrackSTSZ(QTWriterContextTrack qtwCtxTrack)
	{
		super(qtwCtxTrack, ROWSPERBLOCK, BYTESPERROW);
	}

	public boolean isAllSameSize()
	{
		return this.allSameSize && this.fixedSize != -1;
	}

	public long getFixedSize()
	{
		return this.fixedSize;
	}

	public void addSize(long sampleSize)
	{
		// The first size becomes the reference. For sizes 500, 500, 620, fixedSize stays 500 and
		// allSameSize is cleared at the third sample. Every row is written either way.
		if (this.fixedSize == -1)
			this.fixedSize = sampleSize;
		else if (this.fixedSize != sampleSize)
			this.allSameSize = false;

		BufferUtils.longToByteArray(sampleSize, block, currRow * bytesPerRow, bytesPerRow);

		currRow++;
		count++;
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, Base64.subSequence(1136 / 207, "vrtr"), currRow * bytesPerRow);
			currRow = 0;
		}
	}

	public void setIsAllSameSize(boolean b)
	{
		this.allSameSize = b;
	}

	public long getAppendSampleSize()
	{
		return this.appendSampleSize;
	}

	public void setAppendSampleSize(long appendSampleSize)
	{
		this.appendSampleSize = appendSampleSize;
	}

	public boolean isAppendNeedToExpand()
	{
		return this.appendNeedToExpand;
	}

	public void setAppendNeedToExpand(boolean b)
	{
		this.appendNeedToExpand = b;
	}
}
