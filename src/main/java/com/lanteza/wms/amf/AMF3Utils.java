package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * AMF3 primitives: the variable length 29 bit integer (U29) and strings with references.
 */
public class AMF3Utils
{
	/**
	 * Reads a U29: up to three bytes carry 7 bits each (high bit set means more follow),
	 * a fourth byte carries 8 bits.
	 */
	public static int deserializeInt(ByteBuffer buffer)
	{
		// E.g. 0x81 0x00 gives 128, and 0xFF 0xFF 0xFF 0xFF gives 0x1FFFFFFF. Values come back
		// unsigned, with no sign extension.
		int value = 0;
		for (int i = 0; i < 3; i++)
		{
			int b = buffer.get() & 0xff;
			if ((b & 0x80) == 0)
				return (value << 7) | b;
			value = (value << 7) | (b & 0x7f);
		}
		return (value << 8) | (buffer.get() & 0xff);
	}

	public static void serializeInt(DataOutputStream stream, int value) throws IOException
	{
		// Only 29 bits fit: negative or larger values are written as their low 29 bits.
		value &= 0x1fffffff;
		if (value < 0x80)
		{
			stream.write(value);
		}
		else if (value < 0x4000)
		{
			stream.write(((value >> 7) & 0x7f) | 0x80);
			stream.write(value & 0x7f);
		}
		else if (value < 0x200000)
		{
			stream.write(((value >> 14) & 0x7f) | 0x80);
			stream.write(((value >> 7) & 0x7f) | 0x80);
			stream.write(value & 0x7f);
		}
		else
		{
			// In the 4 byte form the last byte carries a full 8 bits, so the higher groups shift
			// by 8, 15 and 22.
			stream.write(((value >> 22) & 0x7f) | 0x80);
			stream.write(((value >> 15) & 0x7f) | 0x80);
			stream.write(((value >> 8) & 0x7f) | 0x80);
			stream.write(value & 0xff);
		}
	}

	/**
	 * Reads a string: either a reference to a string read before or inline UTF-8 data
	 * (non-empty inline strings are remembered).
	 */
	public static String deserializeString(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		int header = deserializeInt(buffer);
		// A low bit of 0 marks a reference; the rest is the index into strings read so far.
		if ((header & 0x01) == 0)
			return context.getString(header >> 1);

		int len = header >> 1;
		// Empty strings are never added to the table and take no reference index.
		if (len == 0)
			return "";

		byte[] bytes = new byte[len];
		buffer.get(bytes);
		String value = new String(bytes, StandardCharsets.UTF_8);
		context.addString(value);
		return value;
	}

	/**
	 * Reads inline UTF-8 data of a value whose U29 header has been read (XML, XML document):
	 * these are kept in the object table.
	 */
	public static String deserializeObjectString(ByteBuffer buffer, int header)
	{
		int len = header >> 1;
		byte[] bytes = new byte[len];
		buffer.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public static void serializeZeroLengthString(DataOutputStream stream) throws IOException
	{
		stream.write(0x01);
	}

	public static void serializeInlineString(DataOutputStream stream, String value) throws IOException
	{
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		// The header holds the UTF-8 byte length, not the char count; e.g. "abc" is written as
		// 0x07 and then 3 bytes.
		serializeInt(stream, (bytes.length << 1) | 1);
		stream.write(bytes);
	}
}
