package com.lanteza.wms.mediareader.h264.atom;

/**
 * One entry of an 'elst' edit list: duration in movie timescale, start time in media timescale
 * (-1 for an empty edit) and the playback rate.
 */
public class QTEditListEntry
{
	public long trackDuration = 0;
	public long mediaTime = 0;
	public double mediaRate = 1.0;

	public String toString()
	{
		return "{QTEditListEntry: trackDuration:" + trackDuration + " mediaTime:" + mediaTime + " mediaRate:" + mediaRate + "}";
	}
}
