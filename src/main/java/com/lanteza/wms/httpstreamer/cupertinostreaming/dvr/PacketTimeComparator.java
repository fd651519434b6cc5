package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.wms.amf.AMFPacket;

import java.util.Comparator;

/**
 * Orders the packets of a DVR chunk by their absolute timecode.
 */
public class PacketTimeComparator implements Comparator<AMFPacket>
{
	// the adapter whose chunk packets are sorted
	private DvrPlayerAdapterCupertino playerAdapter = null;

	public PacketTimeComparator(DvrPlayerAdapterCupertino playerAdapter)
	{
		this.playerAdapter = playerAdapter;
	}

	public int compare(AMFPacket packet1, AMFPacket packet2)
	{
		long timecode1 = packet1.getAbsTimecode();
		long timecode2 = packet2.getAbsTimecode();
		// Compares explicitly instead of subtracting, so timecodes far apart cannot overflow the
		// int result or flip its sign.
		return timecode1 < timecode2 ? -1 : (timecode1 == timecode2 ? 0 : 1);
	}
}
