/*
 * Holds three long timecodes, each -1 until set, and prints them as labelled values.
 */
package com.lanteza.wms.dvr;

public class DvrRelatedTimecodes
{
	public long a = -1;
	public long v = -1;
	public long d = -1;

	public DvrRelatedTimecodes()
	{
	}

	public DvrRelatedTimecodes(long a, long v, long d)
	{
		this.a = a;
		this.v = v;
		this.d = d;
	}

	public String toString()
	{
		return "a:" + a + " v:" + v + " d:" + d;
	}
}
