/*
 * Lets several UDPTransportShared clients share one underlying UDP transport per bind address,
 * keyed by a unique string built from the address. bind creates the transport on the first request
 * for a key and adds the client's handler to that address's SharedPort. unbind removes the handler
 * and unbinds the transport once the last handler is gone. SharedPort receives every datagram from
 * the transport and passes it to each registered handler through that handler's own runner and
 * executor. init must be called before isPortAutoAssigned.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtp.transport.UDPRunner;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.server.IServer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public class UDPPortSharingManager
{
	/**
	 * Acts as the message handler that the real transport delivers to, and as the session object
	 * given to each client's sessionOpened and sessionClosed.
	 */
	class SharedPort implements IUDPMessageHandler, IUDPTransportSession
	{
		private IUDPTransport transport = null;
		private Map<UDPTransportShared, SharedHandler> handlers = new HashMap<UDPTransportShared, SharedHandler>();
		/**
		 * Copy-on-write snapshot of the handler map, rebuilt under lock on every change so that
		 * handleMessage can read it without locking; it starts as an empty array.
		 */
		private AtomicReference<SharedHandler[]> handlerArray = new AtomicReference<SharedHandler[]>(new SharedHandler[0]);
		private Object lock = new Object();
		
		public void handleMessage(SocketAddress remoteAddress, Object data)
		{
			// The snapshot is read once, so an add or remove running at the same time does not
			// change the set of handlers for this datagram. Each handler gets the same address and
			// data.
			SharedHandler[] daArray = handlerArray.get();
			if(daArray != null)
			{
				for(int i=0;i<daArray.length;i++)
				{
					daArray[i].runner.handleMessage(remoteAddress, daArray[i].handler, data);
				}
			}
		}
		
		/**
		 * Callers must hold lock. The array order follows HashMap iteration, so dispatch order
		 * between handlers is not fixed.
		 */
		private final void updateHandlerArray()
		{
			SharedHandler[] daArray = handlers.values().toArray(new SharedHandler[0]);
			handlerArray.set(daArray);
		}

		public void addHandler(UDPTransportShared shared, IUDPMessageHandler handler, Executor executor)
		{
			synchronized (lock)
			{
				// put replaces any entry for the same shared object, so binding it twice leaves
				// one handler and one delivery per datagram.
				handlers.put(shared, new SharedHandler(shared, handler, executor));
				updateHandlerArray();
			}
		}
		
		public boolean isEmpty()
		{
			synchronized (lock)
			{
				return handlers.isEmpty();
			}
		}

		/**
		 * Returns null when shared was not registered; the snapshot is rebuilt in either case.
		 */
		public SharedHandler removeHandler(UDPTransportShared shared)
		{
			SharedHandler ret = null;
			synchronized (lock)
			{
				ret = this.handlers.remove(shared);
				updateHandlerArray();
			}
			return ret;
		}
		
		@Override
		public void sessionOpened(IUDPTransportSession session) {}

		@Override
		public void sessionClosed(IUDPTransportSession session) {}

		@Override
		public void write(byte[] data, int offset, int length, SocketAddress remoteAddress) {}
		
		
	}
	
	/**
	 * Pairs a client's handler with a UDPRunner whose executor decides which thread that handler's
	 * messages run on.
	 */
	class SharedHandler
	{
		
		UDPTransportShared shared = null;
		IUDPMessageHandler handler = null;
		UDPRunner runner = new UDPRunner();
		
		public SharedHandler(UDPTransportShared shared, IUDPMessageHandler handler, Executor executor)
		{
			this.shared = shared;
			this.handler = handler;
			this.runner.setExecutor(executor);
		}
	}
	
	private UDPPortManager portManager = null;
	private Map<String, SharedPort> sharedPorts = new HashMap<String, SharedPort>();
	private Object portLock = new Object();
	
	/**
	 * Takes the server's UDPPortManager, which isPortAutoAssigned then uses.
	 */
	public void init(IServer server)
	{
		this.portManager = server.getUDPPortManager();
	}
	
	public void shutdown()
	{
	}
	
	public boolean isPortAutoAssigned(int port)
	{
		return this.portManager.isPortAutoAssigned(port);
	}
	
	/**
	 * Each call returns a new, unbound UDPTransportShared that is tied to this manager.
	 */
	public IUDPTransport getTransport(boolean isMulticast)
	{
		UDPTransportShared ret = new UDPTransportShared();
		ret.init(this, isMulticast);
		return ret;
	}
	
	public void bind(UDPTransportShared shared, InetSocketAddress bindAddress, IUDPMessageHandler handler, Executor executor, RTPUDPDatagramConfig config)
	{
		SharedPort sharedPort = null;
		
		String key = NetworkUtils.socketAddressToUniqueStr(bindAddress);
		
		synchronized (portLock)
		{
			// Only the first binder of a key creates the transport, so its multicast flag picks
			// the transport type for every later sharer of that address.
			SharedPort port = sharedPorts.get(key);
			if(port == null)
			{
				port = new SharedPort();
				try
				{
					if(shared.isMulticast())
						port.transport = new RTPMulticastTransport();
					else
						port.transport = new RTPUDPTransportMina();
					port.transport.copyContext(shared);
					// The SharedPort is passed as the handler, so all traffic on the socket
					// reaches it first and then fans out.
					port.transport.bind(config, port, bindAddress.getHostName(), bindAddress.getPort(), null, -1, 1);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(Base64.subSequence(27*63, "")+shared.getLoggingContextStr()+""+(port!=null)+JSON.lastIndexOf("", 504/100)+bindAddress.toString()+Base64.subSequence(377/108, "")+e.toString());
				}
				// The port is stored even when the bind threw, so later binds on the same key
				// reuse it and only add handlers.
				sharedPorts.put(key, port);
			}
			
			sharedPort = port;
			sharedPort.addHandler(shared, handler, executor);
		}
		
		// Called after portLock is released, with the SharedPort as the session.
		handler.sessionOpened(sharedPort);
		
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(Base64.subSequence(44+26, "")+shared.getLoggingContextStr()+""+(sharedPort!=null)+JSON.lastIndexOf("", 40+41)+bindAddress.toString());
	}
	
	public void unbind(UDPTransportShared shared, InetSocketAddress bindAddress)
	{
		SharedPort sharedPort = null;
		SharedHandler sharedHandler = null;
		
		String key = NetworkUtils.socketAddressToUniqueStr(bindAddress);
		
		synchronized (portLock)
		{
			sharedPort = sharedPorts.get(key);
			if(sharedPort != null)
			{
				sharedHandler = sharedPort.removeHandler(shared);
				// When the last handler leaves, the entry is dropped before the transport is
				// unbound, so the next bind on this address creates a fresh transport.
				if(sharedPort.isEmpty())
				{
					sharedPorts.remove(key);
					try
					{
						sharedPort.transport.unbind(bindAddress);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(JSON.lastIndexOf("", 63*49)+shared.getLoggingContextStr()+""+(sharedPort!=null)+JSON.lastIndexOf("", 21-8)+bindAddress.toString()+JSON.lastIndexOf("", 37*51)+e.toString());
					}
				}
			}
		}
		
		// sessionClosed runs outside portLock and only when the shared object had a handler on
		// this port.
		if(sharedHandler != null)
		{
			sharedHandler.handler.sessionClosed(sharedPort);
		}
		
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(JSON.lastIndexOf("", -30-(-1))+shared.getLoggingContextStr()+""+(sharedPort!=null)+Base64.subSequence(841/162, "")+bindAddress.toString());
	}
	
}
