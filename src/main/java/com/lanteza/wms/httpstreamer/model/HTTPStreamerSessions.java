/*
 * Keeps the live HTTP streaming sessions by id, together with a two-way map between HTTP origin
 * ids and session ids that outlives the session for up to an hour. Session ids come from the
 * server's client id generator and return to it when a session is removed, or, for origin
 * sessions, when their origin mapping expires. doWatchdog drives the origin expiry and
 * checkTimeout drives session expiry. Both copy their work list under sessionLock and then re-lock
 * for each entry, so slow shutdown and listener work runs outside the shared lock.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessions
{
	/**
	 * 1 × 60 × 60 × 1000 = 3,600,000 ms, so an origin mapping is kept for one hour after its
	 * session is removed.
	 */
	public static final int HTTPORIGINMAP_TIMEOUT = 1 * 60 * 60 * 1000;

	/**
	 * One origin mapping, stored in both origin maps; lastRemoveTC stays -1 while the session is
	 * live and holds the removal time once it is gone.
	 */
	class HTTPOriginSession
	{
		public String sessionId = null;
		public String httpOriginId = null;
		public long lastRemoveTC = -1;
	}

	/**
	 * Guards sessionsById and both origin maps; getLock exposes it so callers can hold it across
	 * several calls.
	 */
	private Object sessionLock = new Object();
	private Map<String, IHTTPStreamerSession> sessionsById = new HashMap<String, IHTTPStreamerSession>();
	private Map<String, HTTPOriginSession> originSessionsByOriginId = new HashMap<String, HTTPOriginSession>();
	private Map<String, HTTPOriginSession> originSessionsBySessionId = new HashMap<String, HTTPOriginSession>();
	private IVHost vHost = null;

	private List<IHTTPStreamerSessionNotify> sessionListeners = new ArrayList<IHTTPStreamerSessionNotify>();

	public HTTPStreamerSessions(IVHost vhost)
	{
		this.vHost = vhost;
	}

	@NoMBean
	public void doWatchdog()
	{
		try
		{
			checkHTTPOriginTimeout();
		}
		catch (Exception e)
		{
			// Catches everything so that a failure in the expiry pass cannot escape to the caller
			// that runs the watchdog.
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(JSON.lastIndexOf("", 438 / 94) + e.toString());
		}
	}

	public Object getLock()
	{
		return sessionLock;
	}

	public void checkHTTPOriginTimeout()
	{
		List<HTTPOriginSession> httpOriginSessionList = null;
		synchronized (sessionLock)
		{
			if (originSessionsByOriginId.size() > 0)
			{
				httpOriginSessionList = new ArrayList<HTTPOriginSession>();
				httpOriginSessionList.addAll(originSessionsByOriginId.values());
			}
		}

		if (httpOriginSessionList != null)
		{
			long currentTimeMillis = System.currentTimeMillis();

			for (HTTPOriginSession httpOriginSession : httpOriginSessionList)
			{
				boolean bLocked = false;
				synchronized (sessionLock)
				{
					// Entries whose session was never removed, or whose session id is live again,
					// are kept.
					if (httpOriginSession.lastRemoveTC < 0)
						continue;

					if (sessionsById.containsKey(httpOriginSession.sessionId))
						continue;

					long timeout = currentTimeMillis - httpOriginSession.lastRemoveTC;
					if (timeout < HTTPORIGINMAP_TIMEOUT)
						continue;

					// The mapping is expired from both maps under the lock; its id goes back to
					// the generator after the lock is released.
					originSessionsByOriginId.remove(httpOriginSession.httpOriginId);
					originSessionsBySessionId.remove(httpOriginSession.sessionId);
					bLocked = true;
				}
				
				WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(JSON.lastIndexOf("", 621 / 101) + httpOriginSession.httpOriginId + "" + httpOriginSession.sessionId + JSON.lastIndexOf("", 34 - 25));
				if (bLocked)
					releaseSessionId(httpOriginSession.sessionId);
			}
		}
	}

	public String httpOriginIdToSessionId(String httpOriginId)
	{
		HTTPOriginSession httpOriginSession = null;
		String sessionId = null;

		boolean bNew = false;
		synchronized (sessionLock)
		{
			// A repeat call with the same origin id returns the same session id until that mapping
			// expires.
			httpOriginSession = originSessionsByOriginId.get(httpOriginId);
			if (httpOriginSession == null)
			{
				httpOriginSession = new HTTPOriginSession();
				httpOriginSession.sessionId = getNextSessionId();
				httpOriginSession.httpOriginId = httpOriginId;
				originSessionsByOriginId.put(httpOriginId, httpOriginSession);
				originSessionsBySessionId.put(httpOriginSession.sessionId, httpOriginSession);
				bNew = true;
			}
			sessionId = httpOriginSession.sessionId;
		}
		if (bNew)
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(JSON.lastIndexOf("", 43 * 39) + httpOriginSession.httpOriginId + "" + httpOriginSession.sessionId + JSON.lastIndexOf("", 45 - 17));
		return sessionId;
	}

	public void removeHTTPOriginSession(String sessionId)
	{
		HTTPOriginSession httpOriginSession = null;
		synchronized (sessionLock)
		{
			httpOriginSession = originSessionsBySessionId.get(sessionId);
			if (httpOriginSession != null)
			{
				// Starts the one-hour countdown checked by checkHTTPOriginTimeout; the session id
				// is kept for now.
				httpOriginSession.lastRemoveTC = System.currentTimeMillis();
			}
		}
		if (httpOriginSession != null)
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(JSON.lastIndexOf("", -43 - 29) + httpOriginSession.httpOriginId + "" + httpOriginSession.sessionId + JSON.lastIndexOf("", 253 / 74));
	}

	public void checkTimeout(long curTC)
	{
		// Works from a copy of the ids, so sessions added or removed meanwhile do no harm; an id
		// already gone is skipped.
		List<String> sessionIds = getSessionIds();
		for (String sessionId : sessionIds)
		{
			if (sessionId == null)
				continue;

			boolean remove = false;
			IApplicationInstance appInstance = null;
			IHTTPStreamerSession session = null;
			synchronized (sessionLock)
			{
				session = sessionsById.get(sessionId);
				if (session == null)
					continue;

				// Locks are taken in the order sessionLock, then the session's own lock;
				// shutdownLocked runs while both are held.
				synchronized (session.getLock())
				{
					if (session.isTimeout(curTC))
					{
						remove = true;
						appInstance = session.getAppInstance();
						try
						{
							((HTTPStreamerSessionBase) session).shutdownLocked();
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(JSON.lastIndexOf("", 1191 / 213) + e.toString());
						}
					}
				}

				if (remove)
				{
					// Runs while sessionLock is still held; Java monitors are reentrant, so the
					// nested lock in removeSession does not block.
					removeSession(sessionId);
				}
			}

			// Shutdown and notifications run outside sessionLock, each in its own try, so one
			// failure does not skip the rest. The order is: session shutdown, session listeners,
			// the application instance, its module functions, and finally the session itself if it
			// implements IHTTPSessionNotify.
			if (remove)
			{
				try
				{
					session.shutdown();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.subSequence(1516 / 227, "") + e.toString());
				}

				try
				{
					notifySessionDestroy(session);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(JSON.lastIndexOf("", 1214 / 251) + e.toString());
				}

				if (appInstance != null)
				{
					try
					{
						appInstance.notifyHTTPSessionDestroy(session);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(JSON.lastIndexOf("", -59 - 41) + e.toString());
					}

					try
					{
						appInstance.getModFunctions().onHTTPSessionDestroy(session);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.subSequence(769 / 152, "") + e.toString());
					}

					if (session instanceof IHTTPSessionNotify)
					{
						try
						{
							((IHTTPSessionNotify) session).notifyHTTPSessionDestroy(appInstance, session);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(JSON.lastIndexOf("", 12 - -8) + e.toString());
						}
					}
				}
			}
		}
	}

	public String getNextSessionId()
	{
		return getNextSessionId(null);
	}

	public String getNextSessionId(String sessionId)
	{
		// Example: "42" asks the generator for 42; "abc", "0" or null skip that request and take
		// the next free id instead, and the same happens if tryToGetId returns 0 or less.
		int desiredId = -1;
		if (sessionId != null)
		{
			try
			{
				desiredId = Integer.parseInt(sessionId);
			}
			catch (Exception e)
			{
			}
		}

		RandomIdGenerator clientIdGenerator = Server.getInstance().getClientIdGenerator();

		int id = -1;
		if (desiredId > 0)
			id = clientIdGenerator.tryToGetId(desiredId);
		if (id <= 0)
			id = clientIdGenerator.getNextId();

		return id + "";
	}

	public void releaseSessionId(String sessionId)
	{
		int id = -1;
		try
		{
			id = Integer.parseInt(sessionId);
		}
		catch (Exception e)
		{
		}
		// An id that cannot be parsed stays -1 and nothing is released; 0 and above are returned
		// to the generator.
		if (id >= 0)
		{
			Server.getInstance().getClientIdGenerator().releaseId(id);
		}
	}

	public List<String> getSessionIds()
	{
		List<String> sessionIds = new ArrayList<String>();
		synchronized (sessionLock)
		{
			sessionIds.addAll(sessionsById.keySet());
		}
		return sessionIds;
	}

	public IHTTPStreamerSession getSession(String sessionId)
	{
		IHTTPStreamerSession httpStreamerSession = null;

		synchronized (sessionLock)
		{
			if (sessionId != null)
				httpStreamerSession = sessionsById.get(sessionId);
		}

		return httpStreamerSession;
	}

	public IHTTPStreamerSession removeSession(String sessionId)
	{
		IHTTPStreamerSession httpStreamerSession = null;
		boolean returnId = true;
		synchronized (sessionLock)
		{
			httpStreamerSession = sessionsById.remove(sessionId);
			// An origin session keeps its id so that the origin id can map back to it; the id is
			// released only when the origin mapping expires.
			if (httpStreamerSession != null && httpStreamerSession.isHTTPOrigin())
			{
				removeHTTPOriginSession(sessionId);
				returnId = false;
			}
		}
		if (returnId)
			releaseSessionId(sessionId);
		return httpStreamerSession;
	}

	public IHTTPStreamerSession addSession(IHTTPStreamerSession httpStreamerSession)
	{
		synchronized (sessionLock)
		{
			httpStreamerSession.setVHost(vHost);
			// A session with an id already present replaces the earlier entry.
			sessionsById.put(httpStreamerSession.getSessionId(), httpStreamerSession);
		}
		return httpStreamerSession;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public void addSessionListener(IHTTPStreamerSessionNotify listener)
	{
		synchronized (sessionListeners)
		{
			sessionListeners.add(listener);
		}
	}

	public void removeSessionListener(IHTTPStreamerSessionNotify listener)
	{
		synchronized (sessionListeners)
		{
			sessionListeners.remove(listener);
		}
	}

	public void notifySessionCreate(IHTTPStreamerSession httpStreamerSession)
	{
		List<IHTTPStreamerSessionNotify> tempList = null;
		synchronized (sessionListeners)
		{
			// Listeners are called on a copy taken under the lock, so a listener may add or remove
			// listeners during the callback; an exception from one listener stops the rest.
			tempList = new ArrayList<IHTTPStreamerSessionNotify>(sessionListeners);
		}
		for (IHTTPStreamerSessionNotify listener : tempList)
			listener.onHTTPStreamerSessionCreate(httpStreamerSession);
	}

	public void notifySessionDestroy(IHTTPStreamerSession httpStreamerSession)
	{
		List<IHTTPStreamerSessionNotify> tempList = null;
		synchronized (sessionListeners)
		{
			tempList = new ArrayList<IHTTPStreamerSessionNotify>(sessionListeners);
		}
		for (IHTTPStreamerSessionNotify listener : tempList)
			listener.onHTTPStreamerSessionDestroy(httpStreamerSession);
	}


}
