/*
 * Creates and tracks outbound multicast UDP connections for a virtual host. Each connection gets
 * its own MulticastSocket, which joins and connects to the destination group. All connections
 * share a fixed pool of UDPSender objects, and findConnector picks which one to use. The
 * connection list, the per-sender counts and the total are changed together under one lock. init
 * must run first to size the sender array and fetch the executor.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastOutgoing implements IUDPTransportOutgoing
{
	/**
	 * The number of connections a sender slot takes before findConnector moves on to later slots.
	 */
	public static int MINCONNECTIONS = 20;

	/**
	 * Pairs a shared sender with the number of live connections assigned to it.
	 */
	class ConnectorHolder
	{
		public int count = 0;
		public UDPSender sender = null;

		public ConnectorHolder(UDPSender sender)
		{
			this.sender = sender;
		}
	}
	
	private int connectorCount = -1;
	private IVHost vhost = null;
	private Executor executor = null;
	private ConnectorHolder[] connectorHolders = null;
	private List<MulticastOutgoingConnection> connections = new ArrayList<MulticastOutgoingConnection>();
	private Object lock = new Object();
	private long connectionCount=0;

	public MulticastOutgoing()
	{
		super();
	}
	
	public void init(int connectorCount, IVHost vhost)
	{
		this.connectorCount = connectorCount;
		connectorHolders = new ConnectorHolder[connectorCount];

		this.vhost = vhost;
		executor = this.vhost.getTransportThreadPool().getExecutor();
	}
	
	/**
	 * Called only under lock. The scan returns the first empty slot, filling it with a new sender,
	 * or else the first slot below MINCONNECTIONS, or else the slot with the lowest count. For
	 * example, with MINCONNECTIONS 20 and counts [20, 3], slot 1 is chosen.
	 */
	private final int findConnector()
	{
		int idx = 0;
		// Holds the lowest count seen so far among full slots. For example, with counts [25, 20]
		// it goes from 25 to 20, and slot 1 is returned.
		int idxCnt = Integer.MAX_VALUE;
		
		for(int i=0;i<connectorHolders.length;i++)
		{
			if (connectorHolders[i] == null)
			{
				connectorHolders[i]=new ConnectorHolder(new UDPSender(executor));
				idx = i;
				break;
			}
			else if (connectorHolders[i].count < MINCONNECTIONS)
			{
				idx = i;
				break;
			}
			else if (connectorHolders[i].count < idxCnt)
			{
				idx = i;
				idxCnt = connectorHolders[i].count;
			}
		}
		
		return idx;
	}
	
	/*
     * (non-Javadoc)
     * @see com.lanteza.wms.transport.udp.IUDPTransportOutgoing#connect(com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig, java.lang.String, int)
     */
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String destination, int port)
	{
    	MulticastOutgoingConnection connection = null;
    	MulticastSocket socket = null;
		try
		{
			synchronized(lock)
			{
				int idx = findConnector();

				ConnectorHolder holder = connectorHolders[idx];
				InetAddress iaddress = InetAddress.getByName(destination);
				// The socket binds to the same port number as the destination.
				socket =  new MulticastSocket(port);
				socket.setTrafficClass(config.getTrafficClass());
				socket.setReceiveBufferSize(config.getReceiveBufferSize());
				socket.setSendBufferSize(config.getSendBufferSize());
				socket.setReuseAddress(config.isReuseAddress());
				socket.setSoTimeout(config.getMulticastTimeout());

				socket.joinGroup(iaddress);
				// Connecting fixes the destination, so the sending side can build packets without
				// an address.
				socket.connect(iaddress, port);
				connection = new MulticastOutgoingConnection(this, socket, holder.sender, idx);
				
				connections.add(connection);
				// The counts go up only once everything above has succeeded. On an exception they
				// stay unchanged, and the socket is closed below.
				holder.count++;
				connectionCount++;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(JSON.lastIndexOf("", 787 / 143)+e.toString());
		}

		// Closes a socket that was opened before a later step failed, so it does not stay open
		// without a connection.
		if (connection == null)
		{
			if (socket != null)
			{
				try
				{
					socket.close();
					socket=null;
				}
				catch (Exception e)
				{
				}
			}
		}
		
		return connection;
	}
	
    /*
     * (non-Javadoc)
     * @see com.lanteza.wms.transport.udp.IUDPTransportOutgoing#disconnect(com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection)
     */
	public void disconnect(IUDPTransportOutgoingConnection connection)
	{
		MulticastOutgoingConnection c = null;
		MulticastSocket s = null;
		try
		{
			synchronized(lock)
			{
				// Connections from another transport, or ones already disconnected, are ignored,
				// so the counts are never lowered twice.
				if (connection instanceof MulticastOutgoingConnection && connections.contains(connection))
				{
					c = (MulticastOutgoingConnection)connection;
					
					// The slot recorded at connect time is decremented. Its sender stays in the
					// array and is reused by later connections.
					int idx = c.connectorIndex;
					connectorHolders[idx].count--;
					connectionCount--;
					s = c.socket;
	    			connections.remove(c);
				}
  	
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(Base64.subSequence(88 - 74, "")+e.toString());
		}

		if (c != null)
		{
	        // isOpen is cleared under the same monitor that the connection's send methods hold, so
	        // a send in progress finishes before the socket is closed.
	        synchronized(c)
	        {
	        	c.isOpen = false;
	        	if (s != null)
	        	{
	        		try
	        		{
        				s.close();
    					s=null;
	        		}
	        		catch(Exception e)
	        		{
	        		}
	        	}
	        }
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.transport.udp.IUDPTransportOutgoing#getConnectionCount()
	 */
	public long getConnectionCount()
	{
    	synchronized(lock)
    	{
    		return connectionCount;
    	}
	}
}
