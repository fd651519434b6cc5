package com.lanteza.wms.client;

import com.lanteza.wms.module.IModulePingResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pings sent to a client that wait for their answer: an answered ping sets the client's round
 * trip time and reports to its result handler; a ping unanswered past the client's ping timeout
 * reports as timed out.
 */
public class ClientPingResults
{
	class PendingPing
	{
		long sendTime = 0;
		int id = 0;
		IModulePingResult result = null;
	}

	private Map<Integer, PendingPing> pings = new HashMap<Integer, PendingPing>();

	public ClientPingResults()
	{
	}

	/**
	 * Registers a ping sent at sendTime (milliseconds since the client connected).
	 */
	public synchronized void add(long sendTime, int id, IModulePingResult result)
	{
		PendingPing ping = new PendingPing();
		ping.sendTime = sendTime;
		ping.id = id;
		ping.result = result;
		// Reusing a pending id replaces the earlier ping, whose handler is then never called.
		pings.put(new Integer(id), ping);
	}

	/**
	 * Handles the answer (complete) or the timeout (not complete) of a ping.
	 */
	public void handleResult(Client client, int id, boolean complete)
	{
		PendingPing ping = null;
		synchronized (this)
		{
			// Removing under the lock lets only one of an answer and a timeout for the same id
			// reach the handler; the later one finds nothing.
			ping = pings.remove(new Integer(id));
		}
		if (ping == null)
			return;

		long now = System.currentTimeMillis() - client.getConnectTime();
		// Clamped so a clock stepping back never gives a negative round trip.
		long elapsed = Math.max(0, now - ping.sendTime);
		if (complete)
			client.setPingRoundTripTime(elapsed);

		// the handler runs outside the lock, it may ping again; true: answered, false: timed out
		if (ping.result != null)
			ping.result.onResult(client, elapsed, id, complete);
	}

	/**
	 * Times out the pings older than the client's ping timeout; now is in milliseconds since the client connected.
	 */
	public void checkPingTimeout(Client client, long now)
	{
		List<Integer> expired = null;
		long timeout = client.getPingTimeout();
		synchronized (this)
		{
			for (PendingPing ping : pings.values())
			{
				// Strictly greater: with timeout 5000, a ping sent at 1000 expires only once now
				// passes 6000.
				if (now - ping.sendTime > timeout)
				{
					if (expired == null)
						expired = new ArrayList<Integer>();
					expired.add(new Integer(ping.id));
				}
			}
		}

		// Timed out only after the loop, because removing from pings while iterating its values
		// would throw ConcurrentModificationException.
		if (expired != null)
		{
			for (Integer id : expired)
				handleResult(client, id.intValue(), false);
		}
	}
}
