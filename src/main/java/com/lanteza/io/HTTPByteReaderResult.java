package com.lanteza.io;

/**
 * The response of an HTTP byte request: the raw response (header followed by the content),
 * the length of the header and of the content, and the HTTP status.
 */
public class HTTPByteReaderResult
{
	/**
	 * The content starts at headerLength within buffer and runs for contentLength bytes.
	 */
	public byte[] buffer = null;
	public long contentLength = 0;
	public long headerLength = 0;
	public int status = 0;
}
