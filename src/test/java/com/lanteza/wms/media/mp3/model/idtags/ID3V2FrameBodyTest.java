/*
 * Serializes and parses ID3v2 frame bodies and checks that fields ending at a body's final byte
 * are read.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import static org.junit.Assert.*;

import org.junit.Test;

/** ID3v2 frame bodies read up to their very last byte. */
public class ID3V2FrameBodyTest
{
	@Test
	public void bufferSizeBodyReadsItsLastField()
	{
		ID3V2FrameRecommendedBufferSize written = new ID3V2FrameRecommendedBufferSize();
		written.setEmbeddedFlag((byte)1);
		written.setOffsetToNextTag(4096);
		byte[] body = new byte[8];
		written.serializeBody(body, 0);

		ID3V2FrameRecommendedBufferSize read = new ID3V2FrameRecommendedBufferSize();
		read.deserializeBody(body, 0, 8);
		assertEquals(4096, read.getOffsetToNextTag());
		read = new ID3V2FrameRecommendedBufferSize();
		// A four-byte body still yields the flag written above, so the parser treats the trailing
		// offset as optional.
		read.deserializeBody(body, 0, 4); // no offset to next tag
		assertEquals(1, read.getEmbeddedFlag());
	}

	@Test
	public void lastSynchronizedTextEntryIsRead()
	{
		// The body ends with the second entry's timecode byte, so reading one byte short would
		// lose or misread that entry.
		byte[] body = { 3, 'e', 'n', 'g', 2, 1, 'a', 0, 0, 0, 0, 5, 'b', 0, 0, 0, 0, 9 };
		ID3V2FrameSynchronizedText frame = new ID3V2FrameSynchronizedText();
		frame.deserializeBody(body, 0, body.length);
		assertEquals(2, frame.getContentDescriptors().size());
		assertEquals("b", frame.getContentDescriptors().get(1).getValue());
		assertEquals(9, frame.getContentDescriptors().get(1).getTimecode());
	}
}
