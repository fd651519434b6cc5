package com.lanteza.wms.server;

/**
 * Bytes of a session's read that could not be handled yet (an incomplete message).
 */
public class RtmpLeftover
{
	/**
	 * Valid bytes run from buffer[offset] through buffer[offset + len - 1].
	 */
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;
}
