package com.lanteza.wms.rtp.model;

/**
 * Tracks one RTSP response written to a client: the bytes queued and still to
 * be written, the number of write requests in flight, send and completion times.
 */
public class RTPResponseTracker
{
	/**
	 * Totals in bytes; the two time fields hold -1 until set.
	 */
	private long totalSize = 0;
	private long remaining = 0;
	private int packetCount = 0;
	private long sendTime = -1;
	private long completeTime = -1;

	/**
	 * Adds queued bytes; returns the bytes still to be written.
	 */
	public synchronized long incTotalSize(int size)
	{
		// totalSize only grows; remaining goes down as writes complete.
		totalSize += size;
		remaining += size;
		return remaining;
	}

	public synchronized void decRemaingSize(long size)
	{
		// Clamped at zero, so reporting more bytes written than were queued cannot make it
		// negative.
		remaining -= size;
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

	public synchronized void incPacketCount()
	{
		packetCount++;
	}

	public synchronized void decPacketCount()
	{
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
}
