/*
 * Contract for a UDP transport that binds sockets for a handler and unbinds them one by one or all
 * at once. bind takes the datagram config, the handler, to and from addresses and ports, and a
 * direction. It returns an InetSocketAddress, which unbind and both packet count getters take.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public interface IUDPTransport
{
	public InetSocketAddress bind(RTPUDPDatagramConfig sessionCfg, IUDPMessageHandler udpMessageHandler, String toAddress, int toPort, String fromAddress, int fromPort, int direction);
	public void unbind(InetSocketAddress socketAddress);
	public void unbindAll();
	public void copyContext(UDPTransportBase transport);
	public void setRTPContext(RTPContext rtpContext);
	public void setTimeToLive(int timeToLive);
	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress);
	public String getLoggingContextStr();
	public void setLoggingContextStr(String loggingContextStr);
	public long getReceivedPacketCount(InetSocketAddress socketAddress);
	public long getSentPacketCount(InetSocketAddress socketAddress);
}
