package com.lanteza.wms.transport.udp;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;

import org.junit.Test;

import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

/** Data sent through a connection made by MulticastOutgoing.connect reaches the multicast group. */
public class MulticastOutgoingTest
{
	@Test
	public void sentDataReachesTheGroup() throws Exception
	{
		int port;
		try (DatagramSocket probe = new DatagramSocket(0)) { port = probe.getLocalPort(); }
		// a transport pool without an executor: messages are sent on the calling thread
		IVHost vhost = (IVHost)Proxy.newProxyInstance(IVHost.class.getClassLoader(), new Class[] {IVHost.class},
				(p, m, a) -> m.getName().equals("getTransportThreadPool") ? new ThreadPool(null, "") : null);
		MulticastOutgoing outgoing = new MulticastOutgoing();
		outgoing.init(1, vhost);

		try (MulticastSocket receiver = new MulticastSocket(port))
		{
			receiver.joinGroup(InetAddress.getByName("239.255.37.62"));
			receiver.setSoTimeout(3000);
			MulticastOutgoingConnection connection = (MulticastOutgoingConnection)outgoing.connect(new RTPUDPDatagramConfig(), "239.255.37.62", port);
			connection.socket.setTimeToLive(0); // looped back to this host only
			connection.sendMessage(new byte[] {1, 2, 3}, 0, 3);

			DatagramPacket packet = new DatagramPacket(new byte[16], 16);
			receiver.receive(packet);
			assertEquals(3, packet.getLength());
			outgoing.disconnect(connection);
		}
	}
}
