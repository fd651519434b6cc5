/*
 * Shares one RTPMulticastListener2 thread among all binds on the same port; each bind adds its
 * group host and message handler to that listener. Only the first bind for a port creates and
 * starts a listener, and it is stopped once unbind leaves it with no hosts. The port map is
 * guarded by its own monitor, while the listener calls in bind and unbindAll run outside it.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport2 extends UDPTransportBase implements IUDPTransport
{
	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener2 listener = null;

		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener2 connection)
		{
			this.socketAddress = socketAddress;
			this.listener = connection;
		}
	}

	private Map<Integer, MulticastListener> listenersByPort = new HashMap<Integer, MulticastListener>();

	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String destinationHost, int destinationPort, final String localHost, final int localPort, int bindMode)
	{
		InetSocketAddress bindAddress = null;
		try
		{
			Executor executor = getExecutor();
			// Only the destination host and port are used here, whatever the bindMode or local
			// address; a null host gives the wildcard address.
			if (destinationHost == null)
				bindAddress = new InetSocketAddress(destinationPort);
			else
				bindAddress = new InetSocketAddress(destinationHost, destinationPort);

			// Puts the host into its numeric text form, the same form unbind derives from the
			// returned address.
			destinationHost = bindAddress.getAddress().getHostAddress();

			MulticastListener ml = null;
			Integer bindPort = new Integer(destinationPort);
			boolean createListener = false;

			synchronized (listenersByPort)
			{
				ml = listenersByPort.get(bindPort);
				if (ml == null)
				{
					ml = new MulticastListener(bindAddress, new RTPMulticastListener2(config, destinationPort, executor));
					listenersByPort.put(bindPort, ml);
					createListener = true;
				}
			}

			ml.listener.bind(destinationHost, messageHandler);

			// Only the bind that created the listener starts its thread, so a shared listener is
			// not started a second time by a later bind.
			if (createListener)
			{
				ml.listener.setDaemon(true);
				ml.listener.start();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(JSON.lastIndexOf("", -30 - -50) + e.toString());
			e.printStackTrace();
		}

		return bindAddress;
	}

	public void unbindAll()
	{
		try
		{
			// Copies and clears under the lock, then stops the listeners outside it.
			List<MulticastListener> clist = new ArrayList<MulticastListener>();
			synchronized (listenersByPort)
			{
				clist.addAll(listenersByPort.values());
				listenersByPort.clear();
			}

			for (MulticastListener ml : clist)
			{
				ml.listener.unbindAll();
				ml.listener.quit();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(JSON.lastIndexOf("", 11 * 47) + e.toString());
			e.printStackTrace();
		}
	}

	public void unbind(InetSocketAddress multicastAddress)
	{
		try
		{
			int udpBindPort = multicastAddress.getPort();

			Integer bindPort = new Integer(udpBindPort);
			synchronized (listenersByPort)
			{
				MulticastListener ml = listenersByPort.get(bindPort);
				if (ml != null)
				{
					int count = ml.listener.unbind(multicastAddress.getAddress().getHostAddress());
					// A count of zero is taken as no hosts left, so the thread is stopped and the
					// port is freed for a fresh listener.
					if (count == 0)
					{
						ml.listener.quit();
						listenersByPort.remove(bindPort);
					}
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(Base64.subSequence(-38 - -13, "") + e.toString());
			e.printStackTrace();
		}
	}
}
