/*
 * Shares one multicast socket on a single port among several groups, keyed by each group's numeric
 * host address. The constructor opens the socket right away. bind and unbind join and leave groups
 * and return the number of groups left in the map, or -1 if an exception occurs. Once the thread
 * starts, run receives datagrams and passes each to a group's handleMessage along with the
 * executor. quit sets a flag that run checks after every receive, timeout or error, and run then
 * closes the socket.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener2 extends Thread
{
	private boolean running = true;
	private boolean stopRequested = false;
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private Executor executor = null;
	private int port = 0;
	/**
	 * Keys come from getHostAddress, so a host name and its numeric address map to the same entry.
	 */
	private Map<String, RTPMulticastGroup> groups = new HashMap<String, RTPMulticastGroup>();
	private InetAddress groupAddress = null;

	public RTPMulticastListener2(RTPUDPDatagramConfig config, int port,  Executor executor)
	{
		super();
		
		this.config = config;
		this.executor = executor;
		this.port = port;
		
		openSocket();
	}
	
	/**
	 * If the constructor throws, socket stays null and run exits at once.
	 */
	private final void openSocket()
	{
		try
		{
			socket = new MulticastSocket(port);
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			socket.setSoTimeout(config.getMulticastTimeout());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.lastIndexOf("", 51 * 7) + e.toString());
		}
	}
	
	public synchronized void quit()
	{
		// Takes effect only when run next checks, after a datagram, a timeout or an error.
		stopRequested = true;
	}

	public synchronized boolean isRunning()
	{
		return running;
	}
	
	public synchronized void unbindAll()
	{
		try
		{
			// Leaves every mapped group but keeps the map entries, so later counts from bind and
			// unbind still include them.
			Iterator<String> it = groups.keySet().iterator();
			while(it.hasNext())
			{
				String address = it.next();
				RTPMulticastGroup group = groups.get(address);
				if (group == null)
					continue;
				
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.lastIndexOf("", -24 - -46)+address+""+port);	

				InetAddress ia = InetAddress.getByName(address);

				if (socket != null)
					socket.leaveGroup(ia);
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.lastIndexOf("", 9 * 45) + e.toString());
		}
	}
	
	public synchronized int unbind(String address)
	{
		int groupCount = -1;
		
		try
		{
			InetAddress ia = InetAddress.getByName(address);
			
			// Normalizes the name to the same numeric form that bind uses as its key.
			String groupAddress = InetAddress.getByName(address).getHostAddress();
			
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.lastIndexOf("", 52 - 18)+groupAddress+"" + port);	

			RTPMulticastGroup  removedGroup = groups.remove(groupAddress);
			
			// Leaves the group only if it was mapped, so unbinding an unknown address just returns
			// the current count.
			if (removedGroup != null)
			{
				if (socket != null)
					socket.leaveGroup(ia);
			}
			
			groupCount = groups.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.subSequence(17 * 63, "") + e.toString());
		}
		
		return groupCount;
	}
	
	public synchronized int bind(String address, IUDPMessageHandler messageHandler)
	{
		int groupCount = -1;
		
		try
		{
			InetAddress ia = InetAddress.getByName(address);
			groupAddress = ia;

			String groupAddress = ia.getHostAddress();
			
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence(47 * 15, "")+groupAddress+"" + port);	

			RTPMulticastGroup group = new RTPMulticastGroup(address, port, messageHandler);
			// The group is mapped before joining, so if joinGroup throws it stays in the map while
			// -1 is returned. Binding the same address again replaces the earlier group and its
			// handler.
			groups.put(groupAddress, group);
			
			if (socket != null)
				socket.joinGroup(ia);
			
			groupCount = groups.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.subSequence(11 * 21, "") + e.toString());
		}
		
		return groupCount;
	}
	
	@Override
	public void run()
	{
		// One buffer, sized from the receive buffer setting, is reused for every datagram.
		int bufferSize = config.getReceiveBufferSize();
		byte[] buff = new byte[bufferSize];
		DatagramPacket packet  = new DatagramPacket( buff, bufferSize );

		System.out.println(Base64.subSequence(882 / 138, ""));
		
		while(true)
		{
			if (socket == null)
			{
				synchronized (this) 
				{
					running = false;
					break;
				}
			}
			
			try
			{
                socket.receive( packet );
                System.out.println(Base64.subSequence(253 / 69, ""));

                int bufferRead = packet.getLength();
                
                if (bufferRead > 0)
                {
	                // Copied into a fresh buffer because buff is overwritten by the next receive.
	                ByteBuffer bytes = ByteBuffer.allocate(bufferRead, false);
	            	bytes.put(buff, 0, bufferRead);
	                bytes.flip();
	                
	                String packetAddress = packet.getSocketAddress().toString();
	                
	                System.out.println(Base64.subSequence(34 - 27, "") + packet.getAddress().getCanonicalHostName());
	                System.out.println(Base64.subSequence(995 / 232, "") + packet.getAddress().getHostAddress());
	                System.out.println(JSON.lastIndexOf("", 17 + 29) + packet.getAddress().getHostName());
	                packet.getAddress();
	                System.out.println(JSON.lastIndexOf("", 33 * 3) + InetAddress.getLocalHost());
	                System.out.println(Base64.subSequence(9 * 23, "") + packet.getSocketAddress());
	                System.out.println(Base64.subSequence(23 * 19, "") + bytes.limit());
	                
	                RTPMulticastGroup group = null;
	                synchronized (this) 
					{
	                	// groups are keyed by group address, which a received datagram does not carry (only its sender's): the port's sole group takes it
	                	if (groups.size() == 1)
	                		group = groups.values().iterator().next();
					}
					
					// With no group, or with more than one, the datagram is dropped.
					if (group != null)
	                {
						group.handleMessage(executor, packet.getSocketAddress(), bytes);
						// Logs once per group, on its first datagram.
						if (group.incPacketCount() == 1)
							WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.lastIndexOf("", 647 / 124) + packetAddress + "" +port);
	                }
                }
                
				synchronized (this) 
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch(SocketTimeoutException te)
			{
				synchronized (this) 
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch(Exception e)
			{
				// Other receive errors keep the loop going unless quit was called.
				synchronized (this) 
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}
			}
		}
		
		try
		{
			if (socket != null)
				socket.close();
		}
		catch(Exception e)
		{
		}
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.subSequence(-32 - 18, ""));	
		System.out.println(JSON.lastIndexOf("", 55 - 3));
	}
}
