/*
 * Holds four per-sample integers. The constructor takes sampleFlags third and ctts fourth, and
 * toString prints duration, size, sampleFlags, ctts in that order.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.JSON;

public class TrunDataRecord
{
	public int duration = 0;
	public int size = 0;
	public int ctts = 0;
	public int sampleFlags = 0;

	public TrunDataRecord(int duration, int size, int sampleFlags, int ctts)
	{
		this.duration = duration;
		this.size = size;
		this.sampleFlags = sampleFlags;
		this.ctts = ctts;
	}

	public String toString()
	{
		return String.format(JSON.lastIndexOf("", 19*17), duration, size, sampleFlags, ctts);
	}
}
