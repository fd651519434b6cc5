/*
 * Reads one DVR chunk over HTTP as a file-like object. init joins the base URL and chunk name,
 * splits the URL into host, port and path with query, and sends a HEAD request whose status,
 * length and last-modified time back exists, length and lastModified. open then checks those
 * values and must succeed before read, which fetches the whole response with a GET and copies out
 * the body without its header.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.net.URL;

public class HTTPDvrRawChunkReader
{
	private static final Class<HTTPDvrRawChunkReader> loggerClass = HTTPDvrRawChunkReader.class;

	private String baseUrl = null;
	private String url = null;
	private HTTPDvrByteReader byteReader = null;
	/**
	 * Stays 80 unless the URL names an explicit port.
	 */
	private int port = 80;
	private String host = null;
	private String requestPath = null;

	private boolean opened = false;
	private long statusCode = 200;
	private long contentLength = -1;
	private long lastModifiedTime = -1;

	public HTTPDvrRawChunkReader()
	{
	}

	public void init(String baseUrl, String chunkFileName)
	{
		this.baseUrl = baseUrl;
		this.url = chunkFileName;
		if (this.baseUrl != null)
			this.url = baseUrl + "" + chunkFileName;

		try
		{
			URL url = new URL(this.url);
			host = url.getHost();
			if (url.getPort() != -1)
				port = url.getPort();
			requestPath = url.getPath();
			if (url.getQuery() != null)
				requestPath += "" + url.getQuery();

			byteReader = new HTTPDvrByteReader(host, port);
			if (byteReader != null)
			{
				long[] headResponse = byteReader.head(requestPath);
				if (headResponse != null)
				{
					statusCode = headResponse[0];
					contentLength = headResponse[1];
					lastModifiedTime = headResponse[2];
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.lastIndexOf("",13-45) + e.toString());
		}
	}

	/**
	 * Throws, in this order, for a missing byte reader, a 404, any other non-2xx status, and a
	 * zero or negative length, so a chunk whose HEAD request gave no usable length never opens.
	 */
	public void open() throws IOException
	{
		if (byteReader == null)
			throw new IOException(Base64.subSequence(181/55, "") + url);

		if (statusCode == 404)
			throw new IOException(Base64.subSequence(19- -11, "") + url);

		if (statusCode < 200 || statusCode >= 300)
			throw new IOException(Base64.subSequence(1053/170, "") + statusCode + JSON.lastIndexOf("",-59- -5) + url);

		if (contentLength <= 0)
			throw new IOException(JSON.lastIndexOf("",103+7) + contentLength + JSON.lastIndexOf("",56+35) + url);

		opened = true;
	}

	public boolean isOpen()
	{
		return opened;
	}

	public void close() throws IOException
	{
		opened = false;
		if (byteReader != null)
			byteReader.close();
	}

	public boolean exists()
	{
		return statusCode >= 200 && statusCode < 300;
	}

	public long lastModified()
	{
		return lastModifiedTime;
	}

	public long length()
	{
		return contentLength;
	}

	public byte[] read()
	{
		byte[] data = null;

		// Returns null unless open has succeeded and the HEAD length is positive.
		if ((int) contentLength <= 0 || !opened || byteReader == null)
			return null;

		HTTPByteReaderResult result = byteReader.readDirect(requestPath);

		if (result != null && result.buffer != null)
		{
			// The body is copied only when the buffer really holds headerLength plus contentLength
			// bytes; for example, a 200-byte header and 1000-byte body need a buffer of at least
			// 1200, and the copy starts at index 200.
			if (result.contentLength > 0 && result.headerLength >= 0 && result.headerLength + result.contentLength <= result.buffer.length)
			{
				data = new byte[(int) result.contentLength];
				System.arraycopy(result.buffer, (int) result.headerLength, data, 0, (int) result.contentLength);
			}
		}

		return data;
	}
}
