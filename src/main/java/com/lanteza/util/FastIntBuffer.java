package com.lanteza.util;

import java.util.Arrays;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Table of integer entries read on demand: the big-endian entries start at a position of a
 * (shared) random access reader and only a window of bufferSize bytes of whole entries is held in
 * memory. The window is aligned on its size and reloaded when an entry outside of it is asked
 * for.
 */
public class FastIntBuffer implements IFastIntBuffer
{
	protected String name = null;
	protected int entrySize = 4;
	protected int dataSize = 4;
	protected int bufferSize = 0;
	protected IRandomAccessReader reader = null;
	protected long startPos = 0;
	protected int totalSize = 0;

	protected byte[] buffer = null;
	protected int bufferStart = -1; // index of the first entry in the window, -1 if none loaded
	protected int bufferLen = 0; // valid bytes in the window

	public FastIntBuffer()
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

	/**
	 * The whole table given in memory: it becomes the window and the reader is not used.
	 */
	public synchronized void setData(byte[] data)
	{
		this.buffer = data;
		this.totalSize = data == null ? 0 : data.length;
		this.bufferStart = data == null ? -1 : 0;
		this.bufferLen = this.totalSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setRandomAccessReader(IRandomAccessReader reader)
	{
		this.reader = reader;
	}

	public void setRandomAccessReaderStartPos(long startPos)
	{
		this.startPos = startPos;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}

	public synchronized void allocateBuffer()
	{
		// The window holds whole entries, at least one, and never more bytes than the table:
		// bufferSize 1000 with entrySize 12 gives 83 entries (996 bytes); totalSize 240 caps it at
		// 240.
		int entries = Math.max(1, bufferSize / entrySize);
		buffer = new byte[Math.min(entries * entrySize, Math.max(totalSize, entrySize))];
		bufferStart = -1;
		bufferLen = 0;
	}

	public int getLength()
	{
		if (entrySize <= 0)
			return 0;
		return totalSize / entrySize;
	}

	public synchronized int get(int index, int column)
	{
		int offset = loadEntry(index);
		// Columns sit dataSize bytes apart in an entry: entrySize 8, dataSize 4, column 1 reads
		// bytes 4 to 7.
		return BufferUtils.byteArrayToInt(buffer, offset + column * dataSize, dataSize);
	}

	/**
	 * Makes sure entry index is in the window and returns its offset in it.
	 */
	protected int loadEntry(int index)
	{
		if (buffer == null)
			allocateBuffer();

		// Fast path: the whole entry lies in the valid bytes of the current window, so nothing is
		// read.
		if (bufferStart >= 0 && index >= bufferStart)
		{
			int offset = (index - bufferStart) * entrySize;
			if (offset + entrySize <= bufferLen)
				return offset;
		}

		// Only reached on a miss; a bad index fails here and leaves the window as it was.
		if (index < 0 || index >= getLength())
			throw new ArrayIndexOutOfBoundsException("FastIntBuffer[" + name + "]: index " + index + " of " + getLength());

		int entries = Math.max(1, buffer.length / entrySize);
		// Windows start at multiples of their entry count: 83 per window and index 200 give start
		// 166.
		int start = (index / entries) * entries;
		int len = Math.min(entries * entrySize, totalSize - start * entrySize);
		int read = readWindow(start, len);
		if (read < len)
		{
			WMSLoggerFactory.getLogger(FastIntBuffer.class).error("FastIntBuffer.loadEntry[" + name + "]: read " + read + " of " + len + " bytes at entry " + start);
			// Unread bytes decode as 0, not as values left from the previous window; with no
			// reader the whole window is zero.
			Arrays.fill(buffer, Math.max(read, 0), len, (byte)0);
		}
		bufferStart = start;
		bufferLen = len;
		return (index - start) * entrySize;
	}

	/**
	 * Reads len bytes of the entries from entry start on into the window, returns the bytes read.
	 */
	protected int readWindow(int start, int len)
	{
		if (reader == null)
			return 0;

		int total = 0;
		// A shared reader must not have its seek and reads interleaved with another table's.
		synchronized (reader)
		{
			// long arithmetic keeps positions right past 2 GB.
			reader.seek(startPos + (long)start * entrySize);
			while (total < len)
			{
				int read = reader.read(buffer, total, len - total);
				if (read <= 0)
					break;
				total += read;
			}
		}
		return total;
	}
}
