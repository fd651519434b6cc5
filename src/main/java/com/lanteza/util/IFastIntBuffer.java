package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * Table of fixed size entries (rows) of one or more big-endian integer columns, such as the
 * sample tables of an MP4 file.
 */
public interface IFastIntBuffer
{
	// name of the table (used in log messages)
	public void setName(String name);

	// size of an entry in bytes
	public void setEntrySize(int entrySize);

	// size of a column value in bytes
	public void setDataSize(int dataSize);

	// the whole table as raw bytes
	public void setData(byte[] data);

	// size in bytes of the window of entries held in memory
	public void setBufferSize(int bufferSize);

	// reader the table is read from
	public void setRandomAccessReader(IRandomAccessReader reader);

	// position of the first entry in the reader
	public void setRandomAccessReaderStartPos(long startPos);

	// size of the whole table in bytes
	public void setTotalSize(int totalSize);

	// allocates the window of entries
	public void allocateBuffer();

	// number of entries
	public int getLength();

	// value of a column (0 based) of an entry
	public int get(int index, int column);
}
