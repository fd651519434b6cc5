/*
 * Writes a byte range of a buffer to a given socket address.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public interface IUDPTransportSession
{
	public void write(byte[] data, int offset, int length, SocketAddress socketAddress);
}
