/*
 * Checks the leading bytes of the FLV-style H.264 sequence header that RTPUtils builds from one
 * SPS and one PPS.
 */
package com.lanteza.wms.util;

import static org.junit.Assert.*;

import java.util.Collections;

import org.junit.Test;

/** H.264 codec config packets built from SPS and PPS. */
public class RTPUtilsTest
{
	@Test
	public void codecConfigPacketIsMarkedAsSequenceHeader()
	{
		byte[] sps = { 0x67, 0x42, 0x00, 0x1e, 0x01 };
		byte[] pps = { 0x68, 0x01 };
		byte[] packet = RTPUtils.formatH264CodecConfigPacket(sps, Collections.singletonList(pps), null);
		// 0x17 is an AVC key frame, byte 1 set to 0 marks a sequence header, and byte 5, after the
		// 3-byte composition time, is configurationVersion 1.
		assertEquals(0x17, packet[0]);
		assertEquals(0, packet[1]);
		assertEquals(1, packet[5]);
	}
}
