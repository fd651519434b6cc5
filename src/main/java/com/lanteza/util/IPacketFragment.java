package com.lanteza.util;

/**
 * A piece of a packet: len bytes of buffer starting at offset.
 */
public interface IPacketFragment
{
	/**
	 * The bytes run from buffer[offset] to buffer[offset + len - 1].
	 */
	public byte[] getBuffer();

	public int getOffset();

	public int getLen();

	public void setLen(int len);

	public void setOffset(int offset);

	public void setBuffer(byte[] buffer);
}
