/*
 * Forwards each write to the RTPMulticastListener set by init; before init, or after init with
 * null, writes are dropped without error.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public class RTPMulticastTransportSession implements IUDPTransportSession
{
	private RTPMulticastListener listener = null;

	public void init(RTPMulticastListener listener)
	{
		this.listener = listener;
	}

	public void write(byte[] data, int offset, int length, SocketAddress socketAddress)
	{
		if (listener != null)
			listener.write(data, offset, length, socketAddress);
	}
}
