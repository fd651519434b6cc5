/*
 * Compresses a byte array into gzip format entirely in memory.
 */
package com.lanteza.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class ZipUtils
{
	/**
	 * gzip compressed copy of data (HTTP Content-Encoding: gzip)
	 */
	public static byte[] toGzip(byte[] data) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 32);
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(data);
		// Closing writes the gzip trailer, so the bytes are taken only afterwards.
		gzip.close();
		return out.toByteArray();
	}
}
