package com.lanteza.wms.media.h264;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The avcC/SPS decoding the MP4 reader (stsd avc1) and writer (QTWriterCodecConfigH264) rest on.
 */
public class H264UtilsTest
{
	/** High profile, level 4.0, 90x68 macroblocks cropped by 8 lines at the bottom, SAR 4:3, 1/50 s ticks; with two emulation prevention bytes */
	static final byte[] SPS_HIGH_1080 = bytes(0x67, 0x64, 0x00, 0x28, 0xAC, 0xE5, 0x01, 0x68, 0x08, 0x9F, 0x97, 0x0E, 0x10, 0x00, 0x00, 0x03, 0x00, 0x10,
			0x00, 0x00, 0x03, 0x03, 0x28, 0x40);
	static final byte[] PPS = bytes(0x68, 0xEE, 0x3C, 0x80);

	static byte[] bytes(int... v)
	{
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			b[i] = (byte) v[i];
		return b;
	}

	/**
	 * The SPS length field is passed separately so tests can write a wrong one.
	 */
	static byte[] avcc(byte[] sps, byte[] pps, int spsLenField)
	{
		byte[] b = new byte[8 + sps.length + 3 + pps.length];
		b[0] = 1; b[1] = sps[1]; b[2] = sps[2]; b[3] = sps[3];
		b[4] = (byte) 0xFF; // 4-byte NAL unit lengths
		b[5] = (byte) 0xE1; // one SPS
		// Big-endian 16-bit length.
		b[6] = (byte) (spsLenField >> 8); b[7] = (byte) spsLenField;
		System.arraycopy(sps, 0, b, 8, sps.length);
		int p = 8 + sps.length;
		b[p++] = 1; b[p++] = 0; b[p++] = (byte) pps.length;
		System.arraycopy(pps, 0, b, p, pps.length);
		return b;
	}

	@Test
	public void avccGivesProfileCroppedSizeDisplaySizeAndFrameRate()
	{
		H264CodecConfigInfo info = H264Utils.decodeAVCC(avcc(SPS_HIGH_1080, PPS, SPS_HIGH_1080.length), 0);
		assertNotNull(info);
		assertEquals(100, info.profileIDC);
		assertEquals(40, info.levelIDC);
		assertEquals(4, info.nalUnitLen);
		// The SPS is kept as given, emulation prevention bytes included.
		assertArrayEquals(SPS_HIGH_1080, info.sps);
		assertEquals(1, info.ppss.size());
		assertArrayEquals(PPS, (byte[]) info.ppss.get(0));
		// 90 x 16 = 1440 wide, and 68 x 16 = 1088 less 8 cropped lines = 1080 high.
		assertEquals(1440, info.width);
		assertEquals(1080, info.height);
		// 1440 x 4/3 = 1920.
		assertEquals("4:3 pixels", 1920, info.displayWidth);
		assertEquals(1080, info.displayHeight);
		// Two 1/50 s ticks per frame gives 25 fps.
		assertEquals(25.0, info.frameRate, 1e-9);
	}

	@Test
	public void offsetTruncatedAndShortRecords()
	{
		// a record inside a larger buffer (as QTUtils reads it out of stsd)
		byte[] rec = avcc(SPS_HIGH_1080, PPS, SPS_HIGH_1080.length);
		// The record starts 5 bytes into the buffer.
		byte[] buf = new byte[rec.length + 5];
		System.arraycopy(rec, 0, buf, 5, rec.length);
		assertEquals(1080, H264Utils.decodeAVCC(buf, 5).height);

		// an SPS length running past the end, a record too short to hold one, no data
		assertNull(H264Utils.decodeAVCC(avcc(SPS_HIGH_1080, PPS, 200), 0));
		assertNull(H264Utils.decodeAVCC(new byte[] { 1, 0x64, 0, 0x28, (byte) 0xFF }, 0));
		assertNull(H264Utils.decodeAVCC(null));

		// an SPS cut short keeps the profile and level of the record
		byte[] cut = new byte[8];
		System.arraycopy(SPS_HIGH_1080, 0, cut, 0, cut.length);
		H264CodecConfigInfo info = H264Utils.decodeAVCC(avcc(cut, PPS, cut.length), 0);
		assertEquals(100, info.profileIDC);
		assertEquals(40, info.levelIDC);
	}
}
