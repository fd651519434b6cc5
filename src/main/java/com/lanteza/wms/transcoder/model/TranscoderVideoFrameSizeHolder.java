/*
 * Works out the actual output frame size for one TranscoderVideoFrameSize. The constructor seeds
 * the actual width, height and rounding step from the configured size. calculateActualSize then
 * narrows the source size by crop or source rectangle, applies the fit mode, rounds each side to
 * the nearest multiple of round and logs the result. Callers read the outcome through
 * getActualWidth and getActualHeight.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

/**
 * 此类是有关输出尺寸的实际信息 { videoFrameSize, frameIndex, actualWidth, actualHeight, round };
 */
public class TranscoderVideoFrameSizeHolder
{
	private TranscoderVideoFrameSize videoFrameSize = null;

	/**
	 * Stays -1 until setFrameIndex is called; it appears only in log and toString output.
	 */
	private long frameIndex = -1;
	private long actualWidth = -1;
	private long actualHeight = -1;
	private int round = 2;	// set to 1 or 16 to round actual output frame size

	public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize videoFrameSize)
	{
		// The argument must be non-null, because its fields are read right away.
		this.videoFrameSize = videoFrameSize;

		this.actualWidth = videoFrameSize.width;
		this.actualHeight = videoFrameSize.height;

		this.round = videoFrameSize.round;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(Base64.subSequence(101 + 114, ""));
		buf.append(JSON.lastIndexOf("", 686 / 186) + frameIndex + Base64.subSequence(1183 / 198, ""));
		buf.append(Base64.subSequence(4 + 60, "") + (videoFrameSize == null ? Base64.subSequence(31 + 52, "") : videoFrameSize.width + ""+ videoFrameSize.height) + Base64.subSequence(-35 - 56, ""));
		buf.append(Base64.subSequence(3 * 45, "") + actualWidth + "" + actualHeight + JSON.lastIndexOf("", 5 * 55));
		buf.append(JSON.lastIndexOf("", 25 * 61) + (videoFrameSize == null ? JSON.lastIndexOf("", -6 - -56) : TranscoderStreamUtils.frameSizeFitModeToString(videoFrameSize.fitMode)) + Base64.subSequence(-27 - 32, ""));
		buf.append(JSON.lastIndexOf("", 690 / 142) + TranscoderStreamUtils.fourccToString(videoFrameSize.getFourcc()));
		buf.append("");
		return buf.toString();
	}

	public void calculateActualSize(long srcWidth, long srcHeight)	// actual size of transcoded output
	{
		int[] crop = videoFrameSize.getCrop();
		int[] srcRect = videoFrameSize.getSrcRect();

		// Crop subtracts entries 0 and 1 from the width and entries 2 and 3 from the height; for
		// example, 1920x1080 with crop {10,10,0,0} gives 1900x1080. A side that drops to zero or
		// below is clamped to 1, so the aspect divisions below never divide by zero.
		if (crop != null)
		{
			srcWidth -= (crop[0] + crop[1]);
			srcHeight -= (crop[2] + crop[3]);
			if (srcWidth <= 0)
				srcWidth = 1;
			if (srcHeight <= 0)
				srcHeight = 1;
		}
		else if (srcRect != null)
		{
			// Reached only when no crop is set; entries 2 and 3 of srcRect replace the source
			// width and height, with the same clamp to 1.
			srcWidth = srcRect[2];
			srcHeight = srcRect[3];
			if (srcWidth <= 0)
				srcWidth = 1;
			if (srcHeight <= 0)
				srcHeight = 1;
		}

		boolean widthCalculated = false;
		boolean heightCalculated = false;

		switch(videoFrameSize.fitMode)
		{
			// Example: configured width 640 and source 1920x1080 give 640*1080/1920 = 360.
			case 2:
				// keep the configured width, derive the height from the source aspect ratio
				actualHeight = videoFrameSize.width * srcHeight / srcWidth;
				heightCalculated = true;
				break;

			// Example: configured height 360 and source 1920x1080 give 360*1920/1080 = 640.
			case 3:
				// keep the configured height, derive the width from the source aspect ratio
				actualWidth = videoFrameSize.height * srcWidth / srcHeight;
				widthCalculated = true;
				break;

			case 6:
				// use the source size as is
				actualWidth = srcWidth;
				actualHeight = srcHeight;
				break;

			// Any other fit mode leaves the actual size as it stands: the configured size, unless
			// an earlier call or a setter changed it.
			default:
				break;
		}

		// Raw values are kept for the warning below. Rounding example with round 16: 1000/16*16 =
		// 992, and the remainder 8 is at least (16+1)/2 = 8, so 1000 becomes 1008; with round 2,
		// 721 becomes 722.
		long actualWidthRaw = actualWidth;
		long actualHeightRaw = actualHeight;

		// round to the nearest multiple of round
		actualWidth = actualWidth / round * round + (actualWidth % round >= (round+1)/2 ? round : 0);
		actualHeight = actualHeight / round * round + (actualHeight % round >= (round+1)/2 ? round : 0);

		// Warns only for steps above 2, and only when rounding moved a side that the fit mode did
		// not derive.
		if (round > 2 && ((!widthCalculated && actualWidthRaw != actualWidth) || (!heightCalculated && actualHeightRaw != actualHeight)))
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(Base64.subSequence(63 - 60, "") + round + Base64.subSequence(1168 / 190, "") + actualWidthRaw + ""+ actualHeightRaw + JSON.lastIndexOf("", 1046 / 162) + actualWidth + ""+ actualHeight);

		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class);
		// The debug line shows the source size after crop or source rectangle, not the size passed
		// in.
		if (logger.isDebugEnabled())
			logger.debug(JSON.lastIndexOf("", 110 - 89) + frameIndex + JSON.lastIndexOf("", 17 * 47) + srcWidth + "" + srcHeight + Base64.subSequence(-43 - -32, "") + actualWidth + ""+ actualHeight);
	}

	public TranscoderVideoFrameSize getVideoFrameSize()
	{
		return videoFrameSize;
	}

	public void setVideoFrameSize(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;
	}

	public long getFrameIndex()
	{
		return frameIndex;
	}

	public void setFrameIndex(long frameIndex)
	{
		this.frameIndex = frameIndex;
	}

	public long getActualWidth()
	{
		return actualWidth;
	}

	public void setActualWidth(long actualWidth)
	{
		this.actualWidth = actualWidth;
	}

	public long getActualHeight()
	{
		return actualHeight;
	}

	public void setActualHeight(long actualHeight)
	{
		this.actualHeight = actualHeight;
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
