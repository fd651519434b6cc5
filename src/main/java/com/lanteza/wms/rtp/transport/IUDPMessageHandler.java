/*
 * Callbacks for a UDP transport: session open and close notices, plus each received message with a
 * socket address.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public interface IUDPMessageHandler
{
	public void sessionOpened(IUDPTransportSession session);
	public void sessionClosed(IUDPTransportSession session);
	public void handleMessage(SocketAddress socketAddress, Object message);
}
