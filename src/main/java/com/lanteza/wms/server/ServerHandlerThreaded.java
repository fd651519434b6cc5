package com.lanteza.wms.server;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

import com.lanteza.wms.vhost.ThreadPool;

/**
 * Runs the work of a ServerHandler for received messages on a handler thread pool, one message
 * of a session at a time in arrival order. The queue is guarded by the session, as Client.doIdle
 * guards it when it queues an idle pass.
 */
public class ServerHandlerThreaded extends IoHandlerAdapter
{
	private ServerHandler serverHandler = null;
	private ThreadPool threadPool = null;

	public ServerHandlerThreaded(ServerHandler serverHandler, ThreadPool threadPool)
	{
		this.serverHandler = serverHandler;
		this.threadPool = threadPool;
	}

	public ServerHandler getServerHandler()
	{
		return serverHandler;
	}

	public void sessionCreated(IoSession session) throws Exception
	{
		serverHandler.sessionCreated(session);
	}

	public void sessionClosed(IoSession session) throws Exception
	{
		serverHandler.sessionClosed(session);
	}

	public void sessionIdle(IoSession session, IdleStatus status) throws Exception
	{
		// Idle passes go through the same per-session queue as messages.
		messageReceived(session, null);
	}

	public void exceptionCaught(IoSession session, Throwable cause) throws Exception
	{
		serverHandler.exceptionCaught(session, cause);
	}

	public void messageReceived(final IoSession session, final Object message) throws Exception
	{
		final RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(ServerHandler.SESSIONINFO_KEY);
		// Without session info or a pool, the message runs on the calling thread.
		if (sessionInfo == null || threadPool == null)
		{
			serverHandler.messageReceived(session, message);
			return;
		}

		synchronized (session)
		{
			// inHandler above zero means a worker owns the session, so the message is queued for
			// that worker to run in order.
			if (sessionInfo.getInHandler() > 0)
			{
				sessionInfo.addMessageQueue(message);
				return;
			}
			sessionInfo.incInHandler();
		}

		threadPool.execute(new Runnable()
		{
			public void run()
			{
				Object current = message;
				while (true)
				{
					try
					{
						// A runtime exception in one message is printed, and the loop goes on with
						// the next.
						serverHandler.messageReceived(session, current);
					}
					catch (RuntimeException e)
					{
						e.printStackTrace();
					}
					synchronized (session)
					{
						// The empty check and decInHandler happen under the same lock as queuing,
						// so no message is left queued without a worker.
						if (sessionInfo.isMessageQueueEmpty())
						{
							sessionInfo.decInHandler();
							break;
						}
						current = sessionInfo.getFirstMessageQueue();
					}
				}
			}
		});
	}
}
