package com.lanteza.wms.media.h264;

import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

import java.util.List;

/**
 * The values decoded from an H.264 decoder configuration record (avcC) and its sequence
 * parameter set.
 */
public class H264CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int profileIDC = 0;
	public int profileCompatibility = 0;
	public int levelIDC = 0;
	// size in bytes of the NAL unit length field
	public int nalUnitLen = 4;
	// coded size less the cropping
	public int width = 0;
	public int height = 0;
	// size after the sample aspect ratio is applied
	public int displayWidth = 0;
	public int displayHeight = 0;
	/**
	 * Sample aspect ratio, 1:1 unless the SPS VUI gives another.
	 */
	public int sarNum = 1;
	public int sarDen = 1;
	/**
	 * Stays 0.0 when the SPS has no VUI timing info.
	 */
	public double frameRate = 0.0;
	public boolean frameMbsOnly = true;
	public byte[] sps = null;
	public List<byte[]> ppss = null;

	public int getFrameWidth()
	{
		return width;
	}

	public int getFrameHeight()
	{
		return height;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public int getProfile()
	{
		return profileIDC;
	}

	public int getLevel()
	{
		return levelIDC;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public int getCodec()
	{
		// FLV video codec id of AVC, the same value the packet header check in H264SEIMessages
		// looks for.
		return 7;
	}

	public String toString()
	{
		return "{H264CodecConfigInfo: profile:" + H264Utils.profileIDCToString(profileIDC) + " level:" + H264Utils.levelIDCToString(levelIDC) + " frameSize:" + width + "x" + height + " displaySize:" + displayWidth + "x" + displayHeight + " frameRate:" + frameRate + "}";
	}
}
