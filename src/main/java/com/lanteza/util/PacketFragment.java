package com.lanteza.util;

/**
 * A piece of a packet held by reference: len bytes of buffer starting at offset.
 */
public class PacketFragment implements IPacketFragment
{
	protected byte[] buffer = null;
	protected int offset = 0;
	protected int len = 0;

	public PacketFragment(byte[] buffer)
	{
		// Covers the whole array. The array is referenced, not copied, so later changes to it show
		// through the fragment.
		this(buffer, 0, buffer.length);
	}

	public PacketFragment(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getLen()
	{
		return len;
	}

	public void setLen(int len)
	{
		this.len = len;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}
}
