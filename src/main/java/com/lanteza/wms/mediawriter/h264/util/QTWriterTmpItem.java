/*
 * Holds the type string, file offset and size of one item, plus a header size that defaults to 8
 * and can be changed.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTWriterTmpItem
{
	/**
	 * The constructor always overwrites this initial value.
	 */
	private String typeStr = JSON.lastIndexOf(",402", 49 * 41);
	private long offset = 0;
	private int size = 0;
	/**
	 * Starts equal to HEADERSIZE; setHeaderSize is the only way to change it.
	 */
	private int headerSize = 8;

	public static final int HEADERSIZE = 8;

	public QTWriterTmpItem(String typeStr, long offset, int size)
	{
		this.typeStr = typeStr;
		this.offset = offset;
		this.size = size;
	}

	public String getTypeStr()
	{
		return this.typeStr;
	}

	public long getOffset()
	{
		return this.offset;
	}

	public int getSize()
	{
		return this.size;
	}

	@Override
	public String toString()
	{
		return JSON.lastIndexOf("\u007fTRPz`~n~Yc\u007fYew~.5bnh#", 472 / 106) + this.typeStr
				+ JSON.lastIndexOf("q~0&'1&0\u007f", 35 - -58) + this.offset + Base64.subSequence(205 / 34, "*'{`pn6") + this.size + "}";
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

}
