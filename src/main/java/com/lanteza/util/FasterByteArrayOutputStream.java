package com.lanteza.util;

import java.util.Arrays;

import com.lanteza.wms.request.IRTMPEncrypt;

/**
 * The response output stream the server creates for each reply: the bytes are kept in a growing
 * array, read back with toByteArray().
 */
public class FasterByteArrayOutputStream extends IFasterByteArrayOutputStream
{
	private byte[] buf = new byte[1024];
	private int count = 0;

	private void ensureCapacity(int len)
	{
		if (count + len > buf.length)
			buf = Arrays.copyOf(buf, Math.max(buf.length * 2, count + len));
	}

	public void write(int b)
	{
		ensureCapacity(1);
		buf[count++] = (byte)b;
	}

	public void write(byte[] b, int off, int len)
	{
		ensureCapacity(len);
		System.arraycopy(b, off, buf, count, len);
		count += len;
	}

	/**
	 * Copies the bytes alone: no caller names the chunk stream that continuation headers would
	 * carry, so pos, chunkSize and timecode add nothing here.
	 */
	public int write(byte[] b, int offset, int length, int pos, int chunkSize, int timecode)
	{
		write(b, offset, length);
		return length;
	}

	public void encrypt(IRTMPEncrypt rtmpEncrypt, boolean skipHeader)
	{
		// With skipHeader the first byte stays as written and only the rest is encrypted.
		int start = skipHeader ? 1 : 0;
		if (count > start)
			rtmpEncrypt.encrypt(buf, start, count - start);
	}

	public byte[] toByteArray()
	{
		// A copy of the written bytes, so later writes do not change it.
		return Arrays.copyOf(buf, count);
	}
}
