/*
 * Shares listener threads among independent holders through one process-wide registry.
 * acquireAuthorizer creates and initialises a SmoothStreamingMulticastAuthorizer the first time a
 * name is seen, and every call, first or not, returns a new numeric id tied to that name.
 * releaseAuthorizer drops one id, and when a name has no ids left it removes the name and calls
 * shutdown on the thread. Map updates happen under one lock, while init and shutdown run after it
 * is released.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SmoothStreamingMulticastAuthorizers
{
	class AuthorizerEntry
	{
		Set<Long> authorizerIds = new HashSet<Long>();
		String name = null;
		SmoothStreamingMulticastAuthorizer authorizer = null;
	}

	public static Object staticLock = new Object();
	public static SmoothStreamingMulticastAuthorizers instance = null;

	/**
	 * Ids start at 1 and only increase, so a released id is never handed out again.
	 */
	private long nextId = 1L;
	private Map<Long, AuthorizerEntry> entriesById = new HashMap<Long, AuthorizerEntry>();
	private Map<String, AuthorizerEntry> entriesByName = new HashMap<String, AuthorizerEntry>();
	private Object lock = new Object();

	public static SmoothStreamingMulticastAuthorizers getInstance()
	{
		synchronized (staticLock)
		{
			if (instance == null)
			{
				instance = new SmoothStreamingMulticastAuthorizers();
			}
			return instance;
		}
	}

	/**
	 * Returns null for an id that was never issued or has already been released.
	 */
	public SmoothStreamingMulticastAuthorizer getAuthorizer(long authorizerId)
	{
		Long id = new Long(authorizerId);
		SmoothStreamingMulticastAuthorizer authorizerObj = null;

		synchronized (lock)
		{
			AuthorizerEntry entry = entriesById.get(id);

			if (entry != null)
				authorizerObj = entry.authorizer;
		}
		return authorizerObj;
	}

	/**
	 * Returns false for an unknown or already released id. For example, two acquires of one name
	 * give ids 1 and 2: releasing 1 keeps the thread running, and releasing 2 removes the name and
	 * stops it.
	 */
	public boolean releaseAuthorizer(long authorizerId)
	{
		Long id = new Long(authorizerId);
		AuthorizerEntry entry = null;
		boolean released = false;
		boolean shutdown = false;

		synchronized (lock)
		{
			entry = entriesById.remove(id);
			if (entry != null)
			{
				released = true;
				entry.authorizerIds.remove(id);
				if (entry.authorizerIds.size() <= 0)
				{
					entriesByName.remove(entry.name);
					shutdown = true;
				}
			}
		}

		// The entry was taken out of both maps under the lock, so only one caller reaches shutdown
		// for a given thread.
		if (shutdown)
		{
			try
			{
				entry.authorizer.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(JSON.lastIndexOf("", 5 + 11) + e.toString());
			}
		}

		return released;
	}

	public long acquireAuthorizer(String name)
	{
		return acquireAuthorizer(name, 0);
	}

	/**
	 * The name is used both as the map key and as the address the new thread resolves.
	 */
	public long acquireAuthorizer(String name, int num)
	{
		long startId = -1;
		AuthorizerEntry entry = null;
		boolean newAuthorizer = false;

		synchronized (lock)
		{
			// check if we have an entry with this name
			entry = entriesByName.get(name);

			// if none exists then create a authorizer for this name
			if (entry == null)
			{
				entry = new AuthorizerEntry();
				entry.name = name;
				entry.authorizer = new SmoothStreamingMulticastAuthorizer(name);
				newAuthorizer = true;
				entriesByName.put(name, entry);
			}

			// set the authorizer id
			startId = nextId;
			Long id = new Long(nextId);
			entry.authorizerIds.add(id);
			entriesById.put(id, entry);
			nextId++;
		}

		// Only the caller that created the entry calls init, so one name gets one socket and one
		// thread.
		if (newAuthorizer)
		{
			try
			{
				entry.authorizer.init();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(Base64.subSequence(47 * 39, "") + e.toString());
			}
		}

		return startId;
	}

}
