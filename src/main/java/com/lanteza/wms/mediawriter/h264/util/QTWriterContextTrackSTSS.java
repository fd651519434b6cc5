/*
 * Buffers sync-sample numbers as 4-byte rows in the inherited block and flushes each full block of
 * 4096 rows through flushBlock.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTSS extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 4;
	public static final String TYPESTR = "stss";

	public QTWriterContextTrackSTSS(QTWriterContextTrack qtwCtxTrack)
	{
		super(qtwCtxTrack, ROWSPERBLOCK, BYTESPERROW);
	}

	/**
	 * The sample number goes at offset currRow * 4. count keeps growing across flushes, while
	 * currRow wraps back to 0.
	 */
	public void addSyncSample(long sampleNumber)
	{
		BufferUtils.longToByteArray(sampleNumber, block, currRow * bytesPerRow, bytesPerRow);

		currRow++;
		count++;
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, Base64.subSequence(37 - -64, "624;"), currRow * bytesPerRow);
			currRow = 0;
		}
	}
}
