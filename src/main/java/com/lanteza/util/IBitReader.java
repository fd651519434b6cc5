package com.lanteza.util;

/**
 * Reads bit fields, most significant bit first. Counts are in bits.
 */
public interface IBitReader
{
	public int getInt(int bits);

	/**
	 * Unlike getInt, this leaves the read position where it was.
	 */
	public int peekInt(int bits);

	public void skip(int bits);

	/**
	 * The number of bits, not bytes, still left to read.
	 */
	public int remaining();
}
