package com.lanteza.util;

/**
 * Counts the messages and bytes a client, stream, session or vhost received, sent and lost and
 * the bytes it read from files, and measures the in and out byte rates.
 */
public class IOPerformanceCounter implements Cloneable
{
	private static final long RATE_INTERVAL = 1000;

	private long messagesInCount = 0;
	private long messagesInBytes = 0;
	private long messagesOutCount = 0;
	private long messagesOutBytes = 0;
	private long messagesLossCount = 0;
	private long messagesLossBytes = 0;
	private long fileInCount = 0;
	private long fileInBytes = 0;

	/**
	 * -1 until the first rate call, which only records a starting point and returns 0.
	 */
	private long rateInTime = -1;
	private long rateInBytes = 0;
	private double messagesInBytesRate = 0;
	private long rateOutTime = -1;
	private long rateOutBytes = 0;
	private double messagesOutBytesRate = 0;

	/**
	 * Counts one received message of the given size.
	 * 
	 * @return the total received bytes
	 */
	public synchronized long incrementMessagesIn(long bytes)
	{
		return incrementMessagesIn(bytes, 1);
	}

	/**
	 * Counts count received messages of bytes bytes in all.
	 * 
	 * @return the total received bytes
	 */
	public synchronized long incrementMessagesIn(long bytes, long count)
	{
		messagesInBytes += bytes;
		messagesInCount += count;
		return messagesInBytes;
	}

	/**
	 * Counts one sent message of the given size.
	 * 
	 * @return the total sent bytes
	 */
	public synchronized long incrementMessagesOut(long bytes)
	{
		return incrementMessagesOut(bytes, 1);
	}

	/**
	 * Counts count sent messages of bytes bytes in all.
	 * 
	 * @return the total sent bytes
	 */
	public synchronized long incrementMessagesOut(long bytes, long count)
	{
		messagesOutBytes += bytes;
		messagesOutCount += count;
		return messagesOutBytes;
	}

	/**
	 * Counts count lost messages of bytes bytes in all.
	 * 
	 * @return the total lost bytes
	 */
	public synchronized long incrementMessagesLoss(long bytes, long count)
	{
		messagesLossBytes += bytes;
		messagesLossCount += count;
		return messagesLossBytes;
	}

	/**
	 * Counts one file read of the given size.
	 * 
	 * @return the total bytes read from files
	 */
	public synchronized long incrementFileIn(long bytes)
	{
		fileInBytes += bytes;
		fileInCount++;
		return fileInBytes;
	}

	/**
	 * Adds to this counter what current counted since last (everything current counted if last is null).
	 */
	public void addDifference(IOPerformanceCounter current, IOPerformanceCounter last)
	{
		if (current == null)
			return;

		// A fresh counter is all zeros, so a null last adds everything current counted.
		IOPerformanceCounter base = last == null ? new IOPerformanceCounter() : last;
		synchronized(this)
		{
			messagesInCount += current.messagesInCount - base.messagesInCount;
			messagesInBytes += current.messagesInBytes - base.messagesInBytes;
			messagesOutCount += current.messagesOutCount - base.messagesOutCount;
			messagesOutBytes += current.messagesOutBytes - base.messagesOutBytes;
			messagesLossCount += current.messagesLossCount - base.messagesLossCount;
			messagesLossBytes += current.messagesLossBytes - base.messagesLossBytes;
			fileInCount += current.fileInCount - base.fileInCount;
			fileInBytes += current.fileInBytes - base.fileInBytes;
		}
	}

	public synchronized long getMessagesInBytes()
	{
		return messagesInBytes;
	}

	public synchronized long getMessagesOutBytes()
	{
		return messagesOutBytes;
	}

	/**
	 * The received bytes per second, measured over at least the last second.
	 */
	public synchronized double getMessagesInBytesRate()
	{
		// The rate is recomputed at most once per RATE_INTERVAL and only when this is called;
		// calls in between return the last rate. A long gap between calls averages over the whole
		// gap. Example: 250000 bytes over 2000 ms gives 125000.0 bytes per second.
		long now = System.currentTimeMillis();
		if (rateInTime < 0)
		{
			rateInTime = now;
			rateInBytes = messagesInBytes;
		}
		else if (now - rateInTime >= RATE_INTERVAL)
		{
			messagesInBytesRate = ((messagesInBytes - rateInBytes) * 1000.0) / (now - rateInTime);
			rateInTime = now;
			rateInBytes = messagesInBytes;
		}
		return messagesInBytesRate;
	}

	/**
	 * The sent bytes per second, measured over at least the last second.
	 */
	public synchronized double getMessagesOutBytesRate()
	{
		long now = System.currentTimeMillis();
		if (rateOutTime < 0)
		{
			rateOutTime = now;
			rateOutBytes = messagesOutBytes;
		}
		else if (now - rateOutTime >= RATE_INTERVAL)
		{
			messagesOutBytesRate = ((messagesOutBytes - rateOutBytes) * 1000.0) / (now - rateOutTime);
			rateOutTime = now;
			rateOutBytes = messagesOutBytes;
		}
		return messagesOutBytesRate;
	}

	/**
	 * Object.clone copies every field, the rate state too, under this lock; all fields are
	 * primitives, so the copy is an independent snapshot to pass to addDifference later.
	 */
	@Override
	public synchronized IOPerformanceCounter clone()
	{
		try
		{
			return (IOPerformanceCounter)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// Not expected, since the class implements Cloneable.
			throw new IllegalStateException(e);
		}
	}
}
