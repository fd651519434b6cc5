/*
 * The authorizer is a thread that listens on the fixed LISTENER_PORT. One test holds that port
 * first and expects no live thread after init. The other checks that after shutdown and join the
 * port can be bound again.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import static org.junit.Assert.*;

import java.net.DatagramSocket;
import java.net.InetAddress;
import org.junit.Test;

public class SmoothStreamingMulticastAuthorizerTest
{
	private static final String ADDRESS = "127.0.0.1";

	@Test
	public void noListenerThreadWhenThePortIsTaken() throws Exception
	{
		DatagramSocket taken = new DatagramSocket(SmoothStreamingMulticastAuthorizer.LISTENER_PORT, InetAddress.getByName(ADDRESS));
		SmoothStreamingMulticastAuthorizer authorizer = new SmoothStreamingMulticastAuthorizer(ADDRESS);
		try
		{
			authorizer.init();
			assertFalse(authorizer.isAlive());
		}
		finally
		{
			authorizer.shutdown();
			authorizer.join(5000);
			taken.close();
		}
	}

	@Test
	public void shutdownFreesThePortForARestart() throws Exception
	{
		SmoothStreamingMulticastAuthorizer authorizer = new SmoothStreamingMulticastAuthorizer(ADDRESS);
		authorizer.init();
		assertTrue(authorizer.isAlive());
		authorizer.shutdown();
		authorizer.join(5000);
		// Binding throws if the authorizer still holds the port, so this line is the assertion.
		new DatagramSocket(SmoothStreamingMulticastAuthorizer.LISTENER_PORT, InetAddress.getByName(ADDRESS)).close();
	}
}
