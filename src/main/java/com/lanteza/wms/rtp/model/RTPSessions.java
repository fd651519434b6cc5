/*
 * Keeps the RTP sessions of one virtual host keyed by session id, plus listeners told of session
 * create and destroy. Ids come from the server-wide client id generator and go back to it when a
 * session is removed. The map and the listener list each lock themselves, and notifications run on
 * a copy of the list outside its lock, so listeners may add or remove listeners while being
 * called.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessions
{
	private Map<String, RTPSession> sessions = new HashMap<String, RTPSession>();
	private IVHost vHost = null;
	private List<IRTPSessionNotify> sessionListeners = new ArrayList<IRTPSessionNotify>();

	public RTPSessions(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	/**
	 * Ids are the generator's numbers as decimal strings, which releaseSessionId parses back.
	 */
	public String getNextSessionId()
	{
		return Server.getInstance().getClientIdGenerator().getNextId()+"";
	}
	
	/**
	 * Returns a copy, so later adds or removes don't change it.
	 */
	public List<String> getSessionIds()
	{
		List<String> sessionIds = new ArrayList<String>();
		synchronized(sessions)
		{
			sessionIds.addAll(sessions.keySet());
		}
		return sessionIds;
	}

	/**
	 * A non-numeric or negative id is not released: "42" releases 42, "abc" releases nothing.
	 */
	public void releaseSessionId(String sessionId)
	{
		int id = -1;
		try
		{
			id = Integer.parseInt(sessionId);
		}
		catch(Exception e){}
		
		if (id >=0)
			Server.getInstance().getClientIdGenerator().releaseId(id);
	}
	
	public RTPSession getSession(String sessionId)
	{
		RTPSession session = null;
		synchronized(sessions)
		{
			session = sessions.get(sessionId);
		}
		return session;
	}

	public RTPSession removeSession(String sessionId)
	{
		RTPSession session = null;
		synchronized(sessions)
		{
			session = sessions.remove(sessionId);
		}
		// Released even when no session was mapped to this id.
		releaseSessionId(sessionId);
		return session;
	}

	public RTPSession removeSession(RTPSession session)
	{
		RTPSession removedSession = null;
		synchronized(sessions)
		{
			removedSession = sessions.remove(session.getSessionId());
		}
		releaseSessionId(session.getSessionId());
		return removedSession;
	}
	
	/**
	 * Sets this registry's vhost on the session before storing it; a session already under the
	 * same id is replaced.
	 */
	public RTPSession addSession(RTPSession session)
	{
		synchronized(sessions)
		{
			session.setVHost(vHost);
			sessions.put(session.getSessionId(), session);
		}
		return session;
	}
	
	public IVHost getVHost()
	{
		return vHost;
	}
	
	public void addSessionListener(IRTPSessionNotify listener)
	{
		synchronized(sessionListeners)
		{
			sessionListeners.add(listener);
		}
	}

	public void removeSessionListener(IRTPSessionNotify listener)
	{
		synchronized(sessionListeners)
		{
			sessionListeners.remove(listener);
		}
	}
	
	/**
	 * Calls registry listeners, then the application instance, then its module functions, each in
	 * its own try so one failure doesn't skip the rest; with a null appInstance the last two steps
	 * fail and are logged.
	 */
	public void notifySessionCreate(IApplicationInstance appInstance, RTPSession s)
	{
		try
		{
			notifySessionCreate(s);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.lastIndexOf("", 47 * 61)+e.toString());
		}
		
		try
		{
			appInstance.notifyRTPSessionCreate(s);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.lastIndexOf("", 5 * 35)+e.toString());
		}
		
		try
		{
			appInstance.getModFunctions().onRTPSessionCreate(s);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.lastIndexOf("", 55 * 53)+e.toString());
		}
	}

	/**
	 * Same order and failure isolation as notifySessionCreate, for destroy events.
	 */
	public void notifySessionDestroy(IApplicationInstance appInstance, RTPSession s)
	{
		try
		{
			notifySessionDestroy(s);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.lastIndexOf("", 27 * 53)+e.toString());
		}
		
		try
		{
			appInstance.notifyRTPSessionDestroy(s);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.subSequence(119 + 122, "")+e.toString());
		}
		
		try
		{
			appInstance.getModFunctions().onRTPSessionDestroy(s);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.lastIndexOf("", -63 - 2)+e.toString());
		}
	}
	
	/**
	 * An exception from one listener stops the remaining ones and propagates to the caller.
	 */
	public void notifySessionCreate(RTPSession s)
	{
		ArrayList<IRTPSessionNotify> arrayList = null;
		synchronized(sessionListeners)
		{
			arrayList = new ArrayList<IRTPSessionNotify>(sessionListeners);
		}

		for(IRTPSessionNotify l : arrayList)
			l.onRTPSessionCreate(s);
	}

	public void notifySessionDestroy(RTPSession s)
	{
		ArrayList<IRTPSessionNotify> arrayList = null;
		synchronized(sessionListeners)
		{
			arrayList = new ArrayList<IRTPSessionNotify>(sessionListeners);
		}

		for(IRTPSessionNotify l : arrayList)
			l.onRTPSessionDestroy(s);
	}
}
