package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.List;

/**
 * The host ports a virtual host listens on, in configuration order.
 */
public class HostPortList
{
	private List<HostPort> hostPorts = new ArrayList<HostPort>();

	public HostPortList()
	{
	}

	/**
	 * Keeps insertion order. Every access is synchronized on this list.
	 */
	public synchronized void add(HostPort hostPort)
	{
		hostPorts.add(hostPort);
	}

	public synchronized HostPort get(int index)
	{
		return hostPorts.get(index);
	}

	public synchronized int size()
	{
		return hostPorts.size();
	}
}
