package com.lanteza.util;

/**
 * Writes bit fields (most significant bit first) into a byte array.
 */
public class BitWriter
{
	private byte[] buffer = null;
	private int pos = 0;

	public BitWriter(byte[] buffer)
	{
		this.buffer = buffer;
	}

	/**
	 * Writes the low bits bits of value.
	 */
	public void putInt(int bits, int value)
	{
		// Each bit is set or cleared, so existing data is overwritten rather than ORed. Nothing
		// checks the bounds, so writing past the end of the array throws
		// ArrayIndexOutOfBoundsException.
		for (int i = bits - 1; i >= 0; i--)
		{
			int index = pos >> 3;
			int shift = 7 - (pos & 7);
			if (((value >>> i) & 0x01) != 0)
				buffer[index] |= (byte)(1 << shift);
			else
				buffer[index] &= (byte)~(1 << shift);
			pos++;
		}
	}
}
