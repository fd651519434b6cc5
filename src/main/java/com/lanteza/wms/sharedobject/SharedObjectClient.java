package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;

/**
 * A client connected to a shared object and the object version it was last sent.
 */
public class SharedObjectClient
{
	private Client client = null;
	/**
	 * Stays -1 until setVersion is called.
	 */
	private int version = -1;

	public SharedObjectClient(IClient client)
	{
		// The cast needs a Client instance. Any other IClient throws ClassCastException here.
		this.client = (Client)client;
	}

	public Client getClient()
	{
		return client;
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}
}
