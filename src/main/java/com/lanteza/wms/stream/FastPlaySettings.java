/*
 * Holds the settings of one fast play: a multiplier and direction fixed at construction, plus a
 * start timecode and its offset that callers set later.
 */
package com.lanteza.wms.stream;

public class FastPlaySettings
{
	/**
	 * The only constructor overwrites these defaults, so they never show; startTC and
	 * startTCOffset stay 0 until set.
	 */
	private double multiplier = 1.0;
	private int direction = 1;
	private long startTC = 0;
	private long startTCOffset = 0;

	public FastPlaySettings(double multiplier, int direction)
	{
		this.multiplier = multiplier;
		this.direction = direction;
	}

	public double getMultiplier()
	{
		return multiplier;
	}

	public int getDirection()
	{
		return direction;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}
}
