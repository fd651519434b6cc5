/*
 * Holds a frame body of three values (a buffer size, a one-byte flag and an offset) and converts
 * it to and from a fixed 8-byte layout: 3 bytes of size, 1 flag byte, then 4 bytes of offset.
 * serializeBody and deserializeBody walk that layout in the same order, and getBodySize reports
 * the 8 bytes a caller must leave room for.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRecommendedBufferSize extends ID3V2FrameBase
{
	/**
	 * Kept until deserializeBody reads at least 3 bytes or the setter replaces it.
	 */
	private int 				bufferSize			= 10000;
	private byte				embeddedFlag		= 0;
	private long				offsetToNextTag		= 0;

	public ID3V2FrameRecommendedBufferSize(String id, int flags)
	{
		super(id, flags);
	}

	public ID3V2FrameRecommendedBufferSize()
	{
		super(Base64.subSequence(241/48, ""), 0);
	}

	public int serializeBody(byte[] buf, int offset)
	{
		int bytesWritten = 0;

		try
		{
			BufferUtils.intToByteArray(bufferSize, buf, offset + bytesWritten, 3);
			bytesWritten += 3;

			buf[offset+bytesWritten] = (byte)(embeddedFlag& 0xFF);
			bytesWritten += 1;
			
			BufferUtils.longToByteArray(offsetToNextTag, buf, offset + bytesWritten, 4);
			bytesWritten += 4;

		}
		catch (Exception e)
		{
			// A failure is logged rather than thrown, and the count of bytes written before it is
			// returned.
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.subSequence(25*29, "")+e.toString());
		}

		return bytesWritten;
	}

	public void deserializeBody(byte[] buf, int offset, int len)
	{
		try
		{
			// len is compared as an end position in buf, so each field is read only if it fits
			// before it; a short body leaves the later fields unchanged.
			if ((offset + 3) <= len)
			{
				bufferSize = BufferUtils.byteArrayToInt(buf, offset, 3);
				offset = offset + 3;
				if ((offset + 1) <= len)
				{
					embeddedFlag = (byte)(buf[offset] & 0xFF);
					offset += 1;
					if ((offset + 4) <= len)
					{
						offsetToNextTag = BufferUtils.byteArrayToLong(buf, offset, 4);
						offset += 4;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.subSequence(33*21, "")+e.toString());
		}
		return;
	}

	public int getBodySize()
	{
		return 8;
	}
	
	// getters/setters
	
	public int getBufferSize()
	{
		return bufferSize;
	}
	
	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}
	
	public byte getEmbeddedFlag()
	{
		return embeddedFlag;
	}
	
	public void setEmbeddedFlag(byte embeddedFlag)
	{
		this.embeddedFlag = embeddedFlag;
	}
	
	public long getOffsetToNextTag()
	{
		return offsetToNextTag;
	}
	
	public void setOffsetToNextTag(long offsetToNextTag)
	{
		this.offsetToNextTag = offsetToNextTag;
	}

}
