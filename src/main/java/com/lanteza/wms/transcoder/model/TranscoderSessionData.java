/*
 * Keeps the data-track encode sessions of a transcode under one lock that callers can also fetch.
 * addEncodeSession reuses the entry with a matching name or appends a new one, so each name
 * appears once. getEncodes returns a copy, so callers can iterate without holding the lock.
 */
package com.lanteza.wms.transcoder.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Data (metadata) state of a transcoding session: the lock shared by the data encoders and sort adders and the encode sessions
 */
public class TranscoderSessionData
{
	private Object lock = new Object();
	private List<TranscoderSessionDataEncode> encodes = new ArrayList<TranscoderSessionDataEncode>();

	public TranscoderSessionData()
	{
	}

	public Object getLock()
	{
		return lock;
	}

	public TranscoderSessionDataEncode addEncodeSession(String name)
	{
		synchronized(lock)
		{
			// Java monitors are reentrant, so calling getEncode while already holding the same
			// lock does not deadlock.
			TranscoderSessionDataEncode encode = getEncode(name);
			if (encode == null)
			{
				encode = new TranscoderSessionDataEncode(this, name);
				encodes.add(encode);
			}
			return encode;
		}
	}

	public TranscoderSessionDataEncode getEncode(String name)
	{
		synchronized(lock)
		{
			for(TranscoderSessionDataEncode encode : encodes)
			{
				if (encode.getName().equals(name))
					return encode;
			}
			return null;
		}
	}

	public List<TranscoderSessionDataEncode> getEncodes()
	{
		synchronized(lock)
		{
			return new ArrayList<TranscoderSessionDataEncode>(encodes);
		}
	}
}
