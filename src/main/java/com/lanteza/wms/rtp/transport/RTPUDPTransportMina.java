/*
 * Binds RTP UDP endpoints through MINA datagram acceptors and connectors, keeping one
 * AcceptorHolder per requested address so packet counts and teardown can find them later. bind
 * first reserves the address under the base class socket lock. It then either connects through the
 * next pooled connector or binds through the next pooled acceptor, both taken from the context's
 * UDPTransportManager. Handler events are handed to the base class executor by an ExecutorFilter.
 * unbind and unbindAll remove holders under the holders lock, release the reservation, then unbind
 * and close sessions outside that lock.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class RTPUDPTransportMina extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Keeps what teardown needs for one endpoint: the handler that owns sessions and counters, the
	 * acceptor (null for connected endpoints) and the address actually bound, which can differ
	 * from the map key.
	 */
	class AcceptorHolder
	{
		public RTPUDPHandler handlerAdapter = null;
		public DatagramAcceptor acceptor = null;
		public int direction = 0;
		public InetSocketAddress bindAddress = null;
		
		public AcceptorHolder(RTPUDPHandler handlerAdapter, DatagramAcceptor acceptor, int direction, InetSocketAddress bindAddress)
		{
			this.acceptor = acceptor;
			this.handlerAdapter = handlerAdapter;
			this.direction = direction;
			this.bindAddress = bindAddress;
		}
	}
	
	/**
	 * Keyed by the address requested in bind, not the possibly wildcard bindAddress; puts and
	 * removals synchronize on the map itself.
	 */
	Map<InetSocketAddress, AcceptorHolder> holders = new HashMap<InetSocketAddress, AcceptorHolder>();
	
	/**
	 * Probes by opening a DatagramSocket on the address and closing it at once. Returns true only
	 * if the open succeeded; any exception, including one from close, is swallowed.
	 */
	private final boolean isAddressAvailable(InetSocketAddress socketAddress)
	{
		boolean available = false;
		DatagramSocket s = null;
		try
		{
			s = new DatagramSocket(socketAddress);
			available = true;
		}
		catch (Exception e)
		{
		}
		
		try
		{
			if (s != null)
				s.close();
			s = null;
		}
		catch (Exception e)
		{
		}
		
		return available;
	}
	

	public InetSocketAddress bind(RTPUDPDatagramConfig sessionCfg, IUDPMessageHandler udpMessageHandler, String toAddress, int toPort, String fromAddress, int fromPort, int direction)
	{
		InetSocketAddress socketAddress = null;
		if (toAddress == null)
			socketAddress = new InetSocketAddress(toPort);
		else
			socketAddress = new InetSocketAddress(toAddress, toPort);
		
		// bindAddress starts equal to socketAddress and is switched to the wildcard form only when
		// a specific address cannot be opened right now.
		InetSocketAddress bindAddress = socketAddress;

		boolean bound = false;
		
		synchronized(getSocketLock())
		{
			// acquireSocketAddress reserves the address in the base class; if the reservation
			// fails, a warning is logged and bind returns null without touching MINA.
			if (!acquireSocketAddress(socketAddress))
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.subSequence(74+41, "")+loggingContextStr+Base64.subSequence(979/247, "")+socketAddress.toString());
			}
			else
			{
				if (toAddress!= null && !isAddressAvailable(bindAddress))
					bindAddress = new InetSocketAddress(toPort);
				
				bound = true;
			}
		}
		
		if (!bound)
			return null;
		
		Executor executor = getExecutor();
		boolean handled = false;
		
		try
		{
			// Direction 2 connects outward; every other value binds an acceptor.
			if(direction == 2)
			{
				// connect
				InetSocketAddress remoteAddress = null;
				// With fromPort zero or negative the remote address stays null and connect is
				// called without a peer.
				if (fromPort > 0)
				{
					if (fromAddress == null)
						remoteAddress = new InetSocketAddress(fromPort);
					else
						remoteAddress = new InetSocketAddress(fromAddress, fromPort);
				}
				
				DatagramConnectorConfig connCfg = new DatagramConnectorConfig();
				UDPTransportUnicastConnector connector = rtpContext.getUDPTransportManager().getNextConnector();
				
				// The MANUAL thread model plus the ExecutorFilter means MINA adds no executor of
				// its own, and handler events run on the base class executor.
				connCfg.setThreadModel(ThreadModel.MANUAL);
				
                connCfg.getFilterChain().addLast(JSON.lastIndexOf("",20+83), new ExecutorFilter(new ExecutorExecutor(executor)));
                
                connCfg.setSessionRecycler(connector.getRecycler());
                
                IoSessionConfig sessionConfig =  connCfg.getSessionConfig();
                // Session options are applied only when a config was supplied and MINA's session
                // config is the datagram kind.
                if (sessionCfg != null && sessionConfig instanceof DatagramSessionConfig)
                	sessionCfg.configureSessionConfig((DatagramSessionConfig)sessionConfig);
                
				RTPUDPHandler handlerAdapter = new RTPUDPHandler(udpMessageHandler, bindAddress, rtpContext);
				
				DatagramConnector conn = connector.getConnector();				
				boolean bConnected = false;
				String errorMsg = JSON.lastIndexOf("",824/129);
				
				try
				{
					// A failed connect is only logged; handled is still set and the holder stored,
					// so the reservation stays until unbind.
					conn.connect(remoteAddress, bindAddress, handlerAdapter, connCfg);
					bConnected = true;
				}
				catch (Exception e)
				{
					errorMsg = e.toString();
				}
				
				if (bConnected)
                	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.lastIndexOf("",1119/172)+loggingContextStr+JSON.lastIndexOf("",-65-3)+bindAddress.toString()+Base64.subSequence(8+118, "")+(remoteAddress==null?JSON.lastIndexOf("",15+22):remoteAddress.toString()));
                else
                	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(JSON.lastIndexOf("",576/100)+loggingContextStr+Base64.subSequence(58-(-47), "")+bindAddress.toString()+Base64.subSequence(60+121, "")+errorMsg);
				
				handled = true;
				
				synchronized(holders)
				{
					holders.put(socketAddress, new AcceptorHolder(handlerAdapter, null, direction, bindAddress));
				}
			}
			else
			{
				// accept
				DatagramAcceptorConfig acceptorCfg = new DatagramAcceptorConfig();
				UDPTransportUnicastAcceptor acceptor = rtpContext.getUDPTransportManager().getNextAcceptor();
				
				acceptorCfg.setThreadModel(ThreadModel.MANUAL);
				
				acceptorCfg.getFilterChain().addLast(Base64.subSequence(15*31, ""), new ExecutorFilter(new ExecutorExecutor(executor)));
				// The acceptor is told not to close sessions on unbind; unbind and unbindAll close
				// the handler's active sessions themselves.
				acceptorCfg.setDisconnectOnUnbind(false);
				
				acceptorCfg.setSessionRecycler(acceptor.getRecycler());
				
                IoSessionConfig sessionConfig =  acceptorCfg.getSessionConfig();
                if (sessionCfg != null && sessionConfig instanceof DatagramSessionConfig)
                	sessionCfg.configureSessionConfig((DatagramSessionConfig)sessionConfig);
                
				RTPUDPHandler handlerAdapter = new RTPUDPHandler(udpMessageHandler, bindAddress, rtpContext);
				
				DatagramAcceptor acceptorUDP = acceptor.getAcceptor();				
				boolean bBound = false;
				String bindExecptionStr = Base64.subSequence(4+125, "");
				
				try
				{
					// As with connect, a bind failure is only logged, and the holder is still
					// stored.
					acceptorUDP.bind(bindAddress,handlerAdapter, acceptorCfg);
					bBound = true;
				}
				catch (Exception bindException)
				{
					bindExecptionStr = bindException.toString();
				}
				
				if (bBound)
                	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.lastIndexOf("",57+52)+loggingContextStr+Base64.subSequence(1053/156, "")+bindAddress.toString());
                else
                	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(JSON.lastIndexOf("",15*25)+loggingContextStr+JSON.lastIndexOf("",786/214)+bindAddress.toString()+Base64.subSequence(-26-(-45), "")+bindExecptionStr);
				
				handled = true;
				
				synchronized(holders)
				{
					holders.put(socketAddress, new AcceptorHolder(handlerAdapter, acceptorUDP, direction, bindAddress));
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(JSON.lastIndexOf("",12-(-9))+loggingContextStr+Base64.subSequence(81+94, "")+ex.toString());
			ex.printStackTrace();
		}
		
		// handled stays false only when an exception escaped before a holder was stored. In that
		// case the reservation made above is released so the address can be bound again.
		if (!handled && socketAddress != null)
		{
            WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.lastIndexOf("",-23-(-48))+loggingContextStr+JSON.lastIndexOf("",9*57)+socketAddress.toString());
            releaseSocketAddress(socketAddress);
		}
		// Returns the requested address, which is the key for unbind and the packet count getters,
		// even when a wildcard address was bound.
		return socketAddress;
	}

	public void unbindAll()
	{
		try
		{
			// The map is copied and cleared under its lock, then every holder is torn down outside
			// it.
			java.util.HashMap<InetSocketAddress, AcceptorHolder> mapCopy = new java.util.HashMap<InetSocketAddress, AcceptorHolder>();
			synchronized (holders)
			{
				mapCopy.putAll(holders);
				holders.clear();
			}
			
			Set<InetSocketAddress> socketAddressSet = mapCopy.keySet();
			Iterator<InetSocketAddress> iter = socketAddressSet.iterator();
			while (iter.hasNext())
			{
				InetSocketAddress socketAddress = iter.next();
				AcceptorHolder h = mapCopy.get(socketAddress);
				if (h != null)
				{
		            WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.lastIndexOf("",225/66)+loggingContextStr+Base64.subSequence(40-9, "")+socketAddress.toString());
					
					// The reservation is released before MINA teardown. A failure while closing
					// one holder is swallowed so the remaining holders are still processed.
					releaseSocketAddress(socketAddress);
					
					try
					{
						// Connected holders have no acceptor; their sessions are closed through
						// the handler below.
						if (h.acceptor != null)
							h.acceptor.unbind(h.bindAddress);
						h.handlerAdapter.unbind();
						List<IoSession> sessions = h.handlerAdapter.getActiveSessions();
						Iterator<IoSession> sessionIter = sessions.iterator();
						while(sessionIter.hasNext())
						{
							IoSession session = sessionIter.next();
							session.close();
						}
					}
					catch (Exception e)
					{
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.subSequence(-24-56, "")+loggingContextStr+Base64.subSequence(1+100, "")+ex.toString());
			ex.printStackTrace();
		}
		return;
	}
	
	@Override
	public long getReceivedPacketCount(InetSocketAddress socketAddress)
	{
		long ret = 0;
		// Returns 0 for an address never bound or already unbound; the key must be the address
		// bind returned.
		AcceptorHolder h = holders.get(socketAddress);
		if (h != null)
			ret = h.handlerAdapter.getReceivedPacketCount();
		return ret;
	}
	
	@Override
	public long getSentPacketCount(InetSocketAddress socketAddress)
	{
		long ret = 0;
		AcceptorHolder h = holders.get(socketAddress);
		if (h != null)
			ret = h.handlerAdapter.getSentPacketCount();
		return ret;
	}

	public void unbind(InetSocketAddress socketAddress)
	{
		AcceptorHolder h = null;

		synchronized (holders)
		{
			h = holders.remove(socketAddress);
		}
		
		try
		{
			if (h != null)
			{
                // Counters are read before teardown so the log line shows the final totals.
                long rx = h.handlerAdapter.getReceivedPacketCount();
                long tx = h.handlerAdapter.getSentPacketCount();
                WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence(-14-18, "")+loggingContextStr+JSON.lastIndexOf("",57*47)+socketAddress.toString()+Base64.subSequence(55+44, "")+tx+Base64.subSequence(35*5, "")+rx);
				releaseSocketAddress(socketAddress);
				try
				{
					if (h.acceptor != null)
						h.acceptor.unbind(h.bindAddress);
					h.handlerAdapter.unbind();
					List<IoSession> sessions = h.handlerAdapter.getActiveSessions();
					Iterator<IoSession> iter = sessions.iterator();
					while(iter.hasNext())
					{
						IoSession session = iter.next();
						session.close();
					}
				}
				catch (Exception e)
				{
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.subSequence(63*53, "")+loggingContextStr+JSON.lastIndexOf("",37-(-11))+ex.toString());
			ex.printStackTrace();
		}
		return;
	}

}
