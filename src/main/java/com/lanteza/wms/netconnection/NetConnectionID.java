package com.lanteza.wms.netconnection;

/**
 * Source of the ids of a vhost's outgoing connections, counting up from a start value.
 */
public class NetConnectionID
{
	private int netConnectionId = 0;

	public NetConnectionID(int startId)
	{
		this.netConnectionId = startId;
	}

	/**
	 * Returns the current id and then increments it; synchronized so no two callers get the same
	 * id.
	 */
	public synchronized int incNetConnectionID()
	{
		return netConnectionId++;
	}
}
