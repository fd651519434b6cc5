package com.lanteza.util;

/**
 * Bit reader that takes whole bytes at a time: fields are cut from a 64-bit cache that is refilled
 * byte by byte. Bits past the end of the data read as 0.
 */
public class BitReaderFast implements IBitReader
{
	private byte[] buffer = null;
	private int bytePos = 0;
	private int byteEnd = 0;
	private long cache = 0;
	private int cacheBits = 0;
	private int remainingBits = 0;

	public BitReaderFast(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.bytePos = offset;
		this.byteEnd = offset + len;
		this.remainingBits = len << 3;
	}

	private final void fill(int bits)
	{
		while (cacheBits < bits)
		{
			int b = 0;
			if (bytePos < byteEnd)
				b = buffer[bytePos] & 0xff;
			bytePos++;
			// Bytes past byteEnd enter as 0, but bytePos still advances. For a 32-bit field the
			// cache holds at most 39 bits.
			cache = (cache << 8) | b;
			cacheBits += 8;
		}
	}

	public int peekInt(int bits)
	{
		if (bits <= 0)
			return 0;
		fill(bits);
		// Returns the top bits of the cache without consuming them. Example: cache 0xAB with 8
		// bits gives 0xA for peekInt(4).
		return (int)((cache >>> (cacheBits - bits)) & ((1L << bits) - 1));
	}

	public int getInt(int bits)
	{
		int value = peekInt(bits);
		if (bits > 0)
		{
			cacheBits -= bits;
			// Clears the consumed bits so the cache holds only cacheBits bits; with 0 bits left it
			// becomes 0.
			cache &= (1L << cacheBits) - 1;
			remainingBits -= bits;
		}
		return value;
	}

	public void skip(int bits)
	{
		if (bits <= 0)
			return;
		// Can go negative past the end; remaining clamps it to 0.
		remainingBits -= bits;
		if (bits <= cacheBits)
		{
			cacheBits -= bits;
			cache &= (1L << cacheBits) - 1;
			return;
		}
		// Skipping past the cache drops it, jumps whole bytes, then loads the byte holding the
		// leftover bits. Example: with 3 cached bits, skip(20) drops the 3 bits, jumps 2 bytes and
		// takes 1 bit of the next byte.
		bits -= cacheBits;
		cache = 0;
		cacheBits = 0;
		bytePos += bits >> 3;
		skipBitsNoCount(bits & 7);
	}

	private final void skipBitsNoCount(int bits)
	{
		if (bits <= 0)
			return;
		fill(bits);
		cacheBits -= bits;
		cache &= (1L << cacheBits) - 1;
	}

	public int remaining()
	{
		return Math.max(0, remainingBits);
	}
}
