/*
 * Points at a byte range of a buffer as a packet fragment. It keeps the array reference it is
 * given rather than a copy, and the buffer, offset and length can each be changed later, so a
 * block can be narrowed or repointed in place.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;

public class LiveStreamingSanJoseBlock implements IPacketFragment
{
	private byte[] buffer = null;
	private int offset = 0;
	private int len = 0;

	public LiveStreamingSanJoseBlock(byte[] buffer, int offset, int len)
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
