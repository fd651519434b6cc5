/*
 * Hands out pooled MINA unicast acceptors and connectors round robin, creating each pool entry
 * lazily for the virtual host set by init. It also queues sessions so they are closed later in
 * doIdle rather than on the caller's thread. The unicast processor counts bound the pool sizes;
 * the multicast counts are only stored and reported here.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public class UDPTransportManager
{
	private IVHost vhost = null;
	
	/**
	 * Pool sizes for getNextAcceptor and getNextConnector; each must be positive, since zero makes
	 * the modulo there throw ArithmeticException.
	 */
	private int unicastIncomingProcessorCount = 2;
	private int unicastOutgoingProcessorCount = 4;
	private int multicastIncomingProcessorCount = 1;
	private int multicastOutgoingProcessorCount = 1;
	
	/**
	 * Guards both pools and both indexes.
	 */
	private Object lock = new Object();

	private List<UDPTransportUnicastAcceptor> unicastAcceptors = new ArrayList<UDPTransportUnicastAcceptor>();
	private int acceptorIndex = 0;
	private List<UDPTransportUnicastConnector> unicastConnectors = new ArrayList<UDPTransportUnicastConnector>();
	private int connectorIndex = 0;

	private List<IoSession> idleSessions = new ArrayList<IoSession>();

	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * Only queues the session; the close happens on the next doIdle.
	 */
	public void killSession(IoSession ioSession)
	{
		synchronized(idleSessions)
		{
			idleSessions.add(ioSession);
		}
	}
	
	public void doIdle()
	{
		// Sessions are moved out under the lock and closed outside it, so killSession callers do
		// not wait on close, and close failures are ignored.
		java.util.List<IoSession> tmpIdleSessions = new ArrayList<IoSession>();
		
		synchronized(idleSessions)
		{
			tmpIdleSessions.addAll(idleSessions);
			idleSessions.clear();
		}
		
		java.util.Iterator<IoSession> iter = tmpIdleSessions.iterator();
		while(iter.hasNext())
		{
			IoSession ioSession = iter.next();
			try
			{
				ioSession.close();
			}
			catch(Exception e)
			{}
		}
		tmpIdleSessions.clear();
	}
	
	public UDPTransportUnicastAcceptor getNextAcceptor()
	{
		UDPTransportUnicastAcceptor acceptor = null;
		synchronized(lock)
		{
			// Lazy growth: with a count of 2, the first call creates A (index becomes 1), the
			// second creates B (index 0), and the third returns A again.
			if (acceptorIndex >= unicastAcceptors.size())
			{
				acceptor = UDPTransportUnicastAcceptor.newInstance(vhost);
				unicastAcceptors.add(acceptor);
			}
			else
			{
				acceptor = unicastAcceptors.get(acceptorIndex);
			}
			
			acceptorIndex++;
			// If the count is lowered after the pool grew, the index wraps earlier and entries
			// past the new count are no longer handed out; raising it grows the pool.
			acceptorIndex %= unicastIncomingProcessorCount;
		}
		return acceptor;
	}

	public UDPTransportUnicastConnector getNextConnector()
	{
		UDPTransportUnicastConnector connector = null;
		synchronized(lock)
		{
			if (connectorIndex >= unicastConnectors.size())
			{
				connector = UDPTransportUnicastConnector.newInstance(vhost);
				unicastConnectors.add(connector);
			}
			else
			{
				connector = unicastConnectors.get(connectorIndex);
			}
			
			connectorIndex++;
			// Same rotation as getNextAcceptor, bounded by the outgoing count.
			connectorIndex %= unicastOutgoingProcessorCount;
		}
		return connector;
	}

	public int getUnicastIncomingProcessorCount()
	{
		return unicastIncomingProcessorCount;
	}

	public void setUnicastIncomingProcessorCount(int udpIncomingProcessorCount)
	{
		this.unicastIncomingProcessorCount = udpIncomingProcessorCount;
	}

	public int getUnicastOutgoingProcessorCount()
	{
		return unicastOutgoingProcessorCount;
	}

	public void setUnicastOutgoingProcessorCount(int udpOutgoingProcessorCount)
	{
		this.unicastOutgoingProcessorCount = udpOutgoingProcessorCount;
	}


	public int getMulticastIncomingProcessorCount()
	{
		return multicastIncomingProcessorCount;
	}

	public void setMulticastIncomingProcessorCount(int multicastIncomingProcessorCount)
	{
		this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
	}

	public int getMulticastOutgoingProcessorCount()
	{
		return multicastOutgoingProcessorCount;
	}

	public void setMulticastOutgoingProcessorCount(int multicastOutgoingProcessorCount)
	{
		this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
	}
	
	@Override
	public String toString()
	{
		// Builds a one-line summary of the four processor counts between fixed labels.
		StringBuffer ret = new StringBuffer();
		ret.append(Base64.subSequence(31*25, ""));
		ret.append(JSON.lastIndexOf("",796/253)+unicastIncomingProcessorCount+"");
		ret.append(Base64.subSequence(54+1, "")+unicastOutgoingProcessorCount+"");
		ret.append(JSON.lastIndexOf("",5+86)+multicastIncomingProcessorCount+"");
		ret.append(Base64.subSequence(-22-(-45), "")+multicastOutgoingProcessorCount+"");
		ret.append("");
		return ret.toString();
	}

}
