package com.lanteza.util;

/**
 * Reads bit fields (most significant bit first) from a byte array. Positions and counts are in
 * bits; bits past the end of the data read as 0.
 */
public class BitReader
{
	private byte[] buffer = null;
	private int offset = 0;
	private int totalBits = 0;
	private int pos = 0;

	public BitReader(byte[] buffer)
	{
		this(buffer, 0, buffer.length);
	}

	public BitReader(byte[] buffer, int len)
	{
		this(buffer, 0, len);
	}

	public BitReader(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		// len is in bytes; example: 3 bytes give 24 bits.
		this.totalBits = len << 3;
	}

	public int getBit()
	{
		int bit = 0;
		// Bits count from the top of each byte, so pos 0 is bit 7 of the first byte. pos advances
		// past the end too, so count keeps counting.
		if (pos < totalBits)
			bit = (buffer[offset + (pos >> 3)] >> (7 - (pos & 7))) & 0x01;
		pos++;
		return bit;
	}

	/**
	 * Reads an unsigned field of up to 32 bits.
	 */
	public int getInt(int bits)
	{
		int value = 0;
		// Example: on a first byte of 0xA0, getInt(3) gives 5, binary 101. Fields wider than 32
		// bits keep only the last 32 bits read.
		for (int i = 0; i < bits; i++)
			value = (value << 1) | getBit();
		return value;
	}

	/**
	 * Reads a two's complement field of the given width.
	 */
	public int getIntSigned(int bits)
	{
		int value = getInt(bits);
		// Sign extension; example: getIntSigned(4) on bits 1110 gives -2. A 32-bit value is
		// already signed.
		if (bits > 0 && bits < 32 && (value & (1 << (bits - 1))) != 0)
			value |= -1 << bits;
		return value;
	}

	public void skip(int bits)
	{
		// May move past the end of the data; remaining then reports 0.
		pos += bits;
	}

	public int remaining()
	{
		return Math.max(0, totalBits - pos);
	}

	public int count()
	{
		return pos;
	}
}
