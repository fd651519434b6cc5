package com.lanteza.wms.transport.mpeg2;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Adaptation fields of transport packets read as ISO/IEC 13818-1, 2.4.3.4 lays them out. */
public class MPEG2MPTSTest
{
	/** An adaptation-only transport packet on PID 0x100 whose adaptation field holds the given bytes after its length. */
	private static AdaptationField readAdaptationField(int... field)
	{
		byte[] ts = new byte[MPEG2MPTS.TS_PACKETLEN];
		Arrays.fill(ts, (byte)0xff);
		ts[0] = 0x47; ts[1] = 0x01; ts[2] = 0x00; ts[3] = 0x20;
		ts[4] = (byte)183;
		for (int i = 0; i < field.length; i++)
			ts[5 + i] = (byte)field[i];
		MPEG2MPTS mpts = new MPEG2MPTS();
		return mpts.new MPEG2MPTSBuffer(ts, 0, ts.length).readPacket().adaptationFieldRead();
	}

	@Test
	public void privateDataWithoutSplicingPointIsReadAtItsOffset()
	{
		AdaptationField af = readAdaptationField(0x02, 2, 0xAA, 0xBB);

		assertEquals(2, af.privateDataLength);
		assertArrayEquals(new byte[] {(byte)0xAA, (byte)0xBB}, af.privateData);
	}

	@Test
	public void piecewiseRateKeepsAllTwentyTwoBits()
	{
		// splice countdown 5, extension: length 4, piecewise rate flag, '11' reserved + rate 0x3ABCDE
		AdaptationField af = readAdaptationField(0x05, 5, 4, 0x40 | 0x1f, 0xC0 | 0x3A, 0xBC, 0xDE);

		assertEquals(0x3ABCDE, af.piecewiseRate);
	}

	@Test
	public void dtsNextAccessUnitOfSeamlessSplice()
	{
		long dts = 0x123456789L; // 33 bits
		// splice countdown 5, extension: length 6, seamless splice flag, splice type 3 + DTS_next_AU
		AdaptationField af = readAdaptationField(0x05, 5, 6, 0x20 | 0x1f,
				0x30 | (int)((dts >> 29) & 0x0e) | 1, (int)(dts >> 22) & 0xff, (int)((dts >> 14) & 0xfe) | 1,
				(int)(dts >> 7) & 0xff, (int)((dts << 1) & 0xfe) | 1);

		assertEquals(3, af.spliceType);
		assertEquals(dts, af.dtsNextAU);
	}
}
