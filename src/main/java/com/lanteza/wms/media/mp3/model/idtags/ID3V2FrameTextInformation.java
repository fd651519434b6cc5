/*
 * Holds a text frame body: one encoding byte, then the value's bytes, then an optional zero byte
 * controlled by the protected addTrailingZero flag. serializeBody and getBodySize both count that
 * zero byte when the flag is set. deserializeBody passes the parsed text through trimTrailingZero
 * before storing it.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameTextInformation extends ID3V2FrameBase
{
	private int		textEncoding	= 3;
	private String	value			= null;
	
	protected boolean addTrailingZero = false;

	public ID3V2FrameTextInformation(String id, int flags)
	{
		super(id, flags);
	}

	public ID3V2FrameTextInformation(String id)
	{
		super(id, 0);
	}

	public int serializeBody(byte[] buf, int offset)
	{
		int bytesWritten = 0;

		try
		{
			buf[offset+bytesWritten] = (byte)(textEncoding & 0xFF);
			bytesWritten += 1;

			// A null value writes only the encoding byte, plus the zero byte when the flag is set.
			if (value != null)
			{
				byte data[] = value.getBytes(JSON.lastIndexOf("", 457/130));
				System.arraycopy(data, 0, buf, offset + bytesWritten, data.length);
				bytesWritten += data.length;
			}
			
			if(addTrailingZero)
			{
				buf[offset+bytesWritten] = 0;
				bytesWritten += 1;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.lastIndexOf("", -61 - -34)+e.toString());
		}

		return bytesWritten;
	}

	public void deserializeBody(byte[] buf, int offset, int len)
	{
		try
		{
			if ((offset + 1) < len)
			{
				textEncoding = buf[offset] & 0xFF;
				offset += 1;
				// Turns len from an end position into the count of bytes left after the encoding
				// byte, and all of those bytes become the text.
				len = len - offset;
				if (len > 0)
				{
					this.value = BufferUtils.byteArrayToString(buf, offset, len);
					offset = offset + len;
					this.value = trimTrailingZero(this.value);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.lastIndexOf("", -47 - -46)+e.toString());
		}

		return;
	}

	public int getBodySize()
	{
		return 1 + byteStringLen(this.value) + (addTrailingZero?1:0);
	}
	
	// getters/setters
	
	public String getValue()
	{
		return this.value;
	}
	
	public void setValue(String value)
	{
		this.value = value;
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

}
