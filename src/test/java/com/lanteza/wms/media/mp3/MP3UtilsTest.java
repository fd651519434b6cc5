package com.lanteza.wms.media.mp3;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * MP3 frame rules used by the MP3 reader/writer paths: finding the first frame of a byte stream
 * (SHOUTcast/ICY streams start anywhere), the WAVEFORMATEX built from a frame header, the layer.
 */
public class MP3UtilsTest
{
	/**
	 * 144 x 128000 / 44100 = 417 bytes, with no padding bit.
	 */
	static final byte[] L3_44K_STEREO = { (byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x00 }; // 417-byte frames
	static final byte[] L2_22K_MONO = { (byte) 0xFF, (byte) 0xF5, (byte) 0x80, (byte) 0xC0 }; // MPEG-2 layer II, 64 kbit/s

	@Test
	public void firstRealFrameIsFoundBehindJunkAndAFalseSync()
	{
		// 100 junk bytes, then four back-to-back frames.
		byte[] chunk = new byte[100 + 4 * 417];
		for (int i = 0; i < 100; i++)
			chunk[i] = (byte) (i * 7);
		// The next frame would start at 427, which holds no sync word, so this header is rejected.
		System.arraycopy(L3_44K_STEREO, 0, chunk, 10, 4); // a lone header no frame follows
		for (int f = 0; f < 4; f++)
			System.arraycopy(L3_44K_STEREO, 0, chunk, 100 + f * 417, 4);

		assertEquals(100, MP3Utils.decodeFirstChunkMP3(chunk, 0, chunk.length, 1));
		// All-zero data has no sync word.
		assertEquals("no frame at all", -1, MP3Utils.decodeFirstChunkMP3(new byte[600], 0, 600, 1));
	}

	@Test
	public void waveFormatAndLayerFromTheFrameHeader()
	{
		// WAVEFORMATEX with format tag 0x55 for layer III and 0x50 for layers I/II, then the
		// channel count. The rate is little-endian: 44100 = 0xAC44 and 22050 = 0x5622.
		assertArrayEquals(new byte[] { 0x55, 0, 2, 0, 0x44, (byte) 0xAC, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0 }, MP3Utils.mp3FrameToWaveFormatEX(L3_44K_STEREO));
		assertArrayEquals(new byte[] { 0x50, 0, 1, 0, 0x22, 0x56, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0 }, MP3Utils.mp3FrameToWaveFormatEX(L2_22K_MONO));
		// No sync word at the start.
		assertNull("not a frame header", MP3Utils.mp3FrameToWaveFormatEX(new byte[] { 0x49, 0x44, 0x33, 0x03 }));

		assertEquals(3, MP3Utils.getLayer(L3_44K_STEREO, 0, 4));
		assertEquals(2, MP3Utils.getLayer(L2_22K_MONO, 0, 4));
		// One byte is too short to read the layer.
		assertEquals(-1, MP3Utils.getLayer(L2_22K_MONO, 0, 1));
		assertEquals(MP3Utils.OBJECTTYPE_MPEG1_LAYER2, MP3Utils.layerToObjectType(2));
	}
}
