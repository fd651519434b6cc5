/*
 * Stand-in, written for this project: the session, acceptor, config and SSL filter members that
 * the server's MINA build adds, done here with MINA 1.0.7's public API. Write listeners and write
 * ids are driven by a small filter that is put at the end of a session's chain the first time they
 * are needed. Not part of the MINA release.
 */
package org.apache.mina.common.support;

import java.net.SocketAddress;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.SSLFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;

public class SessionSupport
{
	public static final String FILTERNAME = "writeListenerFilter";
	private static final String TRACKER = SessionSupport.class.getName() + ".tracker";

	private static final AtomicLong nextWriteId = new AtomicLong();
	private static final Object installLock = new Object();
	private static final WriteListenerFilter filter = new WriteListenerFilter();

	private static class PendingWrite
	{
		final IoFilter.WriteRequest writeRequest;
		final long writeId;
		final long size;

		PendingWrite(IoFilter.WriteRequest writeRequest, long writeId, long size)
		{
			this.writeRequest = writeRequest;
			this.writeId = writeId;
			this.size = size;
		}
	}

	private static class WriteTracker
	{
		final List<IWriteListener> listeners = new CopyOnWriteArrayList<IWriteListener>();
		final LinkedList<PendingWrite> pending = new LinkedList<PendingWrite>();
	}

	/**
	 * Gives each write request the next write id and tells the listeners it was queued; when its
	 * message is sent, tells them it was written and completed. MINA 1.0.7 shows no partial writes
	 * at this level, so a buffer's bytes are reported once, as it completes (0 for other messages).
	 */
	private static class WriteListenerFilter extends IoFilterAdapter
	{
		public void filterWrite(NextFilter nextFilter, IoSession session, IoFilter.WriteRequest writeRequest) throws Exception
		{
			WriteTracker tracker = (WriteTracker) session.getAttribute(TRACKER);
			if (tracker != null)
			{
				long writeId = nextWriteId.getAndIncrement();
				Object message = writeRequest.getMessage();
				long size = message instanceof ByteBuffer ? ((ByteBuffer) message).remaining() : 0;
				WriteRequestSupport.setWriteId(writeRequest, writeId);
				synchronized (tracker)
				{
					tracker.pending.add(new PendingWrite(writeRequest, writeId, size));
				}
				for (IWriteListener listener : tracker.listeners)
					listener.onQueWriteRequest(writeRequest);
			}
			nextFilter.filterWrite(session, writeRequest);
		}

		public void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception
		{
			WriteTracker tracker = (WriteTracker) session.getAttribute(TRACKER);
			if (tracker != null)
			{
				PendingWrite done = null;
				synchronized (tracker)
				{
					Iterator<PendingWrite> iter = tracker.pending.iterator();
					while (iter.hasNext())
					{
						PendingWrite pendingWrite = iter.next();
						if (pendingWrite.writeRequest.getMessage() == message)
						{
							iter.remove();
							done = pendingWrite;
							break;
						}
					}
				}
				if (done != null)
				{
					for (IWriteListener listener : tracker.listeners)
					{
						listener.onWriteWriteRequest(done.writeRequest, done.size);
						listener.onCompleteWriteRequest(done.writeRequest);
					}
				}
			}
			nextFilter.messageSent(session, message);
		}
	}

	private static WriteTracker getTracker(IoSession session, boolean create)
	{
		WriteTracker tracker = (WriteTracker) session.getAttribute(TRACKER);
		if (tracker == null && create)
		{
			synchronized (installLock)
			{
				tracker = (WriteTracker) session.getAttribute(TRACKER);
				if (tracker == null)
				{
					tracker = new WriteTracker();
					session.setAttribute(TRACKER, tracker);
					IoFilterChain chain = session.getFilterChain();
					if (!chain.contains(FILTERNAME))
						chain.addLast(FILTERNAME, filter);
				}
			}
		}
		return tracker;
	}

	public static void addWriteListener(IoSession session, IWriteListener listener)
	{
		WriteTracker tracker = getTracker(session, true);
		if (!tracker.listeners.contains(listener))
			tracker.listeners.add(listener);
	}

	public static void clearWriteListeners(IoSession session)
	{
		WriteTracker tracker = getTracker(session, false);
		if (tracker != null)
			tracker.listeners.clear();
	}

	/**
	 * Id of the oldest write request on the session not yet sent, or -1 if there is none. Writes
	 * are tracked from the first call of this or addWriteListener on.
	 */
	public static long getFirstWriteRequestId(IoSession session)
	{
		WriteTracker tracker = getTracker(session, true);
		synchronized (tracker)
		{
			return tracker.pending.isEmpty() ? -1L : tracker.pending.getFirst().writeId;
		}
	}

	/**
	 * Bytes queued on the session and not yet written.
	 */
	public static long getMessageBytesWaiting(IoSession session)
	{
		return session.getScheduledWriteBytes();
	}

	/**
	 * MINA 1.0.7 counts idle time in whole seconds: the time is rounded up.
	 */
	public static void setIdleTimeInMillis(IoSession session, IdleStatus status, int idleTimeMillis)
	{
		session.setIdleTime(status, idleTimeMillis <= 0 ? 0 : (idleTimeMillis + 999) / 1000);
	}

	/**
	 * MINA 1.0.7 sizes its read buffer itself and has no setting for it; the nearest one is the
	 * socket receive buffer, which is raised to at least the read buffer size.
	 */
	public static int getReadBufferSize(SocketSessionConfig config)
	{
		return config.getReceiveBufferSize();
	}

	public static void setReadBufferSize(SocketSessionConfig config, int readBufferSize)
	{
		if (readBufferSize > config.getReceiveBufferSize())
			config.setReceiveBufferSize(readBufferSize);
	}

	/**
	 * MINA 1.0.7 cannot stop accepting on an address and keep it: the address is unbound, and
	 * the sessions on it are closed if its acceptor config says to disconnect on unbind.
	 */
	public static void suspend(SocketAcceptor acceptor, SocketAddress address)
	{
		acceptor.unbind(address);
	}

	/**
	 * MINA 1.0.7's SSL filter sets the session's SSL session once the handshake has finished.
	 */
	public static boolean isHandshakeComplete(SSLFilter sslFilter, IoSession session)
	{
		return sslFilter.getSSLSession(session) != null;
	}
}
