package com.lanteza.wms.client;

/**
 * Counting state of one connection (RTMP client, RTSP session or HTTP streamer session): a
 * connection is counted once, as accepted or rejected, and released once.
 */
public class ConnectionHolder
{
	private IClient client = null;
	private int connectionType = 0;
	private boolean counted = false;
	private boolean accepted = false;

	public ConnectionHolder(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public synchronized int getConnectionType()
	{
		return connectionType;
	}

	public synchronized void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}

	/**
	 * Marks the connection as counted (accepted or rejected). Returns false if it was counted already.
	 */
	public synchronized boolean grabConnection(boolean accepted)
	{
		// Once counted, further grabs fail until releaseConnection resets the holder.
		if (counted)
			return false;
		counted = true;
		this.accepted = accepted;
		return true;
	}

	/**
	 * Releases a counted connection. Returns {was counted, was accepted}; both false if the
	 * connection was not counted or was released already.
	 */
	public synchronized boolean[] releaseConnection()
	{
		// For example, grab(false) then release returns {true, false}; a second release returns
		// {false, false}.
		boolean[] result = new boolean[] { counted, counted && accepted };
		counted = false;
		accepted = false;
		return result;
	}
}
