/*
 * Reads one splice_time from a ByteBuffer, consuming one byte when no time is given and five when
 * it is; ptsTime stays -1 when unspecified, and only bit 0 of the first byte joins the following
 * four.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import java.nio.ByteBuffer;

/**
 * SCTE-35 splice_time(): time_specified_flag and, when set, a 33 bit PTS time (90 kHz)
 */
public class SpliceTime
{
	public boolean timeSpecified = false;
	public long ptsTime = -1;

	public SpliceTime(ByteBuffer data)
	{
		int b = 0xff & data.get();
		timeSpecified = (b & 0x80) != 0;
		if (timeSpecified)
		{
			long pts = (b & 0x01);
			for(int i = 0; i < 4; i++)
				pts = (pts << 8) | (0xff & data.get());
			ptsTime = pts;
		}
	}

	@Override
	public String toString()
	{
		return timeSpecified ? ("pts:" + ptsTime) : "pts:unspecified";
	}
}
