/*
 * Forwards datagram writes to the RTPUDPListener given to init; until init is called with a
 * listener, writes are silently dropped.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public class RTPUDPTransportSession implements IUDPTransportSession
{
	private RTPUDPListener listener = null;

	public void init(RTPUDPListener listener)
	{
		this.listener = listener;
	}

	public void write(byte[] data, int offset, int length, SocketAddress socketAddress)
	{
		if (listener != null)
			listener.write(data, offset, length, socketAddress);
	}
}
