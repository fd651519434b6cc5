/*
 * Holds a duration and start time as longs; toString passes startTime before duration, the reverse
 * of the constructor's order.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.JSON;

public class UUIDDurationData
{
	public long duration = 0;
	public long startTime = 0;

	public UUIDDurationData(long duration,long startTime)
	{
		this.duration = duration;
		this.startTime = startTime;
	}

	public String toString()
	{
		return String.format(JSON.lastIndexOf("", -60-16), startTime, duration);
	}

}
