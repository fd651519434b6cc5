/*
 * Outbound UDP endpoint that sends a slice of a byte buffer.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPTransportOutgoingConnection
{
	public void sendMessage(byte[] buffer, int offset, int length);
}
