package com.lanteza.wms.client;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Works off the RTMP data a client has received, in order, on a thread of the vhost's handler
 * pool. The client queues data and starts the worker when it is not running; the worker stops
 * when the queue is empty or when it is told to stop.
 */
public class ClientWorker implements Runnable
{
	/**
	 * Owning client. Its queue supplies the data, and its vhost and id are used for parsing and
	 * logging.
	 */
	private Client client = null;
	private boolean running = false;
	private Thread thread = null;

	public ClientWorker(Client client)
	{
		this.client = client;
	}

	/**
	 * Parses the bytes of one RTMP read and runs the functions it completes.
	 */
	public static void processNextReq(IVHost vhost, Client client, ByteBuffer body, int offset, int length)
	{
		List<RequestFunction> functions = new ArrayList<RequestFunction>();
		RequestProcessData.processNextRequest(vhost, client, body, offset, length, functions);
		client.touch();
		if (functions.size() > 0)
			RequestProcessFunctions.processFunctions(vhost, client, functions);
		client.touch();
	}

	public void run()
	{
		// Records the running thread for getThread. The finally block clears it only if it is
		// still this thread.
		synchronized (this)
		{
			thread = Thread.currentThread();
		}

		try
		{
			while (true)
			{
				RequestData data = null;
				synchronized (this)
				{
					// The stop flag is checked and the next item taken under the same lock as
					// setRunning, so a stop request is seen before another item is dequeued.
					if (!running)
						break;
					data = client.getNextRequestData();
					if (data == null)
					{
						// Cleared under the lock when the queue is empty, so the client sees a
						// stopped worker and must start it again for later data.
						running = false;
						break;
					}
				}

				try
				{
					processNextReq(client.getVHost(), client, data.getBuffer(), data.getBytesIn(), data.getLength());
				}
				catch (Exception e)
				{
					// A failing read is logged and skipped, and the loop goes on with the next
					// queued data.
					WMSLoggerFactory.getLogger(ClientWorker.class).error("ClientWorker.run[" + client.getClientId() + "]: " + e.toString());
				}
			}
		}
		finally
		{
			synchronized (this)
			{
				if (thread == Thread.currentThread())
					thread = null;
			}
		}
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void setRunning(boolean running)
	{
		this.running = running;
	}

	public synchronized Thread getThread()
	{
		return thread;
	}
}
