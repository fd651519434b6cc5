/*
 * Limits how often a caller logs, by default once per 10000 ms.
 */
package com.lanteza.wms.logging;

public class WMSLoggingThrottle
{
	private long intervalMillis = 10000;
	private long lastLogTime = -1;

	public WMSLoggingThrottle()
	{
	}

	public WMSLoggingThrottle(long intervalMillis)
	{
		this.intervalMillis = intervalMillis;
	}

	/**
	 * True at most once every intervalMillis milliseconds.
	 */
	public synchronized boolean doLog()
	{
		long now = System.currentTimeMillis();
		// lastLogTime of -1 lets the first call pass. With a 10000 ms interval, a true at 0 gives
		// false at 5000 and true again at 10000.
		if (lastLogTime < 0 || now - lastLogTime >= intervalMillis)
		{
			lastLogTime = now;
			return true;
		}
		return false;
	}
}
