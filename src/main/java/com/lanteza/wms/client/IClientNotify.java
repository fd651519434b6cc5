/*
 * Listener for a client's lifecycle: its connect, its disconnect, and the accept or reject of its
 * connection.
 */
package com.lanteza.wms.client;

public interface IClientNotify
{
	public void onClientConnect(IClient client);

	public void onClientDisconnect(IClient client);

	public void onClientAccept(IClient client);

	public void onClientReject(IClient client);
}
