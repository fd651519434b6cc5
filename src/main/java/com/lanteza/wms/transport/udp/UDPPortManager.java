package com.lanteza.wms.transport.udp;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Set;

/**
 * Hands out the server's local UDP ports. RTP ports come in pairs: an even RTP port followed by
 * its RTCP port. Also keeps track of the socket addresses that are bound, so one address is never
 * bound twice.
 */
public class UDPPortManager
{
	public static final int MAXPORT = 65535;

	private Object lock = new Object();
	private int datagramStartingPort = 6970;
	private boolean datagramPortSharing = false;
	private int nextPort = -1;
	/**
	 * Holds every reserved port. autoAssignedPorts holds only those handed out by the no-argument
	 * acquireUDPPortPair.
	 */
	private Set<Integer> usedPorts = new HashSet<Integer>();
	private Set<Integer> autoAssignedPorts = new HashSet<Integer>();
	private Set<SocketAddress> boundAddresses = new HashSet<SocketAddress>();

	public UDPPortManager()
	{
	}

	public Object getLock()
	{
		return lock;
	}

	public int getDatagramStartingPort()
	{
		return datagramStartingPort;
	}

	public void setDatagramStaringPort(int datagramStartingPort)
	{
		synchronized(lock)
		{
			this.datagramStartingPort = datagramStartingPort;
			// Resetting nextPort makes the next automatic search start at the new starting port.
			this.nextPort = -1;
		}
	}

	public boolean isDatagramPortSharing()
	{
		return datagramPortSharing;
	}

	public void setDatagramPortSharing(boolean datagramPortSharing)
	{
		this.datagramPortSharing = datagramPortSharing;
	}

	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		synchronized(lock)
		{
			// Returns false if the address is already bound.
			return boundAddresses.add(socketAddress);
		}
	}

	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		synchronized(lock)
		{
			return boundAddresses.remove(socketAddress);
		}
	}

	/**
	 * The even/odd port pair that holds the given port.
	 */
	public int[] expandToPortPair(int localPort)
	{
		// An odd port maps to the pair below it: 6971 gives 6970/6971.
		int rtpPort = (localPort % 2 == 0) ? localPort : localPort - 1;
		return new int[] { rtpPort, rtpPort + 1 };
	}

	public boolean isPortAutoAssigned(int port)
	{
		synchronized(lock)
		{
			return autoAssignedPorts.contains(new Integer(port));
		}
	}

	/**
	 * Reserves the pair that holds localPort.
	 * @return localPort, or -1 if a port of the pair is already taken
	 */
	public int acquireUDPPortPair(int localPort)
	{
		int[] ports = expandToPortPair(localPort);
		// Rejects port 0 or below, and any pair that would pass 65535.
		if (ports[0] <= 0 || ports[1] > MAXPORT)
			return -1;

		synchronized(lock)
		{
			if (usedPorts.contains(new Integer(ports[0])) || usedPorts.contains(new Integer(ports[1])))
				return -1;

			usedPorts.add(new Integer(ports[0]));
			usedPorts.add(new Integer(ports[1]));
		}
		// Returns the port as passed, not the even one. These ports are not marked as
		// auto-assigned.
		return localPort;
	}

	/**
	 * Reserves the next free pair at or above the starting port, skipping ports another socket on
	 * this machine already holds.
	 * @return the even RTP port of the pair, or -1 if none is free
	 */
	public int acquireUDPPortPair()
	{
		synchronized(lock)
		{
			// Rounds an odd starting port up to even: 6971 gives 6972.
			int startPort = datagramStartingPort + (datagramStartingPort % 2);
			if (nextPort < startPort || nextPort + 1 > MAXPORT)
				nextPort = startPort;

			int port = nextPort;
			boolean wrapped = false;
			// Scans up to MAXPORT, then wraps once to the start and stops on reaching nextPort
			// again, so each pair is tried at most once.
			while(true)
			{
				if (port + 1 > MAXPORT)
				{
					if (wrapped)
						break;
					wrapped = true;
					port = startPort;
				}

				if (wrapped && port >= nextPort)
					break;

				Integer rtpPort = new Integer(port);
				Integer rtcpPort = new Integer(port + 1);
				// The OS probe also skips pairs that some other socket holds but this manager
				// never recorded.
				if (!usedPorts.contains(rtpPort) && !usedPorts.contains(rtcpPort) && isPortFree(port) && isPortFree(port + 1))
				{
					usedPorts.add(rtpPort);
					usedPorts.add(rtcpPort);
					autoAssignedPorts.add(rtpPort);
					autoAssignedPorts.add(rtcpPort);
					// The next search starts after this pair, so freed pairs are reused only after
					// wrapping around.
					nextPort = port + 2;
					return port;
				}
				port += 2;
			}
		}

		WMSLoggerFactory.getLogger(UDPPortManager.class).error("UDPPortManager.acquireUDPPortPair: no free UDP port pair above " + datagramStartingPort);
		return -1;
	}

	public void releaseUDPPortPair(int localPort)
	{
		// Either port of a pair releases both. Releasing a pair that is not held does nothing.
		int[] ports = expandToPortPair(localPort);
		synchronized(lock)
		{
			for(int i=0;i<ports.length;i++)
			{
				usedPorts.remove(new Integer(ports[i]));
				autoAssignedPorts.remove(new Integer(ports[i]));
			}
		}
	}

	private final boolean isPortFree(int port)
	{
		DatagramSocket socket = null;
		boolean free = false;
		try
		{
			// The bind fails with an exception when another socket already holds the port; the
			// probe socket is closed again right away.
			socket = new DatagramSocket(port);
			free = true;
		}
		catch(Exception e)
		{
		}

		try
		{
			if (socket != null)
				socket.close();
		}
		catch(Exception e)
		{
		}

		return free;
	}
}
