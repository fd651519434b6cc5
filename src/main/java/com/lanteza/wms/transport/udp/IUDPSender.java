/*
 * Performs the send of a datagram that UDPSender dequeued.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPSender
{
	public void handleSendMessage(byte[] bytes, int dataOffset, int dataSize);
}
