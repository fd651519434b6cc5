package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * Table of fixed size big-endian unsigned entries (values up to 64 bits), such as the sync
 * sample or chunk offset tables of an MP4 file.
 */
public interface IFastLongBuffer
{
	// name of the table (used in log messages)
	public void setName(String name);

	// size of an entry in bytes
	public void setEntrySize(int entrySize);

	// size of the value of an entry in bytes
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

	// builds the in-memory index of the windows of a table read on demand
	public void generateIndex();

	// number of entries
	public int getLength();

	// value of an entry
	public long get(int index);
}
