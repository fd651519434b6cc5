package com.lanteza.wms.amf;

/**
 * One piece of a message's payload as it arrived in a chunk.
 */
public class AMFObjChunk
{
	/**
	 * The valid bytes are buffer[offset .. offset+len).
	 */
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;

	public AMFObjChunk(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}
}
