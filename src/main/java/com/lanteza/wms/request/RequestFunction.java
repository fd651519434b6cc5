package com.lanteza.wms.request;

import java.io.ByteArrayOutputStream;

import java.nio.ByteBuffer;

import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataList;

/**
 * One RTMP message received from a connection (command, data or shared-object message); its
 * bytes are collected chunk by chunk until size bytes have arrived.
 */
public class RequestFunction
{
	private int size = 0;
	private int src = 0;
	private int type = 0;
	private long timecode = 0;
	private int wmsNumber = 0;
	private int headerSize = 0;
	private ByteArrayOutputStream data = new ByteArrayOutputStream();
	private AMFDataList message = null;

	public RequestFunction()
	{
	}

	/**
	 * Appending drops any parsed message, so the next getMessage parses all bytes, the new ones
	 * included.
	 */
	public synchronized void addData(byte[] buffer, int offset, int len)
	{
		data.write(buffer, offset, len);
		message = null;
	}

	public synchronized byte[] getData()
	{
		return data.toByteArray();
	}

	public synchronized int getDataSize()
	{
		return data.size();
	}

	/**
	 * Partial while fewer than size bytes have arrived; with size 0 a function is never partial.
	 */
	public synchronized boolean isPartial()
	{
		return data.size() < size;
	}

	/**
	 * The body parsed as a list of AMF values (AMF3 command and data messages start with a
	 * format byte that is skipped).
	 */
	public synchronized AMFDataList getMessage()
	{
		// The parsed list is cached until more data is added.
		if (message == null)
		{
			byte[] bytes = data.toByteArray();
			int offset = 0;
			// For types 17 and 15 a leading zero byte is skipped before the AMF values are read.
			// An empty body or a body that starts with another byte is parsed from its start.
			if ((type == 17 || type == 15) && bytes.length > 0 && bytes[0] == 0)
				offset = 1;
			ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, bytes.length - offset);
			message = new AMFDataList(buffer, new AMFDataContextDeserialize());
		}
		return message;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getWmsNumber()
	{
		return wmsNumber;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
}
