/*
 * Routes each bind either to a UDPPortSharingManager or to one lazily created delegate transport,
 * multicast or MINA unicast according to the multicast flag. It records the choice per address so
 * unbind goes the same way. Holders are keyed by the unique string NetworkUtils builds from the
 * address, and every map change happens under lock.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class UDPTransportShared extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Remembers the bound address and whether it went to the port sharing manager (shared) or to
	 * the delegate.
	 */
	class AddressHolder
	{
		InetSocketAddress address;
		boolean shared = false;
		
		AddressHolder(InetSocketAddress address, boolean shared)
		{
			this.address = address;
			this.shared = shared;
		}
	}
	
	private boolean multicast = false;
	
	private UDPPortSharingManager portSharingManager = null;
	private IUDPTransport delegateTransport = null;
	private Map<String, AddressHolder> addressHolders = new HashMap<String, AddressHolder>();
	
	private Object lock = new Object();
	
	public void init(UDPPortSharingManager portSharingManager, boolean multicast)
	{
		this.portSharingManager = portSharingManager;
		this.multicast = multicast;
	}
	
	/**
	 * Created once on first need and given this transport's context, so later changes to multicast
	 * do not replace it. It is called from blocks already holding lock, which works because Java
	 * monitors are reentrant.
	 */
	private final IUDPTransport getDelegateTransport()
	{
		IUDPTransport ret = null;
		synchronized(lock)
		{
			if (delegateTransport == null)
			{
				if (multicast)
					delegateTransport = new RTPMulticastTransport();
				else
					delegateTransport = new RTPUDPTransportMina();
				delegateTransport.copyContext(this);
			}
			ret = delegateTransport;
		}
		return ret;
	}
	
	@Override
	public InetSocketAddress bind(RTPUDPDatagramConfig sessionCfg, IUDPMessageHandler udpMessageHandler, String toAddress, int toPort, String fromAddress, int fromPort, int direction)
	{
		InetSocketAddress sAddr = null;
		
		if(toAddress == null)
			sAddr = new InetSocketAddress(toPort);
		else
			sAddr = new InetSocketAddress(toAddress, toPort);

		// Only direction 1 uses the shared port; every other direction goes to the delegate.
		boolean useSharePort = false;
		if (direction == 1)
			useSharePort = true;
		
		WMSLoggerFactory.getLogger(UDPTransportShared.class).debug(Base64.subSequence(35-23, "")+getLoggingContextStr()+Base64.subSequence(-33-(-34), "")+toPort+Base64.subSequence(355/86, "")+(direction==1)+JSON.lastIndexOf("",13*39)+portSharingManager.isPortAutoAssigned(toPort)+Base64.subSequence(33*53, "")+useSharePort);
		
		IUDPTransport delegate = null;
		String socketAddressStr = NetworkUtils.socketAddressToUniqueStr(sAddr);
		
		synchronized(lock)
		{
			if (!useSharePort)
				delegate = getDelegateTransport();
			// A second bind of the same address overwrites the earlier holder, so only the last
			// route is used on unbind.
			addressHolders.put(socketAddressStr, new AddressHolder(sAddr,useSharePort));
		}
		
		Executor executor = getExecutor();
		
		// The delegate's own result is not passed back; the caller always gets the requested
		// address, and the executor is used only on the shared path.
		if (delegate != null)
			delegate.bind(sessionCfg, udpMessageHandler, toAddress, toPort, fromAddress, fromPort, direction);
		else
			portSharingManager.bind(this, sAddr, udpMessageHandler, executor, sessionCfg);
		
		return sAddr;
	}
	
	/**
	 * delegate may be null only for shared holders; both callers fetch it whenever a holder is not
	 * shared.
	 */
	protected void unbind(AddressHolder ah, IUDPTransport delegate)
	{
		if (ah != null)
		{
			if (!ah.shared)
				delegate.unbind(ah.address);
			else
				portSharingManager.unbind(this, ah.address);
		}
	}
	
	@Override
	public void unbind(InetSocketAddress sAddr)
	{
		AddressHolder ah = null;
		IUDPTransport delegate = null;
		String socketAddressStr = NetworkUtils.socketAddressToUniqueStr(sAddr);
		synchronized(lock)
		{
			ah = addressHolders.remove(socketAddressStr);
			if (ah != null && !ah.shared)
				delegate = getDelegateTransport();
		}
		unbind(ah, delegate);
	}
	
	@Override
	public void unbindAll()
	{
		List<AddressHolder> holders = new ArrayList<AddressHolder>();
		IUDPTransport delegate = null;
		synchronized(lock)
		{
			// The delegate is fetched when any holder needs it and reused for all. Holders are
			// detached under the lock and unbound afterwards, so teardown runs without holding
			// lock.
			Iterator<AddressHolder> iter = addressHolders.values().iterator();	
			while(iter.hasNext())
			{
				AddressHolder ah = iter.next();
				if (ah != null)
				{
					if (!ah.shared)
						delegate = getDelegateTransport();
					holders.add(ah);
				}
			}
			addressHolders.clear();
		}
		Iterator<AddressHolder> iter = holders.iterator();		
		while(iter.hasNext())
		{
			AddressHolder ah = iter.next();
			unbind(ah, delegate);
		}
	}
	
	public boolean isMulticast()
	{
		return multicast;
	}

	/**
	 * Takes effect only if no delegate has been created yet.
	 */
	public void setMulticast(boolean multicast)
	{
		this.multicast = multicast;
	}

}
