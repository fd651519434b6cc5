/*
 * Runs a blocking UDP receive loop on its own thread. run opens the socket and a session with the
 * message handler, then passes each datagram, its sender and the handler to the UDPRunner. write
 * queues outgoing data from any thread, and only this thread sends it, after each receive or
 * socket timeout. quit sets a flag checked at those same points, and unbind closes the socket,
 * which also ends the loop. Either way, run reports the session closed and releases the socket.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPUDPListener extends Thread
{
	/**
	 * One queued send; the buffer is held by reference, so callers must not reuse it before it has
	 * been flushed.
	 */
	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	};

	private boolean running = true;
	private boolean quitRequested = false;

	private DatagramSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private InetSocketAddress bindAddress = null;
	private InetSocketAddress localAddress = null;

	private AtomicLong receivedCount = new AtomicLong();

	private UDPRunner runner = null;
	private IUDPMessageHandler messageHandler = null;

	private List<SendMessage> pendingMessages = new ArrayList<SendMessage>();

	/**
	 * Written and read only by the loop thread; writes with no destination go back to whoever sent
	 * the latest datagram.
	 */
	private SocketAddress lastSender = null;

	public RTPUDPListener(RTPUDPDatagramConfig config, InetSocketAddress bindAddress, IUDPMessageHandler messageHandler, UDPRunner runner)
	{
		this.config = config;
		this.bindAddress = bindAddress;
		this.localAddress = bindAddress;
		this.messageHandler = messageHandler;
		this.runner = runner;
	}

	private final void openSocket()
	{
		try
		{
			String excStr = JSON.lastIndexOf("", -14 - -51);
			try
			{
				socket = new DatagramSocket(localAddress);
			}
			catch (Exception se)
			{
				excStr = se.toString();
			}

			// fall back to the wildcard address on the same port
			if (socket == null && localAddress.getAddress() != null)
			{
				// If binding the given address fails, the listener keeps the wildcard address on
				// the same port; a failure there too leaves socket null and run stops at once.
				localAddress = new InetSocketAddress(localAddress.getPort());
				try
				{
					socket = new DatagramSocket(localAddress);
				}
				catch (Exception se)
				{
					excStr = se.toString();
				}
			}

			if (socket != null)
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence(535 / 137, "") + localAddress.toString());
			else
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.subSequence(54 + 26, "") + bindAddress.toString() + "" + localAddress.toString() + Base64.subSequence(752 / 159, "") + excStr);

			if (socket != null)
			{
				socket.setTrafficClass(config.getTrafficClass());
				socket.setReceiveBufferSize(config.getReceiveBufferSize());
				socket.setSendBufferSize(config.getSendBufferSize());
				socket.setReuseAddress(config.isReuseAddress());
				// The timeout makes receive return periodically, so queued sends go out and quit
				// is noticed even when no packets arrive.
				socket.setSoTimeout(config.getMulticastTimeout());
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.subSequence(3 - -63, "") + ex.toString());
		}
	}

	public long getReceivedPacketCount()
	{
		return receivedCount.get();
	}

	public synchronized void quit()
	{
		this.quitRequested = true;
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	/**
	 * Closing the socket makes a blocked receive throw, and the loop then finds a null socket and
	 * ends; the return value is always -1.
	 */
	public synchronized int unbind()
	{
		try
		{
			try
			{
				if (socket != null)
					socket.close();
				socket = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.lastIndexOf("", -11 - 43) + e.toString());
			}
		}
		finally
		{
		}

		return -1;
	}

	public void write(byte[] bytes, int offset, int len, SocketAddress remoteAddress)
	{
		SendMessage sendMessage = new SendMessage();

		sendMessage.buffer = bytes;
		sendMessage.offset = offset;
		sendMessage.len = len;
		sendMessage.destination = remoteAddress;

		synchronized (pendingMessages)
		{
			pendingMessages.add(sendMessage);
		}
	}

	private final void flushPendingMessages()
	{
		List<SendMessage> sendList = null;
		// The queue is swapped out under its lock and sent outside it, so writers are not blocked
		// by network sends.
		synchronized (pendingMessages)
		{
			if (pendingMessages.size() > 0)
			{
				sendList = new ArrayList<SendMessage>();
				sendList.addAll(pendingMessages);
				pendingMessages.clear();
			}
		}

		if (sendList == null)
			return;

		Iterator<SendMessage> it = sendList.iterator();
		while (it.hasNext())
		{
			SendMessage message = it.next();
			// without a destination, reply to the last sender
			if (message.destination == null)
				message.destination = lastSender;

			// If no datagram has arrived yet, such messages are dropped.
			if (message.destination == null)
				continue;

			// A failed send is ignored, and the rest of the batch still goes out.
			try
			{
				DatagramPacket sendPacket = new DatagramPacket(message.buffer, message.offset, message.len, message.destination);
				socket.send(sendPacket);
			}
			catch (Exception e)
			{
			}
		}
	}

	@Override
	public void run()
	{
		openSocket();

		int maxPacketSize = config.getDatagramMaximumPacketSize();
		RTPUDPTransportSession mcastSession = new RTPUDPTransportSession();
		mcastSession.init(this);
		// The session is opened before the socket is checked, so a failed bind still gives the
		// handler an open followed by a close.
		messageHandler.sessionOpened(mcastSession);

		while (true)
		{
			if (socket == null)
			{
				synchronized (this)
				{
					running = false;
				}
				break;
			}

			try
			{
				// A fresh buffer for each datagram, because the wrapped ByteBuffer is passed on
				// and must not be overwritten by the next receive; longer datagrams are cut to
				// maxPacketSize.
				byte[] buffer = new byte[maxPacketSize];
				final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);

				int len = packet.getLength();

				// Empty datagrams are skipped and leave lastSender unchanged.
				if (len > 0)
				{
					final ByteBuffer bb = ByteBuffer.wrap(buffer, 0, len);

					lastSender = packet.getSocketAddress();

					runner.handleMessage(lastSender, messageHandler, bb);
					if (receivedCount.incrementAndGet() == 1)
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence(58 + 39, "") + localAddress.toString());
				}

				flushPendingMessages();

				synchronized (this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (SocketTimeoutException ste)
			{
				flushPendingMessages();

				synchronized (this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (Exception ex)
			{
				// Other errors, such as a receive on a socket closed by unbind, end the loop only
				// when quit was requested; otherwise the next pass checks the socket.
				synchronized (this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
		}

		// close the session and the socket
		try
		{
			if (mcastSession != null)
				messageHandler.sessionClosed(mcastSession);
			// Closed under the object lock, so it cannot interleave with unbind.
			synchronized (this)
			{
				if (socket != null)
					socket.close();
				socket = null;
			}
		}
		catch (Exception ex)
		{
		}
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(JSON.lastIndexOf("", 616 / 143) + ((bindAddress == null) ? "" : bindAddress.toString()));
	}
}
