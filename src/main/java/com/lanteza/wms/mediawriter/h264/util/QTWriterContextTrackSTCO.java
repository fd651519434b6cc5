/*
 * Records each chunk's file offset as one 8-byte row, spilling every 4096 rows to the temporary
 * file.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTWriterContextTrackSTCO extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 8;
	public static final String TYPESTR = "stco";

	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private boolean append64Bit = true;
	
	public QTWriterContextTrackSTCO(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}
	
	public void addOffset(long offset)
	{
		// Uses all eight bytes per row, so offsets beyond 32 bits are kept whole.
		BufferUtils.longToByteArray(offset, this.block, this.currRow * this.bytesPerRow, this.bytesPerRow);
		this.currRow++;
		this.count++;
		
		if (this.currRow >= this.rowsPerBlock)
		{
			flushBlock(this.block, JSON.lastIndexOf("", 5), this.currRow * this.bytesPerRow);
			this.currRow = 0;
		}
	}

	public boolean isAppend64Bit()
	{
		return append64Bit;
	}

	public void setAppend64Bit(boolean append64Bit)
	{
		this.append64Bit = append64Bit;
	}
	
}
