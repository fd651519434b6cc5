/*
 * Outbound UDP manager. After init with a connector count and virtual host, connect returns a
 * handle for a destination and port, which disconnect later takes.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

public interface IUDPTransportOutgoing
{
	public void init(int connectorCount, IVHost vhost);

	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String destination, int port);

	public void disconnect(IUDPTransportOutgoingConnection connection);

	public long getConnectionCount();
}
