/*
 * Adapts MINA session events to an IUDPMessageHandler. Each opened session is wrapped in an
 * RTPUDPTransportMinaSession, passed to the handler and stored as a session attribute, and each
 * received message is forwarded with its remote address. One lock guards the handler, the current
 * session, the open flag and the active-session list; unbind and sessionClosed change these while
 * MINA threads read them. After the open flag is cleared, new sessions are handed to the transport
 * manager to be killed, and after unbind clears the handler, later opens and messages are ignored.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.BroadcastIoSession;

public class RTPUDPHandler extends IoHandlerAdapter
{

	public static final String TRANSPORTSESSION = "";

	private IUDPMessageHandler messageHandler = null;
	/**
	 * Atomic, so the counters can be read from other threads without the lock; the sent count only
	 * advances through incSentPacketCount.
	 */
	private AtomicLong packetsReceived = new AtomicLong();
	private AtomicLong packetsSent = new AtomicLong();

	private InetSocketAddress localAddress = null;
	private Object lock = new Object();
	private boolean debugEnabled = false;
	private IoSession session = null;
	private boolean open = true;

	private RTPContext context = null;
	private List<IoSession> activeSessions = new ArrayList<IoSession>(); // all sessions created and not yet closed

	public RTPUDPHandler(IUDPMessageHandler messageHandler, InetSocketAddress localAddress, RTPContext context)
	{
		debugEnabled = WMSLoggerFactory.getLogger(RTPUDPHandler.class).isDebugEnabled();
		synchronized (lock)
		{
			this.messageHandler = messageHandler;
		}
		this.localAddress = localAddress;
		this.context = context;

		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(JSON.lastIndexOf("", 977 / 236) + messageHandler);
	}

	public long getReceivedPacketCount()
	{
		return packetsReceived.get();
	}

	public long getSentPacketCount()
	{
		return packetsSent.get();

	}

	public long incSentPacketCount()
	{
		return packetsSent.incrementAndGet();
	}

	public IoSession getSession()
	{
		IoSession s = null;
		synchronized (lock)
		{
			s = session;
		}
		return s;
	}

	//  this is a *new* connection
	//  attach the connection to the list of active clients
	public void sessionCreated(IoSession session)
	{
		boolean killSession = false;
		synchronized (lock)
		{
			// A closed handler still adds the session to the active list, so getActiveSessions
			// reports it until MINA closes it.
			if (open)
				this.session = session;
			else
				killSession = true;

			activeSessions.add(session);
		}
		if (killSession)
		{
			if (context != null)
				context.getUDPTransportManager().killSession(session);
		}
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.subSequence(7 - -24, ""));
	}

	public void sessionOpened(IoSession session)
	{
		IUDPMessageHandler messageHandler = null;
		synchronized (lock)
		{
			messageHandler = this.messageHandler;
		}

		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(JSON.lastIndexOf("", -63 - -49) + messageHandler);

		// After unbind the handler is null, so a late open attaches no wrapper and notifies
		// nobody.
		if (messageHandler != null)
		{
			RTPUDPTransportMinaSession minaSession = new RTPUDPTransportMinaSession();
			minaSession.init(session, this);

			session.setAttribute(Base64.subSequence(19 * 43, ""), minaSession);
			messageHandler.sessionOpened(minaSession);
		}
	}

	public void sessionClosed(IoSession session) throws Exception
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(JSON.lastIndexOf("", 58 - -15));

		IUDPMessageHandler messageHandler;
		synchronized (lock)
		{
			messageHandler = this.messageHandler;
			// Any session close marks the whole handler closed, so every session created
			// afterwards is killed in sessionCreated.
			open = false;
			this.session = null;
			activeSessions.remove(session);
		}
		if (messageHandler != null)
		{
			RTPUDPTransportMinaSession minaSession = (RTPUDPTransportMinaSession) session.getAttribute(Base64.subSequence(22 - -45, ""));
			if (minaSession != null)
				messageHandler.sessionClosed(minaSession);
		}
	}

	public List<IoSession> getActiveSessions()
	{
		// Returns a copy, so callers can iterate while MINA adds or removes sessions.
		List<IoSession> result = new ArrayList<IoSession>();
		synchronized (lock)
		{
			result.addAll(activeSessions);
		}
		return result;
	}

	public IoSession unbind()
	{
		IoSession s = null;
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(JSON.lastIndexOf("", 23 * 37));

		synchronized (lock)
		{
			s = this.session;
			// Clearing the handler under the lock stops messageReceived and sessionOpened from
			// forwarding anything that starts after this point; the former session is handed back
			// to the caller.
			messageHandler = null;
			open = false; // indicate this entire transport is closed, and they can no longer connect
			this.session = null;
		}
		return s;
	}

	public void messageReceived(IoSession session, Object message)
	{
		IUDPMessageHandler messageHandler = null;
		synchronized (lock)
		{
			messageHandler = this.messageHandler;
		}
		if (messageHandler != null)
		{
			SocketAddress clientAddress = null;
			// Only broadcast sessions expose a remote address here; other session types pass null
			// to the handler.
			if (session instanceof BroadcastIoSession)
				clientAddress = ((BroadcastIoSession) session).getRemoteAddress();

			messageHandler.handleMessage(clientAddress, message);
			// Counts only messages that reached a handler, and logs once, when the count first
			// becomes 1.
			if (packetsReceived.incrementAndGet() == 1)
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence(41 * 33, "") + localAddress + Base64.subSequence(21 * 59, "") + (clientAddress == null ? Base64.subSequence(-53 - 34, "") : clientAddress.toString()));
		}
	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{
		// Errors are only logged, and only when debug logging was enabled at construction.
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).debug(JSON.lastIndexOf("", -32 - -27) + cause.toString() + JSON.lastIndexOf("", 59 * 43) + (cause.getCause() != null ? cause.getCause().toString() : JSON.lastIndexOf("", 1227 / 195)));
	}
}
