/*
 * Bundles a vhost with a new MINA datagram connector and an expiring session recycler. Build it
 * with newInstance, because the fields have no setters and the plain constructor leaves them null.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramConnector;

public class UDPTransportUnicastConnector
{
	private IVHost vhost = null;
	private DatagramConnector connector = null;
	private IoSessionRecycler recycler = null;

	public static UDPTransportUnicastConnector newInstance(IVHost vhost)
	{
		UDPTransportUnicastConnector ret = new UDPTransportUnicastConnector();
		ret.vhost = vhost;
		ret.connector = new DatagramConnector();
		// The recycler tracks sessions for connectionless UDP peers and expires idle ones.
		ret.recycler = new ExpiringSessionRecycler();
		return ret;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public DatagramConnector getConnector()
	{
		return connector;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
