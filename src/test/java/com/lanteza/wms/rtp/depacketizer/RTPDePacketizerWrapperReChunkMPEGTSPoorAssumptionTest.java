package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import org.junit.Test;

/** Re-chunking of MPEG-TS carried in RTP packets that split TS packets across their ends. */
public class RTPDePacketizerWrapperReChunkMPEGTSPoorAssumptionTest
{
	@Test
	public void packetEndingInSameSplitTSPacketIsLookingForSameNext()
	{
		// one whole TS packet (continuity 14), then the first 100 bytes of the next (continuity 15)
		byte[] packet = new byte[188 + 100];
		packet[0] = 0x47;
		packet[3] = 0x1e;
		packet[188] = 0x47;
		packet[188 + 3] = 0x1f;

		RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption rechunk = new RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption();
		RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption.NextContinuity next = rechunk.getNextContinuity(packet, 0, packet.length, 0, 0);
		assertEquals(0, next.continuity);
		assertTrue(rechunk.isLookingForSame(packet, 0, packet.length, next.soffset, next.continuity));
	}
}
