/*
 * Holds the fixed video fields of a sample description entry, and reads and writes them directly
 * after the bytes of the base track config. The 66-byte layout is vendor, two quality words,
 * 16-bit width and height, two resolutions, a reserved word, frame count, a length-prefixed name
 * in a 32-byte slot, depth and color table id. getBytes returns the base's preformatted bytes as
 * they are or builds the entry, and parse walks the same layout, so subclasses can continue from
 * the offset it returns.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTWriterTrackCodecConfigVideo extends QTWriterTrackCodecConfig
{
	public static String ENCODER_NAME = JSON.lastIndexOf("", 306 / 73); 
	
	/**
	 * -1 marks a size that a subclass has not set yet.
	 */
	private int videoHeight = -1;
	private int videoWidth = -1;
	private int vendorName = 0;
	private int temporalQuality = 0;
	private int spatialQuality = 0;
	private int horizontalRes = 4718592; // 72 dpi as 16.16 fixed point
	private int verticalRes = 4718592;
	private short frameCount = 1;
	private short depth = 24;
	private short colorTableId = -1;
	private String encoderName=ENCODER_NAME;
	private int reserved = 0;
	private byte[] rawBytes = null;
	
	// vendor, temporalQuality, spatialQuality, width, height, horizontalRes, verticalRes,
	// reserved, frameCount, encoderName (1+31), depth, colorTableId
	private static int fixedSize = 66;
								

	
	public QTWriterTrackCodecConfigVideo()
	{
		super();
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}
	
	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVendorName()
	{
		return vendorName;
	}

	public void setVendorName(int vendorName)
	{
		this.vendorName = vendorName;
	}

	public int getTemporalQuality()
	{
		return temporalQuality;
	}

	public void setTemporalQuality(int temporalQuality)
	{
		this.temporalQuality = temporalQuality;
	}

	public int getSpatialQuality()
	{
		return spatialQuality;
	}

	public void setSpatialQuality(int spatialQuality)
	{
		this.spatialQuality = spatialQuality;
	}

	public int getHorizontalRes()
	{
		return horizontalRes;
	}

	public void setHorizontalRes(int horizontalRes)
	{
		this.horizontalRes = horizontalRes;
	}

	public int getVerticalRes()
	{
		return verticalRes;
	}

	public void setVerticalRes(int verticalRes)
	{
		this.verticalRes = verticalRes;
	}

	public short getFrameCount()
	{
		return frameCount;
	}

	public void setFrameCount(short frameCount)
	{
		this.frameCount = frameCount;
	}

	public short getDepth()
	{
		return depth;
	}

	public void setDepth(short depth)
	{
		this.depth = depth;
	}

	public short getColorTableId()
	{
		return colorTableId;
	}

	public void setColorTableId(short colorTableId)
	{
		this.colorTableId = colorTableId;
	}

	public byte[] getBytes()
	{
		// A preformatted base is returned whole, so none of this class's fields are written.
		if (super.isPreFormatted())
			return super.getBytes();
			
		return serialize();		
	}

	public int getSize()
	{
		// 4+4+4+2+2+4+4+4+2+1+31+2+2 adds up to the 66 fixed bytes placed after the base size.
		return super.getSize()+fixedSize;	
	}
	
	public boolean equals(Object obj)
	{
		boolean result = false;
		if (obj instanceof QTWriterTrackCodecConfigVideo)
		{
			QTWriterTrackCodecConfigVideo container = (QTWriterTrackCodecConfigVideo)obj;
			if (	this.videoHeight == container.videoHeight
					&& this.videoWidth == container.videoWidth
					&& this.vendorName == container.vendorName
					&& this.temporalQuality == container.temporalQuality
					&& this.spatialQuality == container.spatialQuality
					&& this.horizontalRes == container.horizontalRes
					&& this.verticalRes == container.verticalRes
					&& this.frameCount == container.frameCount
					&& this.depth == container.depth
					&& this.colorTableId == container.colorTableId
					&& this.reserved == container.reserved
					&& this.encoderName.equals(container.encoderName)
				)
				result = super.equals(obj);
		}
		return result;
	}
	
	public int parse(byte[] buf)
	{
		// A return of 0 from the base parse signals failure and is passed on without reading
		// further.
		int pos = super.parse(buf);
		if (pos > 0)
		{
			vendorName = BufferUtils.byteArrayToInt(buf, pos);
			pos += 4;
			temporalQuality = BufferUtils.byteArrayToInt(buf, pos);
			pos += 4;
			spatialQuality = BufferUtils.byteArrayToInt(buf, pos);
			pos += 4;
			videoWidth = BufferUtils.byteArrayToShort(buf, pos);
			pos += 2;
			videoHeight = BufferUtils.byteArrayToShort(buf, pos);
			pos += 2;
			horizontalRes = BufferUtils.byteArrayToInt(buf, pos);
			pos += 4;
			verticalRes = BufferUtils.byteArrayToInt(buf, pos);
			pos += 4;
			reserved = BufferUtils.byteArrayToInt(buf, pos);
			pos += 4;
			frameCount = (short) BufferUtils.byteArrayToShort(buf, pos);
			pos += 2;
			// The name length byte is read, then that many bytes of name, but pos always advances
			// by the full 31-byte slot, so a 10-character name still skips 31 bytes.
			int ds = buf[pos++];
			encoderName = BufferUtils.byteArrayToString(buf, pos, ds);
			pos += 31;
			depth = (short) BufferUtils.byteArrayToShort(buf, pos);
			pos += 2;
			colorTableId = (short) BufferUtils.byteArrayToShort(buf, pos);
			pos += 2;
		}
		return pos;
	}
	
	private final byte[] serialize()
	{
		// vendor 4
		// temporalQuality 4
		// spatialQuality 4
		// width 2
		// height 2
		// horizontalRes 4
		// verticalRes 4
		// reserved 4
		// frameCount 2
		// encoderNameSize 1
		// encoderName 31
		// depth 2
		// colorTableId 2
		
		byte[] b = new byte[getSize()];
		int pos = 0;
		// The base bytes come first and must be exactly super.getSize() long, since this class's
		// fields start at that offset.
		System.arraycopy(super.getBytes(), 0, b, pos, super.getSize());  
		pos += super.getSize();
		BufferUtils.intToByteArray(vendorName, b, pos, 4);
		pos += 4;
		BufferUtils.intToByteArray(temporalQuality, b, pos, 4);
		pos += 4;
		BufferUtils.intToByteArray(spatialQuality, b, pos, 4);
		pos += 4;
		BufferUtils.intToByteArray(videoWidth, b, pos, 2);
		pos += 2;
		BufferUtils.intToByteArray(videoHeight, b, pos, 2);
		pos += 2;
		BufferUtils.intToByteArray(horizontalRes, b, pos, 4);
		pos += 4;
		BufferUtils.intToByteArray(verticalRes, b, pos, 4);
		pos += 4;
		// The reserved word is always written as 0 here, whatever parse read into the reserved
		// field.
		BufferUtils.intToByteArray(0, b, pos, 4);
		pos += 4;
		BufferUtils.intToByteArray(frameCount, b, pos, 2);
		pos += 2;
		b[pos++] = (byte) encoderName.length();
		// Copies encoderName.length() bytes of the name into the 31-byte slot, so the name must
		// fit in 31 bytes; any unused slot bytes stay zero from the new array.
		System.arraycopy(encoderName.getBytes(), 0, b, pos, encoderName.length());
		pos+=31;
		BufferUtils.intToByteArray(depth, b, pos, 2);
		pos += 2;
		// The color table id is always written as -1 here, not taken from colorTableId.
		BufferUtils.intToByteArray(-1, b, pos, 2);
		pos += 2;

		return b;		
	}
}
