/*
 * Carries one raw video frame across the native boundary as a plain mutable record: picture size
 * and stride, a frame start offset, a timecode, a fourcc, and a destination rectangle with an
 * alignment value for placing the frame over another picture. The fields are public and also
 * reachable through accessors that only read or assign. Stride and frame start offset have setters
 * but no getters in this class. A null byte array marks a frame without pixel data.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A raw video frame handed to/from the native transcoder: picture size, destination rectangle and alignment
 * (for overlays), fourcc, stride and the pixel bytes (4 bytes per pixel for overlay images)
 */
public class TranscoderNativeVideoFrame
{
	public int dstX = 0;
	public int dstY = 0;
	public int dstWidth = 0;
	public int dstHeight = 0;
	public int dstAlign = 0;
	public long fourcc = 0;
	public int width = 0;
	public int height = 0;
	public int stride = 0;
	public long frameStartOffset = 0;
	/**
	 * Stays -1 until a timecode is set.
	 */
	public long timecode = -1;
	public byte[] bytes = null;

	public TranscoderNativeVideoFrame()
	{
	}

	/**
	 * true if the frame holds pixel data
	 */
	public boolean hasBytes()
	{
		// Checks only for a null array, so an empty array still counts as having bytes.
		return bytes != null;
	}

	public int getDstX()
	{
		return dstX;
	}

	public void setDstX(int dstX)
	{
		this.dstX = dstX;
	}

	public int getDstY()
	{
		return dstY;
	}

	public void setDstY(int dstY)
	{
		this.dstY = dstY;
	}

	public int getDstWidth()
	{
		return dstWidth;
	}

	public void setDstWidth(int dstWidth)
	{
		this.dstWidth = dstWidth;
	}

	public int getDstHeight()
	{
		return dstHeight;
	}

	public void setDstHeight(int dstHeight)
	{
		this.dstHeight = dstHeight;
	}

	public int getDstAlign()
	{
		return dstAlign;
	}

	public void setDstAlign(int dstAlign)
	{
		this.dstAlign = dstAlign;
	}

	public long getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(long fourcc)
	{
		this.fourcc = fourcc;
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

	public void setStride(int stride)
	{
		this.stride = stride;
	}

	public void setFrameStartOffset(long frameStartOffset)
	{
		this.frameStartOffset = frameStartOffset;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}
}
