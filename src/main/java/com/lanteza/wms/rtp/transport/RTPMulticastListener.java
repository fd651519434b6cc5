/*
 * Runs one multicast group on its own thread, either sending queued datagrams to it or receiving
 * datagrams from it. bind stores the config, handler, group address, port and mode, and must be
 * called before start. run then opens the socket, creates a transport session and passes it to the
 * handler's sessionOpened. Mode 2 only drains the send queue, while any other mode receives
 * datagrams, hands each to the UDP runner and flushes sends in between. unbind leaves the group
 * and sets stopRequested, which the loop checks before it closes the session and the socket.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener extends Thread
{
	/**
	 * One queued outgoing datagram. The buffer is referenced, not copied, so callers must leave it
	 * unchanged until it is sent.
	 */
	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}
	
	/**
	 * Guarded by this object's lock together with stopRequested; run clears it when it exits.
	 */
	private boolean running = true;
	private boolean stopRequested = false;

	private MulticastSocket socket = null;
	
	private RTPUDPDatagramConfig config = null;
	private IUDPMessageHandler messageHandler = null;

	private String address = null;
	private int port = 0;
	private AtomicLong receivedPackets = new AtomicLong();
	private AtomicLong sentPackets = new AtomicLong();
	
	/**
	 * Read only in openSocket, so a change made after the thread has started does not reach the
	 * open socket.
	 */
	private int timeToLive = 63;

	/**
	 * write fills this queue from any thread and the run thread drains it. Access is synchronized
	 * on the list itself, which is also the wait/notify monitor for mode 2.
	 */
	private List<SendMessage> sendQueue = new ArrayList<SendMessage>();

	private UDPRunner udpRunner = new UDPRunner();

	private int mode = 1;
	
	private InetAddress groupAddress = null;
	
	/**
	 * Like timeToLive, applied only in openSocket, so it must be set before start.
	 */
	private InetAddress interfaceAddress = null;

	private String loggingContextStr = "";
	
	public synchronized boolean isRunning()
	{
		return running;
	}
	
	public long getReceivedPacketCount()
	{
		return receivedPackets.get();
	}

	public long getSentPacketCount()
	{
		return sentPackets.get();
	}

	public synchronized void unbind()
	{
		try
		{
			if (socket != null)
				socket.leaveGroup(InetAddress.getByName(address));
			
			long receivedCount = receivedPackets.get();
			long sentCount = sentPackets.get();

			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.lastIndexOf("", 73 - 22)+loggingContextStr+Base64.subSequence(-25 - -56, "") + address + "" + port+JSON.lastIndexOf("", -39 - 16) + sentCount+JSON.lastIndexOf("", 86 + 108) + receivedCount);	

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.subSequence(106 + 120, "") + e.toString());
		}
		finally
		{	
			// Set in finally, so the stop request holds even if leaving the group throws. The
			// thread stops only at its next check, after at most one receive timeout or one-second
			// wait.
			stopRequested = true;
		}
	}
	
	public int getTimeToLive()
	{
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	public synchronized void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler messageHandler, String address, int port, int mode)
	{
		try
		{
			this.config = config;
			this.messageHandler = messageHandler;
			this.address = address;
			this.port = port;
			this.mode = mode;
			// The UDP runner gets this executor and is handed each datagram from the receive loop.
			udpRunner.setExecutor(executor);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.subSequence(19 * 11, "") + e.toString());
		}
	}
	
	private final void openSocket()
	{
		try
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence(5 * 43, "")+loggingContextStr+Base64.subSequence(1148 / 226, "") + address + "" + port);	

			groupAddress = InetAddress.getByName(address);

			socket = null;
			
			// Mode 2 only sends, so the socket binds to any free local port instead of the group's
			// port.
			if (mode == 2)
			{
				if (socket == null)
				{
					try
					{
						socket = new MulticastSocket();
					}
					catch(Exception e)
					{
					}
				}				
			}
			else
			{

				// Binds to the group address when the config asks for it, with a plain port bind
				// below as fallback. Creation errors are swallowed so the fallback can run.
				if (config.isMulticastBindToAddress() && socket == null)
				{
					try
					{
						socket = new MulticastSocket(new InetSocketAddress(groupAddress, port));
					}
					catch(Exception e)
					{
					}
				}
	
				// fallback to non address bind
				if (socket == null)
				{
					try
					{
						socket = new MulticastSocket(port);
					}
					catch(Exception e)
					{
					}
				}				
			}
			
			// If every constructor failed, socket is null and this throws; the catch logs it, and
			// run then finds no socket and ends.
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			socket.setSoTimeout(config.getMulticastTimeout());
			socket.setTimeToLive(timeToLive);
			if (interfaceAddress != null)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence(-31 - 46, "") + interfaceAddress.toString());	
				// setInterface selects the outgoing interface for multicast sends.
				socket.setInterface(interfaceAddress);
			}
			
			String multicastInterfaceAddress = config.getMulticastInterfaceAddress();
			// A configured interface address joins the group on that network interface; otherwise
			// the default interface is used.
			if (multicastInterfaceAddress != null)
			{
				NetworkInterface nif = NetworkInterface.getByInetAddress(InetAddress.getByName(multicastInterfaceAddress));
				InetSocketAddress iaddress = new InetSocketAddress(groupAddress, port);
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(JSON.lastIndexOf("", 27 * 59) + iaddress.toString() + "" +nif.toString());
				socket.joinGroup(iaddress, nif);
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(Base64.subSequence(13 * 25, "") + groupAddress.toString());
				socket.joinGroup(groupAddress);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.lastIndexOf("", 59 - 22) + e.toString());
			e.printStackTrace();
		}
	}

	public void write(byte[] buffer, int offset, int len, SocketAddress destination)
	{
		SendMessage message = new SendMessage();
		message.buffer = buffer;
		message.offset = offset;
		message.len = len;
		message.destination = destination;

		synchronized(sendQueue)
		{
			sendQueue.add(message);
			// notify wakes the mode-2 loop waiting on this queue.
			sendQueue.notify();
		}
	}

	private final void flushSendQueue()
	{
		List<SendMessage> sendQueueCopy = null;
		// Swaps the queue out under its lock and sends outside it, so writers are not blocked by
		// socket I/O.
		synchronized(sendQueue)
		{
			if (sendQueue.size() > 0)
			{
				sendQueueCopy = new ArrayList<SendMessage>();
				sendQueueCopy.addAll(sendQueue);
				sendQueue.clear();
			}
		}
		if (sendQueueCopy == null)
			return;
		
		Iterator<SendMessage> it = sendQueueCopy.iterator();
		while(it.hasNext())
		{
			SendMessage message = it.next();
			try
			{
				// Counted before send, so the count includes sends that failed; errors are dropped
				// and the rest of the batch is still sent.
				sentPackets.incrementAndGet();
				// Every datagram is addressed to the joined group address and port.
				DatagramPacket packet = new DatagramPacket(message.buffer, message.offset,	message.len, groupAddress, port); 
				socket.send(packet);
			}
			catch(Exception e)
			{
			}
		}
	}
	
	@Override
	public void run()
	{
		openSocket();

		RTPMulticastTransportSession session = new RTPMulticastTransportSession();
		session.init(this);
		
		// The handler gets the session even when no socket could be opened; sessionClosed follows
		// once run ends.
		messageHandler.sessionOpened(session);
		
		if (socket != null)
		{
			if (mode == 2)
			{
				while(true)
				{
					try
					{
						synchronized(sendQueue)
						{
							// Waits up to 1000 ms, or until write notifies, so a stop request is
							// seen within about a second.
							if (sendQueue.size() <= 0)
								sendQueue.wait(1000);
						}
					}
					catch(Exception e)
					{
						// An interrupted wait lands here; unless a stop was requested, the loop
						// still flushes and continues.
						synchronized (this) 
						{
							if (stopRequested)
							{
								running = false;
								break;
							}
						}
					}
					
					flushSendQueue();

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
			else
			{
				int bufferSize = config.getDatagramMaximumPacketSize();
				
				while(true)
				{
					try
					{
		                // ByteBuffer.wrap shares the array instead of copying it, so a new array
		                // per datagram keeps bytes already handed off intact.
		                byte[] buff = new byte[bufferSize];
		                DatagramPacket packet  = new DatagramPacket( buff, bufferSize );
		                socket.receive( packet );
		                
		                int bufferRead = packet.getLength();
		                
		                if (bufferRead > 0)
		                {
		                	ByteBuffer bytes = ByteBuffer.wrap(buff, 0, bufferRead);
		                	udpRunner.handleMessage(packet.getSocketAddress(), messageHandler, bytes);
		                	// Logs once, on the first datagram received.
		                	if (receivedPackets.incrementAndGet() == 1)
		        				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.lastIndexOf("", 46 - -1) + address + "" +port);		                	
		                }
		                
		            	flushSendQueue();
		            	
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
		            	flushSendQueue();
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
			}
		}
		else
		{
			// running must also be cleared when no socket exists, so that isRunning reports the
			// thread as finished.
			synchronized(this)
			{
				running = false;
			}
		}
		
		try
		{
			if (session != null)
				messageHandler.sessionClosed(session);

			session = null;
			
			if (socket != null)
				socket.close();
		}
		catch(Exception e)
		{
		}
		
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(JSON.lastIndexOf("", 284 / 68));
	}

	public InetAddress getInterfaceAddress()
	{
		return interfaceAddress;
	}

	public void setInterfaceAddress(InetAddress interfaceAddress)
	{
		this.interfaceAddress = interfaceAddress;
	}
	
	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}
}
