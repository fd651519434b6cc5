package com.lanteza.wms.media.aac;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * AudioSpecificConfig and ADTS header rules. The sampling-rate table AAC_SAMPLERATES is empty in
 * the first commit (its initializer is hidden like the strings), so rates by index and
 * decodeFrame (which looks the rate up before returning a frame) can't be checked here.
 */
public class AACUtilsTest
{
	@Test
	public void audioSpecificConfigFieldsBothWays()
	{
		// AAC LC (2), 44.1 kHz (index 4), 2 channels: 0x12 0x10
		AACFrame f = AACUtils.decodeAACCodecConfig(new byte[] { 0x00, 0x12, 0x10 }, 1);
		assertEquals(2, f.getProfileObjectType());
		assertEquals(4, f.getRateIndex());
		assertEquals(2, f.getChannelIndex());
		assertEquals(2, f.getChannels());

		// HE-AAC (5), 24 kHz (index 6), 7.1 (channel configuration 7 = 8 channels): 0x2B 0x38
		f = AACUtils.decodeAACCodecConfig(new byte[] { 0x2B, 0x38 }, 0);
		assertEquals(5, f.getProfileObjectType());
		assertEquals(6, f.getRateIndex());
		assertEquals(7, f.getChannelIndex());
		// Configuration 7 means 8 channels, not 7.
		assertEquals(8, f.getChannels());

		byte[] cc = new byte[2];
		AACUtils.encodeAACCodecConfig(f, cc, 0);
		assertArrayEquals(new byte[] { 0x2B, 0x38 }, cc);
	}

	@Test
	public void adtsHeaderWrittenForAFrameAndMatchedByParameters()
	{
		AACFrame f = new AACFrame();
		f.setProfileObjectType(2);
		f.setRateIndex(4);
		f.setChannelIndex(2);
		f.setSize(0x1234); // 13-bit frame length 4660
		f.setErrorBitsAbsent(true);
		f.setRdb(0);
		byte[] h = new byte[9];
		// Written at offset 2, leaving the first two bytes zero.
		AACUtils.frameToDTSBuffer(f, h, 2);
		// sync, MPEG-4, no CRC | LC, 44.1 kHz, 2 ch | length 0x1234 | buffer fullness 0x7FF, 1 raw block
		assertArrayEquals(new byte[] { 0, 0, (byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x82, 0x46, (byte) 0x9F, (byte) 0xFC }, h);

		// The arguments are offset, rate index and channel index. Any mismatch fails.
		assertTrue(AACUtils.compareFrameParams(h, 2, 4, 2));
		assertFalse(AACUtils.compareFrameParams(h, 2, 3, 2));
		assertFalse(AACUtils.compareFrameParams(h, 2, 4, 1));
		assertFalse("no sync word", AACUtils.compareFrameParams(h, 0, 0, 0));

		assertEquals(2, AACUtils.channelCountToIndex(2));
		// Count 8 maps back to configuration 7.
		assertEquals(7, AACUtils.channelCountToIndex(8));
	}
}
