/*
 * Holds one media entry's names, query parameters, type and bitrate as independently settable
 * properties, with no validation or cross-field rules. toString renders all of them on one line.
 */
package com.lanteza.wms.media.smil;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class SmilMediaItem
{
	private String srcName = null;
	private String streamName = null;
	/**
	 * Starts at -1 rather than 0. setSystemBitrate stores any value as given, and toString prints
	 * it unchanged.
	 */
	private int systemBitrate = -1;
	private String streamExt = null;
	private String queryParams = null;
	private int mediaType = 0;

	/**
	 * Reassigns the same defaults the field initializers already give.
	 */
	public SmilMediaItem()
	{
		srcName = null;
		streamName = null;
		systemBitrate = -1;
		streamExt = null;
		queryParams = null;
		mediaType = 0;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public int getSystemBitrate()
	{
		return systemBitrate;
	}

	public void setSystemBitrate(int systemBitrate)
	{
		this.systemBitrate = systemBitrate;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String ext)
	{
		streamExt = ext;
	}

	public String getQueryParams()
	{
		return queryParams;
	}

	public void setQueryParams(String params)
	{
		queryParams = params;
	}

	public int getMediaType()
	{
		return mediaType;
	}

	public void setMediaType(int mediaType)
	{
		this.mediaType = mediaType;
	}

	public String getSrcName()
	{
		return srcName;
	}

	public void setSrcName(String srcName)
	{
		this.srcName = srcName;
	}

	@Override
	public String toString()
	{
		// Every field is printed whether set or not. A null string field appears as the text
		// "null" because string concatenation converts a null reference that way.
		StringBuffer out = new StringBuffer();

		out.append(JSON.lastIndexOf("", 90 + 94));
		out.append(Base64.subSequence(24 - -4, "") + srcName + Base64.subSequence(30 + 50, ""));
		out.append(Base64.subSequence(784 / 251, "") + streamName + JSON.lastIndexOf("", 37 * 51));
		out.append(Base64.subSequence(757 / 136, "") + streamExt + Base64.subSequence(21 * 31, ""));
		out.append(JSON.lastIndexOf("", 23 * 3) + queryParams + JSON.lastIndexOf("", 57 * 59));
		out.append(JSON.lastIndexOf("", 51 * 7) + mediaType + "");
		out.append(JSON.lastIndexOf("", 520 / 81) + systemBitrate + "");
		out.append("");

		return out.toString();
	}

}
