package com.lanteza.io;

/**
 * A block of a file: its position in the file, its buffer and the number of valid bytes in it.
 */
public class FileChunk
{
	private long pos = 0;
	private int size = 0;
	private int length = 0;
	private byte[] buffer = null;

	public FileChunk(long pos, int size)
	{
		this.pos = pos;
		this.size = size;
	}

	/**
	 * Replaces the buffer with a fresh one of size bytes and marks it empty; the previous array is
	 * dropped.
	 */
	public void allocate()
	{
		buffer = new byte[size];
		length = 0;
	}

	public long getPos()
	{
		return pos;
	}

	public void setPos(long pos)
	{
		this.pos = pos;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	/**
	 * Lets chunks swap arrays: size follows the new array so a later allocate matches it, while a
	 * null keeps the old size.
	 */
	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
		if (buffer != null)
			this.size = buffer.length;
	}
}
