/*
 * Binds one RTPMulticastListener thread per requested address and keeps each in a map keyed by
 * that address. Later unbind and packet-count calls must pass the same InetSocketAddress that bind
 * returned. bind chooses the address and hands the listener its configuration and the shared
 * executor. It then records the listener, sets its multicast options and starts it as a daemon
 * thread. unbind and unbindAll remove entries and tell each listener to unbind.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Pairs a listener thread with the address it was registered under.
	 */
	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener listener = null;

		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener connection)
		{
			this.socketAddress = socketAddress;
			this.listener = connection;
		}
	}

	/**
	 * Keyed by the address bind returns; callers must pass an equal InetSocketAddress to unbind or
	 * to read counts.
	 */
	private Map<InetSocketAddress, MulticastListener> listenersByAddress = new HashMap<InetSocketAddress, MulticastListener>();

	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String destinationHost, int destinationPort, final String localHost, final int localPort, int bindMode)
	{
		InetSocketAddress bindAddress = null;
		try
		{
			String bindIP = null;
			int bindPort = 0;

			// Mode 1 binds to the destination host and port, and any other mode to the local ones;
			// a null host yields the wildcard address on that port.
			if (bindMode == 1)
			{
				bindIP = destinationHost;
				bindPort = destinationPort;

				if (destinationHost == null)
					bindAddress = new InetSocketAddress(destinationPort);
				else
					bindAddress = new InetSocketAddress(destinationHost, destinationPort);
			}
			else
			{
				bindIP = localHost;
				bindPort = localPort;

				if (localHost == null)
					bindAddress = new InetSocketAddress(localPort);
				else
					bindAddress = new InetSocketAddress(localHost, localPort);
			}

			RTPMulticastListener multicastListener = new RTPMulticastListener();
			Executor executor = getExecutor();

			multicastListener.setLoggingContextStr(loggingContextStr);
			multicastListener.bind(config, executor, messageHandler, bindIP, bindPort, bindMode);
			// The entry is recorded before the option and start calls below, so if one of them
			// throws, the listener stays in the map and bind still returns its address.
			listenersByAddress.put(bindAddress, new MulticastListener(bindAddress, multicastListener));

			multicastListener.setTimeToLive(timeToLive);
			multicastListener.setInterfaceAddress(multicastInterfaceAddress);

			multicastListener.setDaemon(true);
			multicastListener.setPriority(Thread.MAX_PRIORITY);
			multicastListener.start();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.subSequence(-1 - 60, "") + e.toString());
			e.printStackTrace();
		}

		// Null only when building the address itself failed; other failures are logged and the
		// address is still returned.
		return bindAddress;
	}

	public void unbindAll()
	{
		try
		{
			Iterator<InetSocketAddress> it = listenersByAddress.keySet().iterator();
			while (it.hasNext())
			{
				InetSocketAddress sa = it.next();
				MulticastListener ml = listenersByAddress.get(sa);
				if (ml != null)
					ml.listener.unbind();
			}
			// Clearing comes after the loop, so a listener whose unbind throws leaves the whole
			// map in place, because the catch skips the clear.
			listenersByAddress.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(JSON.lastIndexOf("", 35 * 5) + e.toString());
			e.printStackTrace();
		}
	}

	public void unbind(InetSocketAddress multicastAddress)
	{
		try
		{
			// Removing first drops the entry even if the listener's unbind then throws.
			MulticastListener ml = listenersByAddress.remove(multicastAddress);
			if (ml != null)
				ml.listener.unbind();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(JSON.lastIndexOf("", 29 - 25) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public long getReceivedPacketCount(InetSocketAddress multicastAddress)
	{
		// Unknown addresses report zero rather than failing.
		long pcnt = 0;
		MulticastListener ml = listenersByAddress.get(multicastAddress);
		if (ml != null)
			pcnt = ml.listener.getReceivedPacketCount();
		return pcnt;
	}

	@Override
	public long getSentPacketCount(InetSocketAddress multicastAddress)
	{
		long pcnt = 0;
		MulticastListener ml = listenersByAddress.get(multicastAddress);
		if (ml != null)
			pcnt = ml.listener.getSentPacketCount();
		return pcnt;
	}
}
