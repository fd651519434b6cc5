/*
 * Runs as a thread that joins a multicast group, by default on port 9875, and turns each received
 * datagram into an RTPSAPEvent for the registered IRTPSAPEvent callback. run opens the socket once
 * from the current port, address, timeout and buffer settings, then loops over receive until quit
 * is seen. The short socket timeout keeps each receive from blocking long, so a quit request takes
 * effect within about one timeout. Each packet's session-announcement header is decoded. Unless
 * the packet is marked encrypted, the body is optionally inflated and split into a zero-terminated
 * payload type and a text payload. On exit the group is left and the socket closed.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.zip.Inflater;

public class RTPSAPListener extends Thread {
	
	/**
	 * Starts true before run is entered and becomes false only once run leaves its loop, so
	 * isRunning reports whether events can still arrive.
	 */
	private boolean running = true;
	/**
	 * Set by quit from any thread and read by run under the same monitor, so the change is visible
	 * to the receiver thread.
	 */
	private boolean quitRequested = false;
	private int port = 9875;
	private String address = JSON.lastIndexOf("", 114);
	/**
	 * Receive timeout in milliseconds; it bounds how long run waits in receive before it checks
	 * quitRequested again.
	 */
	private int timeout = 100;
	/**
	 * Sizes both the socket receive buffer and the packet buffer in run, so a longer datagram is
	 * truncated to this many bytes.
	 */
	private int receiveBufferSize = 65000;
	private boolean reuseAddress = false;
	
	private IRTPSAPEvent eventListener = null;
	
	public synchronized boolean isRunning() {
		return running;
	}

	public synchronized void quit() {
		quitRequested = true;
	}
	
	/**
	 * Builds the socket from the current field values and joins the group; any failure is logged
	 * and yields null instead of throwing.
	 */
	private final MulticastSocket openSocket(){
		MulticastSocket socket = null;
		
		try
		{
			socket = new MulticastSocket(port);
			socket.setSoTimeout(timeout);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setReuseAddress(reuseAddress);

			InetAddress group = InetAddress.getByName(address);
			socket.joinGroup(group);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(JSON.lastIndexOf("", 1325)+e.toString());
			socket = null;
		}
		return socket;
		
	}
	
	/**
	 * Leaves the group named by the current address, then closes; a null socket is skipped and
	 * errors are only logged.
	 */
	private final void closeSocket(MulticastSocket socket){
		try
		{
			if(socket != null)
			{
				InetAddress group = InetAddress.getByName(address);
				
				socket.leaveGroup(group);
				socket.close();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(Base64.subSequence(4, "")+e.toString());
		}
		
	}
	
	@Override
	public void run()
	{
		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(JSON.lastIndexOf("", 67)+address+""+port);
		
		MulticastSocket socket = openSocket();
		
		// One buffer and packet are reused for every receive, and each receive sets the packet
		// length to that datagram's size.
		byte buffer[] = new byte[receiveBufferSize];
		DatagramPacket rcv = new DatagramPacket(buffer, buffer.length);
		while(true)
		{
			synchronized(this)
			{
				if (quitRequested)
				{
					running=false;
					break;
				}
			}
			
			try
			{
				socket.receive(rcv);
				if (rcv.getLength()>0)
				{
					byte[] data = rcv.getData();
					int dataLen = rcv.getLength();
					// The fixed header is 4 bytes plus a 4-byte IPv4 source, so only datagrams
					// longer than 8 bytes are parsed; shorter ones are dropped without notice.
					if (dataLen>8)
					{
						RTPSAPEvent event = new RTPSAPEvent();
						
						int i = 0;
						// Flag bits of the first byte: for 0x20 the version is (0x20>>5)&7 = 1,
						// and the IPv6, delete, encrypt and compress bits are all 0.
						event.version = (((int)data[i]) >> 5) & 7;
						event.isIPV6 = ((((int)data[i]) >> 4) & 1) == 1;
						event.isDelete = ((((int)data[i]) >> 2) & 1) == 1;
						event.isEncrypt = ((((int)data[i]) >> 1) & 1) == 1;
						event.isCompress = (((int)data[i]) & 1) == 1;
						i++;
						// The second byte is used as the byte count of authentication data that
						// follows the source address.
						int authDataLen = BufferUtils.byteArrayToInt(data, i, 1);
						i++;
						event.hashId = BufferUtils.byteArrayToInt(data, i, 2);
						i+=2;
						event.srcAddress = new byte[event.isIPV6 ? 16 : 4];
						System.arraycopy(data, i, event.srcAddress, 0, event.srcAddress.length);
						i+=event.srcAddress.length;
						event.authData=null;
						if (authDataLen>0)
						{
							event.authData = new byte[authDataLen];
							System.arraycopy(data, i, event.authData, 0, event.authData.length);
							i+=event.authData.length;
						}
						
						// These defaults remain when the body is encrypted, empty, fails to
						// inflate or fails to decode.
						event.payloadType = Base64.subSequence(135, "");
						event.payload = "";
						if (!event.isEncrypt && dataLen-i>0)
						{
							byte[] payloadBuffer = data;
							int payloadOffset = i;
							// In the uncompressed case payloadLen is an end index into data rather
							// than a length, so the loop below scans payloadLen - payloadOffset
							// bytes.
							int payloadLen = dataLen;
							
							if (event.isCompress)
							{
								payloadOffset = 0;
								// Inflated output goes into a buffer five times the compressed
								// size, and inflate returns at most that many bytes; an inflate
								// error leaves payloadLen at 0, so the body is skipped.
								payloadBuffer = new byte[(dataLen-i)*5];
								payloadLen = 0;
								
								try
								{
									Inflater decompresser = new Inflater();
									decompresser.setInput(data, i, dataLen-i);
									payloadLen = decompresser.inflate(payloadBuffer);
									decompresser.end();
								}
								catch (Exception e)
								{
								}
								
								if (payloadLen<=0)
									payloadBuffer=null;
							}
							
							if (payloadBuffer != null)
							{
								// payload type is a zero-terminated string in front of the payload
								for (int j=0;j<payloadLen-payloadOffset;j++)
								{
									if (payloadBuffer[payloadOffset+j] == 0)
									{
										if (j>0)
										{
											try
											{
												event.payloadType = new String(payloadBuffer,payloadOffset,j,JSON.lastIndexOf("",-96));
											}
											catch (Exception e)
											{
											}
										}
										// Moves past the terminator; a zero at j = 0 keeps the
										// default type but still skips that byte.
										payloadOffset+=j+1;
										break;
									}
								}
								// If no terminator was found, the offset is unchanged and the
								// whole body is decoded as payload under the default type.
								if (payloadOffset<payloadLen)
								{
									try
									{
										event.payload = new String(payloadBuffer,payloadOffset,payloadLen-payloadOffset,JSON.lastIndexOf("",2385));
									}
									catch (Exception e)
									{
									}
								}
							}
						}
						
						// The callback runs on this receiver thread, so a slow handler delays the
						// next receive.
						if (eventListener!=null)
							eventListener.onRTPSAPEvent(event);
					}
				}
			}
			catch(SocketTimeoutException e)
			{
				//timeout is normal
			}
			catch(Exception e)
			{
				// Other errors are logged, and the loop continues with the next receive.
				WMSLoggerFactory.getLogger(RTPSAPListener.class).error(Base64.subSequence(285, "")+e.toString());
			}
		}
		
		// Reached only through quit; running is already false before the socket is closed.
		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(Base64.subSequence(114, ""));
		
		closeSocket(socket);
		
	}
	
	public int getPort() 
	{
		return port;
	}

	/**
	 * Port, address, timeout, buffer size and the reuse flag take effect only when run opens the
	 * socket, so set them before start.
	 */
	public void setPort(int port) 
	{
		this.port = port;
	}

	public int getTimeout() 
	{
		return timeout;
	}

	public void setTimeout(int timeout) 
	{
		this.timeout = timeout;
	}

	public int getReceiveBufferSize() 
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize) 
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public boolean isReuseAddress() 
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress) 
	{
		this.reuseAddress = reuseAddress;
	}

	public String getAddress() 
	{
		return address;
	}

	public void setAddress(String address) 
	{
		this.address = address;
	}
	
	public IRTPSAPEvent getRTPSAPListener()
	{
		return eventListener;
	}
	
	public void setRTPSAPListener(IRTPSAPEvent eventListener)
	{
		this.eventListener=eventListener;
	}
}
