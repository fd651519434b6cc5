/*
 * Delivers UDP messages to their handlers. With no executor set, a message is handled inline on
 * the caller's thread. Otherwise messages go into a queue that a single executor task drains, so
 * queued messages are handled one at a time in arrival order.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;
import java.util.LinkedList;
import java.util.concurrent.Executor;

public class UDPRunner implements Runnable
{
	class UDPMessage
	{
		SocketAddress socketAddress = null;
		IUDPMessageHandler handler = null;
		Object message = null;

		UDPMessage(SocketAddress socketAddress, IUDPMessageHandler handler, Object message)
		{
			this.socketAddress = socketAddress;
			this.handler = handler;
			this.message = message;
		}
	}

	private Executor executor = null;
	private LinkedList<UDPMessage> queue = new LinkedList<UDPMessage>();
	/**
	 * True from the moment a run is submitted until a run finds the queue empty under the lock; a
	 * message added after that submits a new run.
	 */
	private boolean scheduled = false;

	public Executor getExecutor()
	{
		return executor;
	}

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(SocketAddress socketAddress, IUDPMessageHandler handler, Object message)
	{
		if (handler == null)
			return;

		if (executor == null)
		{
			handler.handleMessage(socketAddress, message);
			return;
		}

		boolean schedule = false;
		synchronized(queue)
		{
			queue.add(new UDPMessage(socketAddress, handler, message));
			if (!scheduled)
			{
				scheduled = true;
				schedule = true;
			}
		}

		if (schedule)
			executor.execute(this);
	}

	public void run()
	{
		while(true)
		{
			UDPMessage udpMessage = null;
			synchronized(queue)
			{
				udpMessage = queue.poll();
				if (udpMessage == null)
				{
					scheduled = false;
					break;
				}
			}

			// A handler that throws is logged, and draining continues with the next message.
			try
			{
				udpMessage.handler.handleMessage(udpMessage.socketAddress, udpMessage.message);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(UDPRunner.class).error("UDPRunner.run: "+e.toString());
			}
		}
	}
}
