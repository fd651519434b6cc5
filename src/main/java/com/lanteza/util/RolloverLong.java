package com.lanteza.util;

/**
 * Extends a counter of a fixed number of bits (RTP timestamps: 32, MPEG-TS timestamps: 33) that
 * wraps around to a continuous 64-bit value. Each new value is placed in the wrap period that puts
 * it closest to the previous value.
 */
public class RolloverLong
{
	private long mask = 0xffffffffL;
	private long range = 0x100000000L;
	private long value = 0;
	private boolean isSet = false;

	public RolloverLong(int bits)
	{
		// bits must be 1 to 63. A shift by 64 is a shift by 0, which gives range 1.
		this.range = 1L << bits;
		this.mask = range - 1;
	}

	/**
	 * Sets the next wrapping (bits wide) value.
	 */
	public void set(long newValue)
	{
		newValue &= mask;
		if (!isSet)
		{
			value = newValue;
			isSet = true;
			return;
		}

		// Example with 32 bits: value 0xFFFFFFF0 and new value 0x10 give candidate 0x10. That is
		// more than half a range below, so 0x100000010 is taken. A step back across zero gives a
		// negative value.
		long candidate = (value & ~mask) | newValue;
		long half = range >> 1;
		if (candidate - value > half)
			candidate -= range;
		else if (value - candidate > half)
			candidate += range;
		value = candidate;
	}

	/**
	 * Sets the continuous value directly.
	 */
	public void setAbs(long value)
	{
		this.value = value;
		this.isSet = true;
	}

	/**
	 * Replaces the bits above the wrapping width with the given ones (given in place, not shifted).
	 */
	public void setHighBits(long highBits)
	{
		this.value = (highBits & ~mask) | (value & mask);
	}

	public long get()
	{
		return value;
	}
}
