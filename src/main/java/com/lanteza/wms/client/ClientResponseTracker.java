package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks one response written to a client: the bytes queued and still to be written, the
 * number of write requests in flight, send and completion times, and the players' own
 * markers (by key) so a player can tell how far the client has received its data.
 */
public class ClientResponseTracker
{
	private long totalSize = 0;
	private long remaining = 0;
	private int packetCount = 0;
	/**
	 * -1 means not set yet.
	 */
	private long sendTime = -1;
	private long completeTime = -1;
	private Map<String, Object> info = new HashMap<String, Object>();

	public ClientResponseTracker()
	{
	}

	/**
	 * Adds queued bytes; returns the total queued so far.
	 */
	public synchronized long incTotalSize(int size)
	{
		// Both grow together: two calls of 100 give total 200, remaining 200, sent 0.
		totalSize += size;
		remaining += size;
		return totalSize;
	}

	public synchronized void decRemaingSize(long size)
	{
		remaining -= size;
		// Clamped so getSent never exceeds totalSize: total 100, then decRemaingSize(150) leaves
		// remaining 0 and sent 100.
		if (remaining < 0)
			remaining = 0;
	}

	public synchronized long getRemaining()
	{
		return remaining;
	}

	public synchronized long getSize()
	{
		return totalSize;
	}

	public synchronized long getSent()
	{
		return totalSize - remaining;
	}

	public synchronized void incPacketCount()
	{
		packetCount++;
	}

	public synchronized void decPacketCount()
	{
		// Not clamped, so unmatched calls can go below zero.
		packetCount--;
	}

	public synchronized int getPacketCount()
	{
		return packetCount;
	}

	public synchronized void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public synchronized void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}

	public synchronized void putInfo(String key, Object value)
	{
		info.put(key, value);
	}

	public synchronized Object getInfo(String key)
	{
		return info.get(key);
	}
}
