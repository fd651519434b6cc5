/*
 * Names one data destination and points back to the session data that made it; its lock is null
 * until setLock assigns one.
 */
package com.lanteza.wms.transcoder.model;

/**
 * Data encode state of one destination of a transcoding session
 */
public class TranscoderSessionDataEncode
{
	private TranscoderSessionData sessionData = null;
	private String name = null;
	private Object lock = null;

	public TranscoderSessionDataEncode(TranscoderSessionData sessionData, String name)
	{
		this.sessionData = sessionData;
		this.name = name;
	}

	public TranscoderSessionData getSessionData()
	{
		return sessionData;
	}

	public String getName()
	{
		return name;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}
}
