package com.lanteza.wms.rtp.packetizer;

import java.util.Arrays;

/**
 * Stuffing bytes (0xFF) for filling MPEG-TS packets.
 */
public class RTPMPEGTSFill
{
	/**
	 * 188 bytes is one MPEG-TS packet. The array is shared, so writing into it changes every later
	 * fill.
	 */
	public static final byte[] FILL = new byte[188];

	static
	{
		Arrays.fill(FILL, (byte)0xFF);
	}
}
