/*
 * Queues messages under the queue's own monitor and uses the running flag so only one run loop
 * drains the queue at a time. The caller that sets running submits this to the executor, or runs
 * it inline when there is no executor. run clears running inside the same lock that finds the
 * queue empty, so a message added afterwards starts a new drain.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

/**
 * Hands datagrams to their senders on the transport thread pool. Messages are sent one at a time
 * and in the order they were queued.
 */
public class UDPSender implements Runnable
{
	/**
	 * Holds the caller's array reference as given, so its contents must stay unchanged until the
	 * message is sent.
	 */
	class PendingMessage
	{
		IUDPSender sender = null;
		byte[] bytes = null;
		int offset = 0;
		int size = 0;

		PendingMessage(IUDPSender sender, byte[] bytes, int offset, int size)
		{
			this.sender = sender;
			this.bytes = bytes;
			this.offset = offset;
			this.size = size;
		}
	}

	private Executor executor = null;
	private LinkedList<PendingMessage> queue = new LinkedList<PendingMessage>();
	private boolean running = false;

	public UDPSender(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(IUDPSender sender, byte[] bytes, int offset, int size)
	{
		boolean start = false;
		synchronized(queue)
		{
			queue.add(new PendingMessage(sender, bytes, offset, size));
			if (!running)
			{
				running = true;
				start = true;
			}
		}

		if (start)
		{
			if (executor == null)
				run();
			else
			{
				try
				{
					executor.execute(this);
				}
				catch(Exception e)
				{
					// Clearing running lets a later message start a new drain. Messages already
					// queued wait until then.
					synchronized(queue)
					{
						running = false;
					}
					WMSLoggerFactory.getLogger(UDPSender.class).error("UDPSender.handleMessage: " + e.toString());
				}
			}
		}
	}

	public void run()
	{
		while(true)
		{
			PendingMessage message = null;
			synchronized(queue)
			{
				if (queue.isEmpty())
				{
					running = false;
					break;
				}
				message = queue.removeFirst();
			}

			try
			{
				// A failing sender is logged and the loop moves on to the next message.
				message.sender.handleSendMessage(message.bytes, message.offset, message.size);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(UDPSender.class).error("UDPSender.run: " + e.toString());
			}
		}
	}
}
