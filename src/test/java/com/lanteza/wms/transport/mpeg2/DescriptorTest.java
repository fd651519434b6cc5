package com.lanteza.wms.transport.mpeg2;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;

import org.junit.Test;

/** Descriptors decoded one after another from a descriptor loop (ISO/IEC 13818-1, 2.6). */
public class DescriptorTest
{
	@Test
	public void eachDescriptorOfALoopIsDecoded()
	{
		// ISO 639 language descriptor "eng", then a maximum bitrate descriptor
		ByteBuffer loop = ByteBuffer.wrap(new byte[] {0x0A, 4, 'e', 'n', 'g', 0, 0x0E, 3, (byte)0xC0, 0x12, 0x34});

		Descriptor first = Descriptor.decodeDescriptor(loop);
		Descriptor second = Descriptor.decodeDescriptor(loop);

		assertEquals(Descriptor.DESCRIPTOR_TAG_ISO_639_LANG, first.tag);
		assertNotNull(second);
		assertEquals(Descriptor.DESCRIPTOR_TAG_MAX_BITRATE, second.tag);
		assertArrayEquals(new byte[] {(byte)0xC0, 0x12, 0x34}, second.data);
		assertFalse(loop.hasRemaining());
	}
}
