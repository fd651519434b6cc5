/*
 * Sends unicast UDP data for a transport parent through an Apache MINA session. The constructor
 * stores the connector, its index, the RTP handler and the connect future, and marks the
 * connection as not multicast. sendMessage gets the session from the stored connect future on
 * every call. It writes only while the inherited isOpen flag is set and that session exists and is
 * connected; in every other case the data is silently dropped.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.DatagramConnector;

public class UnicastOutgoingConnection extends UDPTransportOutgoingConnectionBase 
{

	public DatagramConnector connector = null;
	public RTPUDPHandler handlerAdapter = null;
	public ConnectFuture connectFuture = null;
	/**
	 * Stays -1 only if setConnectorIndex is never used; the constructor always overwrites it with
	 * the caller's index.
	 */
	public int connectorIndex=-1;
	
	public UnicastOutgoingConnection(IUDPTransportOutgoing parent, DatagramConnector connector, int connectorIndex, RTPUDPHandler handlerAdapter, ConnectFuture connectFuture) 
	{
		super();
		this.parent = parent;
		this.connector = connector;
		this.connectorIndex = connectorIndex;
		this.handlerAdapter = handlerAdapter;
		this.connectFuture = connectFuture;
		// isMulticast is inherited state that the base class exposes to tell this connection apart
		// from multicast ones.
		isMulticast = false;
	}
	

	public DatagramConnector getConnector() {
		return connector;
	}

	public void setConnector(DatagramConnector connector) {
		this.connector = connector;
	}

	public RTPUDPHandler getHandlerAdapter() {
		return handlerAdapter;
	}

	public void setHandlerAdapter(RTPUDPHandler handlerAdapter) {
		this.handlerAdapter = handlerAdapter;
	}
	
	public ConnectFuture getConnectFuture() {
		return connectFuture;
	}

	public void setConnectFuture(ConnectFuture connectFuture) {
		this.connectFuture = connectFuture;
	}
	
	public int getConnectorIndex() {
		return connectorIndex;
	}
	
	public void setConnectorIndex(int connectorIndex) {
		this.connectorIndex = connectorIndex;
	}	

	/**
	 * Synchronized on this instance, so concurrent senders write one at a time. Exceptions are
	 * logged with a stack trace and not rethrown, so a caller cannot tell a failed send from a
	 * dropped one.
	 */
	@Override
	public synchronized void sendMessage(byte[] buffer, int offset, int length) 
	{
		
		try	{
			if (isOpen && connectFuture!=null)
			{
				IoSession session = connectFuture.getSession();
				if (session!=null && session.isConnected())
				{
					ByteBuffer outBuffer = ByteBuffer.wrap(buffer,offset,length);
					session.write(outBuffer);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoingConnection.class).error(com.lanteza.util.Base64.subSequence(234 / 44, "") + e.toString());
			e.printStackTrace();
		}
	}
	
}
