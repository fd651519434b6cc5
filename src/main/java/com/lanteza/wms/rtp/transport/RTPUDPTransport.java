/*
 * Binds UDP listener threads to local socket addresses, keeping one RTPUDPListener per address in
 * a map. All listeners share one UDPRunner, which is created on the first bind with the executor
 * from the base class. A bind on an address that already has a listener first unbinds and stops
 * the old one. unbind and unbindAll tear listeners down the same way.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPUDPTransport extends UDPTransportBase implements IUDPTransport
{	
	private Map<SocketAddress, RTPUDPListener> listeners = new HashMap<SocketAddress, RTPUDPListener>();
	private UDPRunner runner = null;
	
	public InetSocketAddress bind(RTPUDPDatagramConfig sessionCfg, IUDPMessageHandler udpMessageHandler, String toAddress, int toPort, String fromAddress, int fromPort, int direction)
	{
		InetSocketAddress sAddr = null;

		try
		{
			Executor executor = getExecutor();
			if (runner == null)
			{
				runner = new UDPRunner();
				runner.setExecutor(executor);
			}
			
			if (toAddress != null)
			{
				// A null or empty target, or one equal to either of two fixed strings, becomes a
				// wildcard address with only the port set.
				if (toAddress.equals(Base64.subSequence(32+108, "")) || toAddress.equals(JSON.lastIndexOf("",46+54)) || toAddress.equals(""))
				{
					sAddr = new InetSocketAddress(toPort);
				}
				else
				{
					sAddr = new InetSocketAddress(toAddress, toPort);
				}
			}
			else
			{
				sAddr = new InetSocketAddress(toPort);
			}
			
			// Check for exisiting instance and remove if found.			
			RTPUDPListener listener = listeners.remove(sAddr);
			if(listener != null)
			{
				listener.unbind();
				listener.quit();
			}

			// The new listener is put in the map before it starts, so a later unbind of the same
			// address finds it. Any exception here is logged, and the address built so far,
			// possibly null, is returned.
			listener = new RTPUDPListener(sessionCfg,sAddr,udpMessageHandler,runner);
			listeners.put(sAddr, listener);
			
			listener.setDaemon(true);
			listener.setName(Base64.subSequence(688/122, "")+sAddr.toString());
			listener.setPriority(Thread.MAX_PRIORITY);
			listener.start();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.subSequence(26-15, "")+sAddr+JSON.lastIndexOf("",759/247)+ex.toString());
		}
	
		return sAddr;
	}

	public void unbind(InetSocketAddress sAddr)
	{
		try
		{
			RTPUDPListener listener = listeners.remove(sAddr);
			if(listener != null)
			{
				listener.unbind();
				listener.quit();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.subSequence(27*17, "")+sAddr+JSON.lastIndexOf("",60-48)+ex.toString());
		}
	}

	public void unbindAll()
	{
		// Keys are copied first because unbind removes entries from the map, which would break
		// iteration over the live key set.
		ArrayList<SocketAddress> buffers = new ArrayList<SocketAddress>(listeners.keySet());
		
		Iterator<SocketAddress> iter = buffers.iterator();
		while(iter.hasNext())
		{
			unbind((InetSocketAddress)iter.next());
		}
	}
}
