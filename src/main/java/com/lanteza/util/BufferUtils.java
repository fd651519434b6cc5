package com.lanteza.util;

import java.nio.ByteBuffer;

/**
 * Reads and writes integers of 1 to 8 bytes in byte arrays (big-endian unless littleEndian is
 * set), converts bytes to and from hex strings and compares byte arrays.
 */
public class BufferUtils
{
	/**
	 * Letters and digits, for building random strings.
	 */
	public static final char[] alphas = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();

	private static final char[] HEXDIGITS = "0123456789abcdef".toCharArray();

	/**
	 * The first (up to) 4 bytes of buf as a big-endian integer.
	 */
	public static int byteArrayToInt(byte[] buf)
	{
		// Shorter arrays use the bytes they have; example: {1, 2} gives 258.
		return byteArrayToInt(buf, 0, Math.min(4, buf.length), false);
	}

	/**
	 * 4 bytes of buf at offset as a big-endian integer.
	 */
	public static int byteArrayToInt(byte[] buf, int offset)
	{
		return byteArrayToInt(buf, offset, 4, false);
	}

	/**
	 * len bytes of buf at offset as a big-endian integer.
	 */
	public static int byteArrayToInt(byte[] buf, int offset, int len)
	{
		return byteArrayToInt(buf, offset, len, false);
	}

	/**
	 * len bytes of buf at offset as an integer, little-endian if littleEndian is set.
	 */
	public static int byteArrayToInt(byte[] buf, int offset, int len, boolean littleEndian)
	{
		// Keeps the low 32 bits. Four bytes starting at 0x80 or above give a negative int, while
		// up to 3 bytes always give a non-negative one.
		return (int)byteArrayToLong(buf, offset, len, littleEndian);
	}

	/**
	 * The first (up to) 8 bytes of buf as a big-endian long.
	 */
	public static long byteArrayToLong(byte[] buf)
	{
		return byteArrayToLong(buf, 0, Math.min(8, buf.length), false);
	}

	/**
	 * len bytes of buf at offset as a big-endian long.
	 */
	public static long byteArrayToLong(byte[] buf, int offset, int len)
	{
		return byteArrayToLong(buf, offset, len, false);
	}

	/**
	 * len bytes of buf at offset as a long, little-endian if littleEndian is set.
	 */
	public static long byteArrayToLong(byte[] buf, int offset, int len, boolean littleEndian)
	{
		// Big-endian puts the first byte highest. Example: bytes 01 02 give 258, and little-endian
		// gives 513. With more than 8 bytes only the low 64 bits remain.
		long value = 0;
		if (littleEndian)
		{
			for (int i = len - 1; i >= 0; i--)
				value = (value << 8) | (buf[offset + i] & 0xffL);
		}
		else
		{
			for (int i = 0; i < len; i++)
				value = (value << 8) | (buf[offset + i] & 0xffL);
		}
		return value;
	}

	/**
	 * 2 bytes of buf at offset as an unsigned big-endian value.
	 */
	public static int byteArrayToShort(byte[] buf, int offset)
	{
		return byteArrayToShort(buf, offset, 2);
	}

	/**
	 * len (at most 2) bytes of buf at offset as an unsigned big-endian value.
	 */
	public static int byteArrayToShort(byte[] buf, int offset, int len)
	{
		// Reads at most 2 bytes; a single byte gives 0 to 255.
		return (int)byteArrayToLong(buf, offset, Math.min(len, 2), false) & 0xffff;
	}

	/**
	 * Reads an unsigned 16-bit value at the buffer's position (in the buffer's byte order).
	 */
	public static int getUnsignedShort(ByteBuffer buffer)
	{
		// Advances the buffer's position by 2 and throws BufferUnderflowException when fewer than
		// 2 bytes remain.
		return buffer.getShort() & 0xffff;
	}

	/**
	 * value as 4 big-endian bytes.
	 */
	public static byte[] intToByteArray(int value)
	{
		return intToByteArray(value, 4);
	}

	/**
	 * The low len bytes of value, big-endian.
	 */
	public static byte[] intToByteArray(int value, int len)
	{
		byte[] buf = new byte[len];
		intToByteArray(value, buf, 0, len, false);
		return buf;
	}

