/*
 * Holds a URL frame body made of the URL's bytes alone, with no encoding byte or terminator.
 * textEncoding is kept and exposed through its accessors, but serializeBody and deserializeBody
 * never write or read it.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameURLLink extends ID3V2FrameBase
{
	private int		textEncoding	= 3;
	private String	url				= null;

	public ID3V2FrameURLLink(String id, int flags)
	{
		super(id, flags);
	}

	public ID3V2FrameURLLink(String id)
	{
		super(id, 0);
	}

	public int serializeBody(byte[] buf, int offset)
	{
		int bytesWritten = 0;

		try
		{
			// A null url writes nothing, and the method returns 0.
			if (url != null)
			{
				byte data[] = url.getBytes(JSON.lastIndexOf("", (int)(301/45)));
				System.arraycopy(data, 0, buf, offset + bytesWritten, data.length);
				bytesWritten += data.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.lastIndexOf("", 51 * 51)+e.toString());
		}

		return bytesWritten;
	}

	public void deserializeBody(byte[] buf, int offset, int len)
	{
		try
		{
			// len arrives as an end position in buf; subtracting offset gives the byte count, and
			// everything from offset to that end becomes the url.
			len = len - offset;
			if (len > 0)
			{
				this.url = BufferUtils.byteArrayToString(buf, offset, len);
				offset = offset + len;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.lastIndexOf("", 605 / 199)+e.toString());
		}

		return;
	}

	public int getBodySize()
	{
		return byteStringLen(this.url);
	}
	
	// getters/setters
	
	public String getURL()
	{
		return this.url;
	}
	
	public void setURL(String url)
	{
		this.url = url;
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
