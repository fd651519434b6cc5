package com.lanteza.util;

import java.util.Arrays;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Table of unsigned entries (up to 64 bits) read on demand: the big-endian entries start at a
 * position of a (shared) random access reader and only a window of bufferSize bytes of whole
 * entries is held in memory. The window is aligned on its size and reloaded when an entry outside
 * of it is asked for. For sorted tables (sync samples) generateIndex keeps the first value of
 * every window.
 */
public class FastLongBuffer implements IFastLongBuffer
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

	protected long[] windowIndex = null; // first value of every window

	public FastLongBuffer()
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
		// An index of an earlier table no longer matches the new data.
		this.windowIndex = null;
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
		int entries = Math.max(1, bufferSize / entrySize);
		buffer = new byte[Math.min(entries * entrySize, Math.max(totalSize, entrySize))];
		bufferStart = -1;
		bufferLen = 0;
		// The window size may have changed, so an old index would point at the wrong entries.
		windowIndex = null;
	}

	/**
	 * Reads the first value of every window (one entry per window) into the index.
	 */
	public synchronized void generateIndex()
	{
		if (buffer == null)
			allocateBuffer();

		int length = getLength();
		// Must match the window size used by loadEntry, so index[i] is the value of entry i *
		// entries.
		int entries = Math.max(1, buffer.length / entrySize);
		// Rounds up so a partial last window gets a slot: 10 entries at 4 per window give 3.
		int windows = (length + entries - 1) / entries;
		long[] index = new long[windows];
		byte[] value = new byte[entrySize];
		for (int i = 0; i < windows; i++)
		{
			int entry = i * entries;
			// The value is taken from the loaded window when that entry is in it, saving a read.
			if (bufferStart >= 0 && entry >= bufferStart && (entry - bufferStart) * entrySize + entrySize <= bufferLen)
				index[i] = BufferUtils.byteArrayToLong(buffer, (entry - bufferStart) * entrySize, dataSize);
			else
			{
				// Read into a separate array so the loaded window stays intact.
				int read = read(value, entry, entrySize);
				if (read < entrySize)
				{
					WMSLoggerFactory.getLogger(FastLongBuffer.class).error("FastLongBuffer.generateIndex[" + name + "]: read " + read + " of " + entrySize + " bytes at entry " + entry);
					// On a short read the new index is dropped and windowIndex keeps its earlier
					// value.
					return;
				}
				index[i] = BufferUtils.byteArrayToLong(value, 0, dataSize);
			}
		}
		windowIndex = index;
	}

	public int getLength()
	{
		if (entrySize <= 0)
			return 0;
		return totalSize / entrySize;
	}

	public synchronized long get(int index)
	{
		int offset = loadEntry(index);
		// One value per entry, taken from the entry's first dataSize bytes.
		return BufferUtils.byteArrayToLong(buffer, offset, dataSize);
	}

	/**
	 * Makes sure entry index is in the window and returns its offset in it.
	 */
	protected int loadEntry(int index)
	{
		if (buffer == null)
			allocateBuffer();

		if (bufferStart >= 0 && index >= bufferStart)
		{
			int offset = (index - bufferStart) * entrySize;
			if (offset + entrySize <= bufferLen)
				return offset;
		}

		if (index < 0 || index >= getLength())
			throw new ArrayIndexOutOfBoundsException("FastLongBuffer[" + name + "]: index " + index + " of " + getLength());

		int entries = Math.max(1, buffer.length / entrySize);
		// Window start aligned down to a multiple of the entry count, as in generateIndex.
		int start = (index / entries) * entries;
		int len = Math.min(entries * entrySize, totalSize - start * entrySize);
		int read = read(buffer, start, len);
		if (read < len)
		{
			WMSLoggerFactory.getLogger(FastLongBuffer.class).error("FastLongBuffer.loadEntry[" + name + "]: read " + read + " of " + len + " bytes at entry " + start);
			// Unread bytes are zeroed instead of keeping values of the previous window.
			Arrays.fill(buffer, Math.max(read, 0), len, (byte)0);
		}
		bufferStart = start;
		bufferLen = len;
		return (index - start) * entrySize;
	}

	/**
	 * Reads len bytes of the entries from entry start on into buf, returns the bytes read.
	 */
	protected int read(byte[] buf, int start, int len)
	{
		if (reader == null)
			return 0;

		int total = 0;
		// Seek and reads on a shared reader must not interleave with another table's.
		synchronized (reader)
		{
			// long arithmetic keeps positions right past 2 GB.
			reader.seek(startPos + (long)start * entrySize);
			while (total < len)
			{
				int read = reader.read(buf, total, len - total);
				if (read <= 0)
					break;
				total += read;
			}
		}
		return total;
	}
}
