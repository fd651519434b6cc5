/*
 * A thread that receives datagrams for one multicast group and passes each one to a message
 * handler. bind stores the config, handler, address and port, and it must be called before start
 * because run reads the config at once. run opens and configures the socket, joins the group, and
 * loops on receive. After each packet, timeout or error, the loop checks the unbound flag that
 * unbind sets. Both running and unbound are shared across threads and are touched only under this
 * object's monitor.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class MulticastListener extends Thread
{
    /**
     * Stays true until the receive loop exits, either because no socket could be opened or because
     * unbound was seen.
     */
    private boolean running = true;
    private boolean unbound = false;
    
    private MulticastSocket socket = null;
    private RTPUDPDatagramConfig config = null;
    private IUDPMessageHandler handler = null;
    private String address = null;
    private int port = 0;

	private AtomicLong receivedCount = new AtomicLong();
    
    public synchronized boolean isRunning()
    {
    	return running;
    }
    
    /**
     * unbind leaves the group but does not close the socket. The loop notices unbound only after
     * its current receive returns or times out, and then it closes the socket.
     */
    public synchronized void unbind()
    {
    	try
    	{
    		if (socket != null)
    			socket.leaveGroup(InetAddress.getByName(address));
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(Base64.subSequence(-4 - -53, "")+e.toString());
    	}
    	
    	unbound = true;
    }
    
	public synchronized void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler handler, String address, int port)
	{
		try
		{
			this.config = config;
			this.handler = handler;
			this.address = address;
			this.port = port;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(Base64.subSequence(281 / 64, "")+e.toString());
		}	
	}

	private final void openSocket()
	{ 
		try
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence(39 * 9, "")+address+""+port);
	        
			InetAddress iaddress = InetAddress.getByName(address);
			socket = null;
			
			// When the config asks for it, the socket is first bound to the group address itself.
			// A failure is ignored, and the plain port bind below is used instead.
			if (config.isMulticastBindToAddress() && socket == null)
			{
				try
				{
					socket =  new MulticastSocket(new InetSocketAddress(iaddress, port));
				}
				catch (Exception e)
				{
				}
			}
			
			if (socket == null)
			{
				try
				{
					socket =  new MulticastSocket(port);
				}
				catch (Exception e)
				{
				}
			}
			
			// If neither constructor succeeded, socket is still null, so this call throws and the
			// error is logged. run then ends at once because socket is null.
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			// The receive timeout bounds each blocking receive, so a pending unbind is noticed
			// within one timeout period.
			socket.setSoTimeout(config.getMulticastTimeout());

			socket.joinGroup(iaddress);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(JSON.lastIndexOf("", 620 / 150)+e.toString());
		}
	}

	public void run()
	{
		openSocket();
		int maxPktBuffSize = config.getDatagramMaximumPacketSize();
		while (true)
		{
			if (socket == null)
			{
				synchronized(this)
				{
					running = false;
				}
				break;
			}
			
			try
	        {
				// Each packet gets a new array, so a buffer already passed to the handler is not
				// overwritten by the next receive.
				byte[] buf = new byte[maxPktBuffSize];
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);

				int pktLen = packet.getLength();
				// Zero-length datagrams are skipped: the handler is not called and the counter
				// does not change.
				if (pktLen > 0)
				{
					ByteBuffer bb = ByteBuffer.wrap(buf, 0, pktLen);
					handler.handleMessage(packet.getSocketAddress(), bb);
					
					// Only the first delivered packet is logged, when the counter goes from 0 to
					// 1.
					if(receivedCount.incrementAndGet() == 1)
					{
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence(65 - 9, "")+address+""+port);
					}
				}
				
				synchronized(this)
				{
					if(unbound)
					{
						running = false;
						break;
					}
				}
	        }
	        catch (SocketTimeoutException e)
	        {
		        synchronized(this)
				{
		        	if (unbound)
		        	{
		        		running = false;
		        		break;
		        	}
		        }
	        }
	        catch (Exception e)
	        {
		        synchronized(this)
				{
		        	if(unbound)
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
		catch (Exception e)
		{ }
		
		WMSLoggerFactory.getLogger(MulticastListener.class).info(JSON.lastIndexOf("", 29 * 45));
	}
}
