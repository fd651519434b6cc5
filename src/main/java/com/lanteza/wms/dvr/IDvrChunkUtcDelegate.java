/*
 * Picks one utc time from a base utc and the audio and video utc values and packets.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrChunkUtcDelegate
{
	public long determineUtcTime(long baseUtc, long audioUtc, long audioAmfUtc, AMFPacket audioPacket, long videoUtc, long videoAmfUtc, AMFPacket videoPacket);
}
