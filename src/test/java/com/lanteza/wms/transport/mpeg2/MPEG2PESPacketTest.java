package com.lanteza.wms.transport.mpeg2;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;

import org.junit.Test;

/** PES packet headers parsed from a buffer holding a whole PES packet (ISO/IEC 13818-1, 2.4.3.6). */
public class MPEG2PESPacketTest
{
	@Test
	public void unboundedVideoPacketKeepsItsData()
	{
		// video stream 0xE0, PES_packet_length 0 (unbounded), PTS only
		byte[] pes = {0, 0, 1, (byte)0xE0, 0, 0, (byte)0x80, (byte)0x80, 5, 0x21, 0, 1, 0, 1,
				0, 0, 0, 1, 0x09, (byte)0xF0};

		MPEG2PESPacket.PESHeader header = new MPEG2PESPacket().new PESHeader(ByteBuffer.wrap(pes));

		assertEquals(0, header.PTS);
		assertArrayEquals(new byte[] {0, 0, 0, 1, 0x09, (byte)0xF0}, header.packetDataBytes);
	}

	@Test
	public void pstdBufferSizeReadsItsThirteenBits()
	{
		// audio stream 0xC0, PES extension with P-STD buffer: '01', scale 0, size 0x123 (in 128 byte units)
		byte[] pes = {0, 0, 1, (byte)0xC0, 0, 8, (byte)0x80, 0x01, 3, 0x10, 0x41, 0x23, 0x55, 0x66};

		MPEG2PESPacket.PESHeader header = new MPEG2PESPacket().new PESHeader(ByteBuffer.wrap(pes));

		assertEquals(0x123 * 128, header.PSTDBufferSize);
	}
}
