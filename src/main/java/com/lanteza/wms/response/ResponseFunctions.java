package com.lanteza.wms.response;

import java.util.ArrayList;
import java.util.List;

import java.io.OutputStream;

/**
 * Queue of the RTMP messages waiting to be sent to a client.
 */
public class ResponseFunctions
{
	private List<ResponseFunction> functions = new ArrayList<ResponseFunction>();

	public ResponseFunctions()
	{
	}

	public synchronized void add(ResponseFunction function)
	{
		functions.add(function);
	}

	public synchronized void clear()
	{
		functions.clear();
	}

	public synchronized boolean isPending()
	{
		return functions.size() > 0;
	}

	public synchronized int size()
	{
		return functions.size();
	}

	/**
	 * Writes and removes all queued messages.
	 * 
	 * @return the number of bytes written
	 */
	public int output(OutputStream out, int chunkSize)
	{
		List<ResponseFunction> toSend = null;
		synchronized(this)
		{
			toSend = functions;
			functions = new ArrayList<ResponseFunction>();
		}

		int bytesOut = 0;
		for(int i=0;i<toSend.size();i++)
			bytesOut += toSend.get(i).write(out, chunkSize);
		return bytesOut;
	}
}
