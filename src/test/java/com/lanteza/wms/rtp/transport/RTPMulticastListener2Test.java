/*
 * Starts a multicast listener on a free port, binds one group with a handler that collects
 * messages, and sends small datagrams to that group until the handler sees one or three seconds
 * pass.
 */
package com.lanteza.wms.rtp.transport;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** A multicast listener shared by the groups bound on one port hands their datagrams to the groups' handlers. */
public class RTPMulticastListener2Test
{
	@Test
	public void datagramSentToBoundGroupReachesItsHandler() throws Exception
	{
		int port;
		// The probe socket is closed before the listener binds, so the port is only known to have
		// been free at that moment.
		try (DatagramSocket probe = new DatagramSocket(0)) { port = probe.getLocalPort(); }
		List<Object> messages = Collections.synchronizedList(new ArrayList<Object>());
		RTPMulticastListener2 listener = new RTPMulticastListener2(new RTPUDPDatagramConfig(), port, null);
		listener.bind("239.255.35.41", new IUDPMessageHandler() {
			public void sessionOpened(IUDPTransportSession session) {}
			public void sessionClosed(IUDPTransportSession session) {}
			public void handleMessage(SocketAddress socketAddress, Object message) { messages.add(message); }
		});
		// As a daemon, the listener thread cannot keep the JVM alive after the tests end.
		listener.setDaemon(true);
		listener.start();

		// TTL 0: the datagram is looped back to this host only
		try (MulticastSocket sender = new MulticastSocket())
		{
			sender.setTimeToLive(0);
			byte[] data = {(byte)0x80, 96, 0, 1};
			long end = System.currentTimeMillis() + 3000;
			// Sending repeats every 50 ms because the listener thread may not have joined the
			// group when the first datagram goes out.
			while (messages.isEmpty() && System.currentTimeMillis() < end)
			{
				sender.send(new DatagramPacket(data, data.length, InetAddress.getByName("239.255.35.41"), port));
				Thread.sleep(50);
			}
		}
		listener.unbindAll();
		listener.quit();

		assertFalse(messages.isEmpty());
	}
}
