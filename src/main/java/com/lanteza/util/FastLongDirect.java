package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * Table of unsigned entries (up to 64 bits) held entirely in memory: the raw big-endian bytes are
 * kept and the values decoded when asked for.
 */
public class FastLongDirect implements IFastLongBuffer
{
	protected String name = null;
	protected int entrySize = 4;
	protected int dataSize = 4;
	protected byte[] data = null;

	public FastLongDirect()
	{
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setEntrySize(int entrySize)
	{
		this.entrySize = entrySize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	// all entries are in memory: no window, no reader and no index needed
	public void setBufferSize(int bufferSize)
	{
	}

	public void setRandomAccessReader(IRandomAccessReader reader)
	{
	}

	public void setRandomAccessReaderStartPos(long startPos)
	{
	}

	public void setTotalSize(int totalSize)
	{
	}

	public void allocateBuffer()
	{
	}

	public void generateIndex()
	{
	}

	public int getLength()
	{
		if (data == null || entrySize <= 0)
			return 0;
		// Trailing bytes short of a whole entry are not counted.
		return data.length / entrySize;
	}

	public long get(int index)
	{
		// Index is not checked against getLength() here.
		return BufferUtils.byteArrayToLong(data, index * entrySize, dataSize);
	}
}
