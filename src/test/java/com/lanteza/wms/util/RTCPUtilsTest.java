package com.lanteza.wms.util;

import static org.junit.Assert.*;

import org.junit.Test;

/** 64 bit NTP timestamps (RFC 2030 era handling) for RTCP sender reports. */
public class RTCPUtilsTest
{
	@Test
	public void systemTimeIsConvertedToNtpSecondsAndFraction()
	{
		// 1970-01-01 00:00:00.250 UTC is 2208988800 s after the NTP epoch (1900)
		long ntp = RTCPUtils.toNtpTime(250);
		assertEquals(2208988800L, ntp >>> 32);
		assertEquals(0x40000000L, ntp & 0xffffffffL);

		// from 2036-02-07 06:28:16 UTC on, seconds count from the era 1 base with the high bit clear
		long era1 = 2085978496000L;
		ntp = RTCPUtils.toNtpTime(era1 + 1500);
		assertEquals(1L, ntp >>> 32);
		assertEquals(0x80000000L, ntp & 0xffffffffL);

		// last millisecond of era 0 keeps the high bit set
		ntp = RTCPUtils.toNtpTime(era1 - 1000);
		assertEquals(0xffffffffL, ntp >>> 32);
	}
}
