/*
 * Base for the per-track sample-table builders. Subclasses write fixed-size rows into an in-memory
 * block of rowsPerBlock times bytesPerRow bytes, and full blocks are spilled to the context's
 * temporary file. A spilled block is written as an 8-byte header of four type characters and the
 * length, followed by the data, and its data offset and length are kept in savedBlocks. getBlock
 * serves blocks by index: spilled ones are read back from the file and the index after them is the
 * partly filled in-memory block. Access to the temporary file is synchronized on the file object
 * because every track's tables write to it.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrackAtomBase
{
	protected List<QTWriterTmpItem> savedBlocks = new ArrayList<QTWriterTmpItem>();
	protected QTWriterContextTrack track = null;
	protected int rowsPerBlock = 0;
	protected int bytesPerRow = 0;
	protected byte[] block = null;
	protected int currRow = 0;
	protected int count = 0;
	protected int appendCount = 0;
	protected int appendBlockCount = 0;
	
	public QTWriterContextTrackAtomBase(QTWriterContextTrack track, int rowsPerBlock, int bytesPerRow)
	{
		this.track = track;
		this.rowsPerBlock = rowsPerBlock;
		this.bytesPerRow = bytesPerRow;
		this.block = new byte[rowsPerBlock*bytesPerRow];
	}
	
	/**
	 * Records an already-written region without writing anything; entries at idx and after move up
	 * by one.
	 */
	public void insertBlock(int idx,String typeStr, long offset, int length)
	{
		QTWriterTmpItem item = new QTWriterTmpItem(typeStr, offset, length);
		this.savedBlocks.add(idx, item);
	}
	
	protected void flushBlock(byte[] block, String typeStr, int length)
	{
		//save block to a file
		try
		{
			byte[] scratchBuf = new byte[8];
			// typeStr must give at least four bytes in the default charset, or the copy throws and
			// the block is only logged, not saved.
			System.arraycopy(typeStr.getBytes(), 0, scratchBuf, 0, 4);
			BufferUtils.intToByteArray(length, scratchBuf, 4, 4);
			
			long offset = 0;
			RandomAccessFile raf = this.track.getContext().getTmpOut();
			synchronized(raf)
			{
				// Always appends at the file end, so earlier blocks are never overwritten.
				raf.seek(raf.length());
				raf.write(scratchBuf);
				// Taken after the 8-byte header, so the saved offset points at the block data
				// itself.
				offset = raf.getFilePointer();
				raf.write(block, 0, length);
				raf.getFD().sync();
			}
			QTWriterTmpItem item = new QTWriterTmpItem(typeStr, offset, length);
			this.savedBlocks.add(item);
		}
		catch(Exception e) 
		{ 
			WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(JSON.lastIndexOf("", -13) + e.toString()); 
		}
	}
	
	protected byte[] getSavedBlock(int idx)
	{
		// Returns null when idx is past the saved blocks.
		byte[] res = null;
		//get block from file
		if (idx < this.savedBlocks.size())
		{
			QTWriterTmpItem item = this.savedBlocks.get(idx);
			try
			{
				res = new byte[item.getSize()];
				RandomAccessFile raf = this.track.getContext().getTmpOut();
				synchronized(raf)
				{
					raf.seek(item.getOffset());
					raf.readFully(res);	
				}
			}
			catch(Exception e) 
			{ 
				WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(JSON.lastIndexOf("", -45) + e.toString()); 
			}
		}

		return res;
	}
	
	/**
	 * Any index from savedBlocks.size() on returns a copy of the filled rows: with 2 saved blocks
	 * and 10 pending 8-byte rows, getBlock(2) returns 80 bytes; it returns null when no rows are
	 * pending.
	 */
	public byte[] getBlock(int idx)
	{
		byte[] res = null;
		if (idx < this.savedBlocks.size())
			return getSavedBlock(idx);
		else if (this.currRow > 0)
		{
			res = new byte[this.currRow * this.bytesPerRow];
			System.arraycopy(this.block, 0, res, 0, this.currRow * this.bytesPerRow);
		}
		
		return res;
	}
	
	public int getBlockCount()
	{
		int res = this.savedBlocks.size();
		if (this.currRow > 0)
			res++;
		return res;
	}
	
	/**
	 * Counts every row written, both spilled and still in memory.
	 */
	public int getItemCount()
	{
		return this.count;
	}
	
	/**
	 * Does nothing here; builders that keep an open row override it to write that row.
	 */
	public void flush()
	{
		
	}

	public int getAppendCount()
	{
		return appendCount;
	}

	public void setAppendCount(int appendCount)
	{
		this.appendCount = appendCount;
	}

	public int getAppendBlockCount()
	{
		return appendBlockCount;
	}

	public void setAppendBlockCount(int appendBlockCount)
	{
		this.appendBlockCount = appendBlockCount;
	}
	
}
