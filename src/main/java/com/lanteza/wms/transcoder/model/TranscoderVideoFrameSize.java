/*
 * Holds the requested output frame settings for a transcode: target width and height, a fit mode
 * number, a fourcc code, optional crop and source-rectangle arrays and a rounding step.
 * TranscoderVideoFrameSizeHolder reads these fields directly, not through the getters, to work out
 * the actual output size from a source size.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

/**
 * 此类是有关输出的尺寸信息 { width, height, fitMode, fourcc, int[] crop, int[] srcRect, round };
 */

public class TranscoderVideoFrameSize
{
	protected int width = 0;
	protected int height = 0;
	/**
	 * Default fit mode 3 is the case in which TranscoderVideoFrameSizeHolder keeps the configured
	 * height and derives the width from the source aspect ratio.
	 */
	protected int fitMode = 3;
	protected int fourcc = 842094169;
	/**
	 * When set, crop and srcRect need at least four entries, since toString reads indices 0 to 3;
	 * the holder applies crop in preference to srcRect when both are set.
	 */
	protected int[] crop = null;
	protected int[] srcRect = null;

	protected int round = 2;	// set to 1 or 16 to round actual output frame size

	public TranscoderVideoFrameSize(int width, int height, int fitMode, int[] crop, int[] srcRect, int fourcc, int round)
	{
		this.width = width;
		this.height = height;
		this.fitMode = fitMode;
		this.fourcc = fourcc;
		this.crop = crop;
		this.srcRect = srcRect;
		this.round = round;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(Base64.subSequence(37 * 31, ""));
		buf.append(Base64.subSequence(62 - 25, "") + width + "" + height + "" );
		buf.append(JSON.lastIndexOf("", 990 / 223) + TranscoderStreamUtils.frameSizeFitModeToString(fitMode) + Base64.subSequence(57 + 110, ""));
		buf.append(Base64.subSequence(11 - 53, "") + round + JSON.lastIndexOf("", 53 + 70));
		buf.append(Base64.subSequence(-52 - -7, "") + TranscoderStreamUtils.fourccToString(fourcc) + "");
		// Crop and source rectangle are printed only when present, so a null array is allowed
		// here.
		if (crop != null)
			buf.append(JSON.lastIndexOf("", -5 - 19) + crop[0] + "" + crop[1] + "" + crop[2] + "" + crop[3] + "");
		if (srcRect != null)
			buf.append(Base64.subSequence(1372 / 212, "") + srcRect[0] + "" + srcRect[1] + "" + srcRect[2] + "" + srcRect[3] + "");
		buf.append("");
		return buf.toString();
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public int getFitMode()
	{
		return fitMode;
	}

	public void setFitMode(int fitMode)
	{
		this.fitMode = fitMode;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int[] getCrop()
	{
		return crop;
	}

	public void setCrop(int[] crop)
	{
		this.crop = crop;
	}

	public int[] getSrcRect()
	{
		return srcRect;
	}

	public void setSrcRect(int[] srcRect)
	{
		this.srcRect = srcRect;
	}

	public int getRound()
	{
		return round;
	}

	public void setRound(int round)
	{
		this.round = round;
	}

}
