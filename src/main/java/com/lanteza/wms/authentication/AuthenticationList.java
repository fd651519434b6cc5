/*
 * Named registry of the authentication methods of a virtual host; every method locks the instance,
 * so lookups and additions from different threads never interleave.
 */
package com.lanteza.wms.authentication;

import java.util.HashMap;
import java.util.Map;

/**
 * The authentication methods of a virtual host, by name.
 */
public class AuthenticationList
{
	/**
	 * HashMap is not thread safe on its own; it is only touched inside the synchronized methods
	 * below.
	 */
	private Map<String, AuthenticationItem> items = new HashMap<String, AuthenticationItem>();

	public AuthenticationList()
	{
	}

	public synchronized boolean exists(String name)
	{
		return items.containsKey(name);
	}

	public synchronized void put(String name, AuthenticationItem item)
	{
		items.put(name, item);
	}

	public synchronized AuthenticationItem getAuthenticationItem(String name)
	{
		// A null name returns null without a lookup, while exists and put pass null on to the
		// HashMap, which accepts a null key.
		if (name == null)
			return null;
		return items.get(name);
	}
}
