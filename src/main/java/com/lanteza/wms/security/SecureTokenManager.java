/*
 * Keeps one manager per vhost name in a static map, creating it on first request under the map's
 * lock; a null vhost gets a single shared manager. The token and definition maps are returned
 * directly and are unsynchronized HashMaps.
 */
package com.lanteza.wms.security;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.lanteza.wms.vhost.IVHost;

/**
 * The secure tokens of a vhost: the token definitions by name and the tokens handed out by id.
 */
public class SecureTokenManager
{
	private static Map<String, SecureTokenManager> instances = new HashMap<String, SecureTokenManager>();

	private Map<String, SecureToken> tokenList = new HashMap<String, SecureToken>();
	private Map<String, SecureTokenDef> secureTokenDefs = new HashMap<String, SecureTokenDef>();

	public static SecureTokenManager getInstance(IVHost vhost)
	{
		String key = vhost == null ? "" : vhost.getName();
		synchronized (instances)
		{
			SecureTokenManager manager = instances.get(key);
			if (manager == null)
			{
				manager = new SecureTokenManager();
				instances.put(key, manager);
			}
			return manager;
		}
	}

	public Map<String, SecureToken> getTokenList()
	{
		return tokenList;
	}

	public Map<String, SecureTokenDef> getSecureTokenDefs()
	{
		return secureTokenDefs;
	}

	public String newGUID()
	{
		// Ids are random version-4 UUID strings.
		return UUID.randomUUID().toString();
	}
}
