package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.*;

import org.junit.Test;

import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

/**
 * Output frame size of a transcoder rendition, made as TranscoderWorkerVideoEncoder makes it
 * (round from the codec id) and sized as TranscoderWorkerVideoDecoder does once the source size is known.
 * The parameter tables (TranscoderNativeParameterInfo) cannot be loaded in this build: their
 * entries and the data-type separator are hidden strings, and the class initializer fails on them.
 */
public class TranscoderVideoFrameSizeHolderTest
{
	private static final int FIT_WIDTH = 2, FIT_HEIGHT = 3, MATCH_SOURCE = 6;
	private static final int H264 = 7, H263 = 9;

	private static long[] size(int w, int h, int fit, int[] crop, int[] srcRect, int codec, long srcW, long srcH)
	{
		TranscoderVideoFrameSize fs = new TranscoderVideoFrameSize(w, h, fit, crop, srcRect, 842094169,
				TranscoderStreamUtils.codecIdToFrameSizeRound(codec));
		TranscoderVideoFrameSizeHolder holder = new TranscoderVideoFrameSizeHolder(fs);
		holder.calculateActualSize(srcW, srcH);
		return new long[] {holder.getActualWidth(), holder.getActualHeight()};
	}

	@Test
	public void outputSizeFollowsFitModeCropAndCodecRounding()
	{
		assertArrayEquals(new long[] {640, 360}, size(640, 360, FIT_WIDTH, null, null, H264, 1280, 720));
		assertArrayEquals(new long[] {640, 480}, size(640, 360, FIT_WIDTH, null, null, H264, 1440, 1080));
		assertArrayEquals(new long[] {480, 360}, size(640, 360, FIT_HEIGHT, null, null, H264, 1440, 1080));
		// 640 * 543 / 1280 = 271 -> nearest even 272; H.263 rounds to 4: 271 -> 272, 269 -> 268
		assertArrayEquals(new long[] {640, 272}, size(640, 360, FIT_WIDTH, null, null, H264, 1280, 543));
		assertArrayEquals(new long[] {640, 268}, size(640, 360, FIT_WIDTH, null, null, H263, 1280, 538));
		// crop {left, right, top, bottom} or a source rectangle {x, y, w, h} change the source size
		assertArrayEquals(new long[] {1280, 600}, size(0, 0, MATCH_SOURCE, new int[] {0, 0, 60, 60}, null, H264, 1280, 720));
		assertArrayEquals(new long[] {700, 400}, size(0, 0, MATCH_SOURCE, null, new int[] {10, 10, 700, 400}, H264, 1280, 720));
		assertArrayEquals(new long[] {2, 2}, size(0, 0, MATCH_SOURCE, new int[] {700, 700, 0, 0}, null, H264, 1280, 1));
		// other fit modes keep the configured size
		assertArrayEquals(new long[] {320, 240}, size(320, 240, 1, null, null, H264, 1920, 1080));
	}

	@Test
	public void roundingToOneOrToAnOddStepPicksTheNearestMultiple()
	{
		TranscoderVideoFrameSizeHolder one = new TranscoderVideoFrameSizeHolder(new TranscoderVideoFrameSize(641, 359, 1, null, null, 0, 1));
		one.calculateActualSize(1280, 720);
		assertEquals(641, one.getActualWidth());
		assertEquals(359, one.getActualHeight());

		TranscoderVideoFrameSizeHolder three = new TranscoderVideoFrameSizeHolder(new TranscoderVideoFrameSize(640, 359, 1, null, null, 0, 3));
		three.calculateActualSize(1280, 720);
		assertEquals(639, three.getActualWidth());  // 640 = 213*3 + 1 -> 639
		assertEquals(360, three.getActualHeight()); // 359 = 119*3 + 2 -> 360
	}

	@Test
	public void withoutTheNativeLibraryNoTranscoderCanBeCreated() throws Exception
	{
		try
		{
			new LiveStreamTranscoder();
			fail("a live stream transcoder needs the native transcoder library");
		}
		catch (LinkageError expected)
		{
			// UnsatisfiedLinkError the first time, NoClassDefFoundError after
		}
	}
}
