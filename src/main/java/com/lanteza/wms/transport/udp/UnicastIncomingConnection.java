/*
 * Records one unicast UDP binding on a shared MINA DatagramAcceptor and works out which local
 * address it owns. A static map, weakly keyed by acceptor, holds the addresses already claimed.
 * The constructor prunes that set to the addresses the acceptor still manages, then takes the
 * first unclaimed one. getAddress falls back to the handler session's service address when nothing
 * was claimed.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPHandler;

import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

public class UnicastIncomingConnection implements IUDPTransportIncomingConnection
{
	// addresses already claimed by connections, per acceptor
	private static Map<DatagramAcceptor, Set<SocketAddress>> claimedAddresses = new WeakHashMap<DatagramAcceptor, Set<SocketAddress>>();

	public UnicastIncoming parent = null;
	public DatagramAcceptor acceptor = null;
	public int connectorIndex = -1;
	public RTPUDPHandler handlerAdapter = null;
	private SocketAddress address = null;

	/**
	 * Created right after the acceptor has bound the handler: the address this connection owns is
	 * the one the acceptor manages that no other live connection of the acceptor has claimed.
	 */
	public UnicastIncomingConnection(UnicastIncoming parent, DatagramAcceptor acceptor, int connectorIndex, RTPUDPHandler handlerAdapter)
	{
		this.parent = parent;
		this.acceptor = acceptor;
		this.connectorIndex = connectorIndex;
		this.handlerAdapter = handlerAdapter;

		if (acceptor != null)
		{
			synchronized(claimedAddresses)
			{
				Set<SocketAddress> claimed = claimedAddresses.get(acceptor);
				if (claimed == null)
				{
					claimed = new HashSet<SocketAddress>();
					claimedAddresses.put(acceptor, claimed);
				}

				Set<?> managed = acceptor.getManagedServiceAddresses();
				// Drops addresses the acceptor no longer manages, so a released address can be
				// claimed again.
				claimed.retainAll(managed);

				Iterator<?> iter = managed.iterator();
				while(iter.hasNext())
				{
					Object item = iter.next();
					// When several managed addresses are unclaimed, the set's iteration order
					// decides which one is taken.
					if (item instanceof SocketAddress && !claimed.contains(item))
					{
						address = (SocketAddress)item;
						claimed.add(address);
						break;
					}
				}
			}
		}
	}

	public SocketAddress getAddress()
	{
		// The address found through the session is cached, so the lookup runs only until it
		// succeeds.
		if (address == null && handlerAdapter != null)
		{
			IoSession session = handlerAdapter.getSession();
			if (session != null)
				address = session.getServiceAddress();
		}
		return address;
	}
}
