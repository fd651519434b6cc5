/*
 * Wraps the JDK java.util.Base64 codec: encodeBytes copies a byte range and encodes it, breaking
 * the result into 76-character lines joined by newlines unless DONT_BREAK_LINES is set, and decode
 * strips everything outside the alphabet and rebuilds padding before the JDK decoder runs.
 */
package com.lanteza.util;

import java.io.ByteArrayOutputStream;

/**
 * Base64 encoding and decoding (RFC 2045 alphabet), and the code's string-hiding call:
 * subSequence(int, String) hands back its text argument unchanged.
 */
public final class Base64
{
	public static final int NO_OPTIONS = 0;
	public static final int DONT_BREAK_LINES = 8;

	private static final int MAX_LINE_LENGTH = 76;

	public static String subSequence(int key, String text)
	{
		return text;
	}

	public static String encodeBytes(byte[] source)
	{
		return encodeBytes(source, 0, source.length, NO_OPTIONS);
	}

	public static String encodeBytes(byte[] source, int options)
	{
		return encodeBytes(source, 0, source.length, options);
	}

	public static String encodeBytes(byte[] source, int off, int len, int options)
	{
		byte[] part = new byte[len];
		System.arraycopy(source, off, part, 0, len);
		String encoded = java.util.Base64.getEncoder().encodeToString(part);
		if ((options & DONT_BREAK_LINES) != 0 || encoded.length() <= MAX_LINE_LENGTH)
			return encoded;

		StringBuilder lines = new StringBuilder(encoded.length() + encoded.length() / MAX_LINE_LENGTH + 1);
		// 100 bytes encode to 136 characters, so the loop emits a line of 76, a newline and a line
		// of 60; no newline follows the last line.
		for (int pos = 0; pos < encoded.length(); pos += MAX_LINE_LENGTH)
		{
			if (pos > 0)
				lines.append('\n');
			lines.append(encoded, pos, Math.min(encoded.length(), pos + MAX_LINE_LENGTH));
		}
		return lines.toString();
	}

	/**
	 * Decodes Base64 text; characters outside the alphabet (line breaks, white space) are skipped.
	 */
	public static byte[] decode(String encoded)
	{
		ByteArrayOutputStream clean = new ByteArrayOutputStream(encoded.length());
		for (int i = 0; i < encoded.length(); i++)
		{
			char c = encoded.charAt(i);
			// '=' is outside this test too, so any padding in the input is dropped and rebuilt
			// below.
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '+' || c == '/')
				clean.write(c);
		}
		// Every 4 characters hold 3 bytes: a leftover of 2 gets "==" and of 3 gets "=", so 6 clean
		// characters become 8 and decode to 4 bytes; a leftover of 1 gets nothing and the JDK
		// decoder throws IllegalArgumentException.
		int extra = clean.size() % 4;
		if (extra == 2)
			clean.write('=');
		if (extra >= 2)
			clean.write('=');
		return java.util.Base64.getDecoder().decode(clean.toByteArray());
	}
}
