package com.lanteza.wms.dvr;

/**
 * Maps packet time to dvr time: dvr time advances with the packet time from the last mapping point.
 */
public class DvrTimeMapper
{
	private long dvrTime = 0;
	/**
	 * -1 means no packet time is anchored yet. The next getDvrTime(long) call takes its argument
	 * as the anchor.
	 */
	private long packetTime = -1;

	public DvrTimeMapper(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
	}

	public synchronized void setMapping(long dvrTime, long packetTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
	}

	public synchronized void resetNextDvrTime(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
		this.packetTime = -1;
	}

	public synchronized long getDvrTime()
	{
		return dvrTime;
	}

	public synchronized long getPacketTime()
	{
		return packetTime;
	}

	/**
	 * Dvr time moves with packet time from the anchor. For example, dvrTime 5000, anchor 1200 and
	 * packet 1700 give 5500.
	 */
	public synchronized long getDvrTime(long packetTime)
	{
		if (this.packetTime < 0)
			this.packetTime = packetTime;
		return dvrTime + (packetTime - this.packetTime);
	}

	public String toString()
	{
		return "dvrTime:" + dvrTime + " packetTime:" + packetTime;
	}
}
