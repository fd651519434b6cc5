package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Bytes of one read of a client connection, queued for the client's worker.
 */
public class RequestData
{
	private ByteBuffer buffer = null;
	private int bytesIn = 0;
	private int length = 0;
	private List clientWriteListeners = null;

	public RequestData(ByteBuffer buffer, int bytesIn, int length, List clientWriteListeners)
	{
		// The buffer is kept as given, so its contents must not change until the worker has read
		// them.
		this.buffer = buffer;
		this.bytesIn = bytesIn;
		this.length = length;
		this.clientWriteListeners = clientWriteListeners;
	}

	public ByteBuffer getBuffer()
	{
		return buffer;
	}

	public int getBytesIn()
	{
		return bytesIn;
	}

	public int getLength()
	{
		return length;
	}
}
