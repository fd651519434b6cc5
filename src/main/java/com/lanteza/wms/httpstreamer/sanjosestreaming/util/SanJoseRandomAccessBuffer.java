package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.BufferUtils;

/**
 * Growable in-memory buffer used to build boxes (atoms): bytes are appended at the
 * file pointer and a box size can be filled in later at the position the box started.
 */
public class SanJoseRandomAccessBuffer
{
	private byte[] buffer = null;
	private int filePointer = 0;
	private int length = 0;

	public SanJoseRandomAccessBuffer(int size)
	{
		// A size of zero or less falls back to 1024 bytes, so the doubling in ensureCapacity never
		// starts from an empty array.
		buffer = new byte[size > 0 ? size : 1024];
	}

	private void ensureCapacity(int needed)
	{
		if (needed > buffer.length)
		{
			// Grows to at least double the current size, e.g. 1024 bytes with 1500 needed gives
			// 2048, and 1024 with 3000 needed gives 3000.
			int newSize = Math.max(needed, buffer.length * 2);
			byte[] newBuffer = new byte[newSize];
			// Only the first length bytes are copied. Bytes past the end of the written data are
			// never carried over.
			System.arraycopy(buffer, 0, newBuffer, 0, length);
			buffer = newBuffer;
		}
	}

	public long getFilePointer()
	{
		return filePointer;
	}

	public void write(int value)
	{
		ensureCapacity(filePointer + 1);
		buffer[filePointer++] = (byte)value;
		if (filePointer > length)
			length = filePointer;
	}

	public void write(byte[] data)
	{
		write(data, 0, data.length);
	}

	public void write(byte[] data, int offset, int len)
	{
		ensureCapacity(filePointer + len);
		System.arraycopy(data, offset, buffer, filePointer, len);
		filePointer += len;
		if (filePointer > length)
			length = filePointer;
	}

	/**
	 * Writes the size of the box that starts at atomStart (from there to the file pointer)
	 * as a 4 byte big-endian value at atomStart.
	 */
	public void writeAtomSize(long atomStart)
	{
		// Call this only after the box body is written, because the size runs from atomStart to
		// the current file pointer. The file pointer itself does not move.
		int pos = (int)atomStart;
		BufferUtils.intToByteArray(filePointer - pos, buffer, pos, 4);
	}

	public void close()
	{
	}

	public byte[] toArray()
	{
		// Returns only the written bytes, not the spare capacity left by growing.
		byte[] ret = new byte[length];
		System.arraycopy(buffer, 0, ret, 0, length);
		return ret;
	}
}
