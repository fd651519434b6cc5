/*
 * Base for outbound UDP connections. It holds the owning transport plus open and multicast flags,
 * and leaves sendMessage to subclasses.
 */
package com.lanteza.wms.transport.udp;

public abstract class UDPTransportOutgoingConnectionBase implements IUDPTransportOutgoingConnection
{
	public IUDPTransportOutgoing parent = null;
	public boolean isOpen = true;
	public boolean isMulticast = false;

	public UDPTransportOutgoingConnectionBase()
	{
	}

	public abstract void sendMessage(byte[] buffer, int offset, int length);
}
