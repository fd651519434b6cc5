/*
 * Builds RTCP sender report packets by writing track and timing fields into a copy of a template,
 * and converts wall-clock milliseconds to 64-bit NTP timestamps.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

public class RTCPUtils {
	/**
	 * Offsets in milliseconds from the Unix epoch: msb1baseTime is the NTP era origin, and
	 * msb0baseTime is the point where the 32-bit NTP seconds field wraps.
	 */
	protected static final long msb0baseTime = 2085978496000l;
	protected static final long msb1baseTime = -2208988800000l;
	
	public static final byte[] SR_PACKET = new byte[] {};

	public static byte[] createSenderReport(RTPTrack track, long ntpTimestamp, long rtpTimestamp, long packetCount, long octetCount)
	{	
		byte[] pkt = null;
		try
		{
			pkt = new byte[SR_PACKET.length];
			System.arraycopy(SR_PACKET, 0, pkt, 0, pkt.length);
			// Fields follow the four-byte header in sender report order: SSRC at 4, the eight-byte
			// NTP timestamp at 8, RTP timestamp at 16, packet count at 20 and octet count at 24;
			// the header bytes come from SR_PACKET unchanged.
			int offset = 4;
			BufferUtils.longToByteArray(track.getSSRC(), pkt, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(ntpTimestamp, pkt, offset, 8);
			offset += 8;
			BufferUtils.longToByteArray(rtpTimestamp, pkt, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(packetCount, pkt, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(octetCount, pkt, offset, 4);
		}
		catch (Exception e)
		{
			// On failure the array as allocated is still returned to the caller.
			WMSLoggerFactory.getLogger(RTCPUtils.class).error(Base64.subSequence(28 - 12, "")+e.toString());
			e.printStackTrace();
		}
		
		return pkt;	
	}

	public static long toNtpTime(long systemTimeMillis)
	{
		boolean useBase1 = systemTimeMillis < msb0baseTime; // time < Feb-2036
		long baseTime;
		if (useBase1) {
			baseTime = systemTimeMillis - msb1baseTime; // dates <= Feb-2036
		} else {
			// if base0 needed for dates >= Feb-2036
			baseTime = systemTimeMillis - msb0baseTime;
		}

		// Example: 0 ms gives baseTime 2208988800000, seconds 2208988800 and fraction 0; a
		// remainder of 500 ms gives fraction 500 * 2^32 / 1000 = 0x80000000, half a second in
		// 32-bit fixed point.
		long seconds = baseTime / 1000;
		long fraction = ((baseTime % 1000) * 0x100000000L) / 1000;

		if (useBase1) {
			// For the example above the bit is already set, since 2208988800 exceeds 2^31.
			seconds |= 0x80000000L; // set high-order bit if msb1baseTime 1900 used
		}

		return (seconds << 32) | fraction;
	}
	
	
}
