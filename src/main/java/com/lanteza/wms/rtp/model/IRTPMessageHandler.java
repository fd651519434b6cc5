/*
 * Receives a message as a byte range of a buffer, with a socket address.
 */
package com.lanteza.wms.rtp.model;

import java.net.SocketAddress;

public interface IRTPMessageHandler
{
	public void handleMessage(SocketAddress socketAddress, byte[] data, int offset, int size);
}
