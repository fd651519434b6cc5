package com.lanteza.wms.client;

/**
 * Source of client ids: hands out increasing ids from the given start value.
 */
public class ClientID
{
	private int clientId = 0;

	/**
	 * startId is stored as given, with no range check.
	 */
	public ClientID(int startId)
	{
		this.clientId = startId;
	}
}
