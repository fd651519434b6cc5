/*
 * Tracks every network session of one vhost in a holder keyed by the session object. addSession
 * records a start time; notifySessionOpen, once the protocol is known, picks the matching idle
 * checker and registers it with the vhost's idle workers, and removeSession unregisters it.
 * getUnidentifiedSessions finds sessions still lacking a checker, and the other methods total or
 * maximize MINA write and read queue figures over a snapshot of the keys.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.common.support.SessionSupport;

public class VHostSessionMap
{
	private IVHost vhost = null;

	/**
	 * Keys are the session objects; addSession casts them to BaseIoSession, which lets the
	 * statistics methods treat every key as an IoSession.
	 */
	private Map<Object, VHostSessionHolder> sessionHolders = new HashMap<Object, VHostSessionHolder>();

	public VHostSessionMap(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * An argument that is not a BaseIoSession throws ClassCastException before anything is stored.
	 */
	public synchronized void addSession(Object session)
	{
		VHostSessionHolder sessionHolder = new VHostSessionHolder();
		sessionHolder.session = (BaseIoSession)session;
		sessionHolder.vhost = this.vhost;
		sessionHolder.startTime = System.currentTimeMillis();
		sessionHolders.put(session, sessionHolder);
	}

	/**
	 * Holders are copied under the lock and tested outside it; returns null, not an empty list,
	 * when nothing matches.
	 */
	public List<Object> getUnidentifiedSessions(int maxAge)
	{
		List<Object> ret = null;
		List<VHostSessionHolder> vhSessions = new ArrayList<VHostSessionHolder>();
		synchronized (this)
		{
			vhSessions.addAll(sessionHolders.values());
		}

		long currentTime = System.currentTimeMillis();

		// A session opened with an unrecognized protocol has startTime -1 but no checker, so it is
		// reported at once; one never opened and started at 1000 qualifies with maxAge 5000 from
		// 6001 on.
		for (VHostSessionHolder vhSession : vhSessions)
		{
			// sessions without an idle handler that are either already opened or older than maxAge
			if (vhSession.idleNotify == null && (vhSession.startTime < 0 || (currentTime - vhSession.startTime) > maxAge))
			{
				if (ret == null)
					ret = new ArrayList<Object>();
				ret.add(vhSession.session);
			}
		}

		return ret;
	}

	public synchronized void removeSession(Object session)
	{
		VHostSessionHolder sessionHolder = sessionHolders.remove(session);
		if (sessionHolder != null && sessionHolder.idleNotify != null)
			vhost.getIdleWorkers().unregisterIdleClient(sessionHolder.idleNotify);
	}

	public synchronized void notifySessionOpen(Object session, int protocol, IClient client)
	{
		VHostSessionHolder sessionHolder = sessionHolders.get(session);
		if (sessionHolder != null)
		{
			// Once a checker is set, later calls do nothing; an unrecognized protocol leaves it
			// null, so a later call can still assign one.
			if (sessionHolder.idleNotify == null)
			{
				// -1 marks the session as opened for getUnidentifiedSessions.
				sessionHolder.startTime = -1;
				IIdleNotify idleNotify = null;

				switch (protocol)
				{
					case 1:
					case 4:
						idleNotify = new VHostSessionIdleRTMP(sessionHolder);
						break;

					case 3:
					case 32:
					case 33:
						idleNotify = new VHostSessionIdleHTTP(sessionHolder);
						break;

					case 34:
					case 38:
						idleNotify = new VHostSessionIdleRTSP(sessionHolder);
						break;

					case 40:
						idleNotify = new VHostSessionIdleSIP(sessionHolder);
						break;

					case 37:
						idleNotify = new VHostSessionIdleHTTPStreamer(sessionHolder);
						break;

					case 16:
						idleNotify = new VHostSessionIdleMediaCaster(sessionHolder);
						break;

					case 17:
						idleNotify = new VHostSessionIdleNetConnection(sessionHolder);
						break;

					default:
						break;
				}

				synchronized (sessionHolder)
				{
					sessionHolder.client = (Client)client;
					sessionHolder.protocol = protocol;
					sessionHolder.idleNotify = idleNotify;
				}
				// Registration follows the field writes, so a checker run by the workers already
				// has the client and protocol.
				if (idleNotify != null)
					vhost.getIdleWorkers().registerIdleClient(idleNotify);
			}
		}
	}

	public synchronized List<Object> getSessions()
	{
		return new ArrayList<Object>(sessionHolders.keySet());
	}

	public long getScheduledWriteMaxSessionBytes()
	{
		long ret = 0;

		List<Object> sessions = null;
		synchronized (this)
		{
			// Keys are copied under the lock and MINA is queried outside it, so per-session calls
			// do not block adding or removing sessions.
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}
		if (sessions != null)
		{
			for (IoSession session : (List<IoSession>)(List<?>)sessions)
			{
				int bytes = session.getScheduledWriteBytes();
				if (bytes > ret)
					ret = bytes;
			}
		}

		return ret;
	}

	/**
	 * Returns the client id of the session with the most scheduled write bytes; the strict test
	 * keeps the first of a tie, so bytes 100, 300, 300 give the second session's id. Yields 0 if
	 * every count is 0 or the top session has no info attribute.
	 */
	public int getScheduledWriteMaxSessionClientId()
	{
		int ret = 0;
		long count = 0;

		List<Object> sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}
		if (sessions != null)
		{
			for (IoSession session : (List<IoSession>)(List<?>)sessions)
			{
				int bytes = session.getScheduledWriteBytes();
				if (bytes > count)
				{
					RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.lastIndexOf("", 31 * 47 ));
					if (sessionInfo != null)
						ret = sessionInfo.getClientId();
					else
						ret = 0;
					count = bytes;
				}
			}
		}

		return ret;
	}

	public long getScheduledReadMaxSessionBytes()
	{
		long ret = 0;

		List<Object> sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}
		if (sessions != null)
		{
			for (IoSession session : (List<IoSession>)(List<?>)sessions)
			{
				// Largest count of bytes waiting to be read on any one session, as SessionSupport
				// reports it.
				long bytes = SessionSupport.getMessageBytesWaiting(session);
				if (bytes > ret)
					ret = bytes;
			}
		}

		return ret;
	}

	public long getScheduledWriteSessions()
	{
		long ret = 0;

		List<Object> sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}
		if (sessions != null)
		{
			for (IoSession session : (List<IoSession>)(List<?>)sessions)
				if (session.getScheduledWriteRequests() > 0)
					ret++;
		}

		return ret;

	}

	public long getScheduledWriteRequests()
	{
		long ret = 0;

		List<Object> sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}
		if (sessions != null)
		{
			for (IoSession session : (List<IoSession>)(List<?>)sessions)
				ret += session.getScheduledWriteRequests();
		}

		return ret;
	}

	public long getScheduledWriteBytes()
	{
		long ret = 0;

		List<Object> sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}
		if (sessions != null)
		{
			for (IoSession session : (List<IoSession>)(List<?>)sessions)
				ret += session.getScheduledWriteBytes();
		}

		return ret;
	}

	public long getWaitingReadBytes()
	{
		long ret = 0;

		List<Object> sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}
		if (sessions != null)
		{
			// Totals the bytes waiting to be read across all sessions.
			for (IoSession session : (List<IoSession>)(List<?>)sessions)
				ret += SessionSupport.getMessageBytesWaiting(session);
		}

		return ret;
	}

}
