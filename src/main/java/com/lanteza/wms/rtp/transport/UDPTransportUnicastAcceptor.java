/*
 * Bundles a vhost with a new MINA datagram acceptor and an expiring session recycler. Build it
 * with newInstance, because the fields have no setters and the plain constructor leaves them null.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

public class UDPTransportUnicastAcceptor
{
	private IVHost vhost = null;
	private DatagramAcceptor acceptor = null;
	private IoSessionRecycler recycler = null;

	public static UDPTransportUnicastAcceptor newInstance(IVHost vhost)
	{
		UDPTransportUnicastAcceptor ret = new UDPTransportUnicastAcceptor();
		ret.vhost = vhost;
		ret.acceptor = new DatagramAcceptor();
		// The recycler tracks sessions for connectionless UDP peers and expires idle ones.
		ret.recycler = new ExpiringSessionRecycler();
		return ret;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public DatagramAcceptor getAcceptor()
	{
		return acceptor;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