	/**
	 * Writes the low len bytes of value big-endian into buf at offset.
	 */
	public static void intToByteArray(int value, byte[] buf, int offset, int len)
	{
		intToByteArray(value, buf, offset, len, false);
	}

	/**
	 * Writes the low len bytes of value into buf at offset, little-endian if littleEndian is set.
	 */
	public static void intToByteArray(int value, byte[] buf, int offset, int len, boolean littleEndian)
	{
		// The int is sign-extended, so for a negative value a len above 4 fills the upper bytes
		// with 0xff. Example: -1 with len 6 gives six 0xff bytes.
		longToByteArray((long)value, buf, offset, len, littleEndian);
	}

	/**
	 * value as 8 big-endian bytes.
	 */
	public static byte[] longToByteArray(long value)
	{
		return longToByteArray(value, 8);
	}

	/**
	 * The low len bytes of value, big-endian.
	 */
	public static byte[] longToByteArray(long value, int len)
	{
		byte[] buf = new byte[len];
		longToByteArray(value, buf, 0, len, false);
		return buf;
	}

	/**
	 * Writes the low len bytes of value big-endian into buf at offset.
	 */
	public static void longToByteArray(long value, byte[] buf, int offset, int len)
	{
		longToByteArray(value, buf, offset, len, false);
	}

	private static void longToByteArray(long value, byte[] buf, int offset, int len, boolean littleEndian)
	{
		// i counts from the least significant byte, which little-endian stores first and
		// big-endian stores last. Example: 0x0102 with len 2 gives 01 02 big-endian.
		for (int i = 0; i < len; i++)
		{
			byte b = (byte)((value >>> (8 * i)) & 0xff);
			if (littleEndian)
				buf[offset + i] = b;
			else
				buf[offset + len - 1 - i] = b;
		}
	}

	/**
	 * The bytes of buf as characters (one per byte, ISO-8859-1).
	 */
	public static String byteArrayToString(byte[] buf)
	{
		return byteArrayToString(buf, 0, buf.length);
	}

	/**
	 * len bytes of buf at offset as characters (one per byte, ISO-8859-1).
	 */
	public static String byteArrayToString(byte[] buf, int offset, int len)
	{
		// No charset decoding is done; example: byte 0xE9 becomes U+00E9.
		char[] chars = new char[len];
		for (int i = 0; i < len; i++)
			chars[i] = (char)(buf[offset + i] & 0xff);
		return new String(chars);
	}

	/**
	 * The bytes of buf as lower case hex digits.
	 */
	public static String encodeHexString(byte[] buf)
	{
		return encodeHexString(buf, 0, buf.length);
	}

	/**
	 * len bytes of buf at offset as lower case hex digits.
	 */
	public static String encodeHexString(byte[] buf, int offset, int len)
	{
		// Two digits per byte, high nibble first; example: 0x0F gives "0f".
		char[] chars = new char[len * 2];
		for (int i = 0; i < len; i++)
		{
			int b = buf[offset + i] & 0xff;
			chars[i * 2] = HEXDIGITS[b >> 4];
			chars[i * 2 + 1] = HEXDIGITS[b & 0x0f];
		}
		return new String(chars);
	}

	/**
	 * The bytes written as hex digit pairs in str (upper or lower case); a last unpaired
	 * digit is ignored.
	 */
	public static byte[] decodeHexString(String str)
	{
		// Example: "0aFf" gives {0x0a, 0xff}. Any non-hex character in a pair throws
		// IllegalArgumentException.
		int len = str.length() / 2;
		byte[] buf = new byte[len];
		for (int i = 0; i < len; i++)
		{
			int hi = Character.digit(str.charAt(i * 2), 16);
			int lo = Character.digit(str.charAt(i * 2 + 1), 16);
			if (hi < 0 || lo < 0)
				throw new IllegalArgumentException("Not a hex string: " + str);
			buf[i] = (byte)((hi << 4) | lo);
		}
		return buf;
	}

	/**
	 * True if buf begins with the bytes of prefix.
	 */
	public static boolean startsWith(byte[] buf, byte[] prefix)
	{
		// A null on either side gives false. An empty prefix matches any non-null buf.
		if (buf == null || prefix == null || buf.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
		{
			if (buf[i] != prefix[i])
				return false;
		}
		return true;
	}
}
