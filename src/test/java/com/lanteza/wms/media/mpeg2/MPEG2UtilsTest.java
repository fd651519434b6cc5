/*
 * Feeds one RTP payload holding two sequence-header and picture pairs to formatPacket. The test
 * checks that it is split into two pictures, each taking the sequence header before it.
 */
package com.lanteza.wms.media.mpeg2;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

public class MPEG2UtilsTest
{
	@Test
	public void sequenceHeaderGoesWithThePictureItPrecedes()
	{
		// 0xB3 is the MPEG video sequence header start code and 0x00 the picture start code.
		byte[] seq = { 0, 0, 1, (byte)0xb3, 0x16, 0x00, (byte)0xf0, 0x13 };
		byte[] pic = { 0, 0, 1, 0, 0, 0x08, 0x55, 0x55 };
		byte[] payload = new byte[32];
		System.arraycopy(seq, 0, payload, 0, 8);
		System.arraycopy(pic, 0, payload, 8, 8);
		System.arraycopy(seq, 0, payload, 16, 8);
		System.arraycopy(pic, 0, payload, 24, 8);
		RTPPacket packet = new RTPPacket();
		packet.addFragment(new PacketFragment(payload));

		List<RTPPacket> pictures = MPEG2Utils.formatPacket(packet, 0);
		assertEquals(2, pictures.size());
		// Each picture spans 16 bytes, sequence header included, starting at offset 0 and at
		// offset 16.
		assertEquals(0, pictures.get(0).getFragments().get(0).getOffset());
		assertEquals(16, pictures.get(0).getSize());
		assertEquals(16, pictures.get(1).getFragments().get(0).getOffset());
		assertEquals(16, pictures.get(1).getSize());
	}
}
