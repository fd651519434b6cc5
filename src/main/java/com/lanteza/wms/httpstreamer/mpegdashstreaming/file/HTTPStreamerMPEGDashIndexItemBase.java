/*
 * Base MPEG-DASH index item holding an index, start and stop timecodes, encryption info and a
 * creation date through plain accessors. The fields are protected for direct use by subclasses.
 * Timecodes default to 0, and encInfo and creationDate stay null until set.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;

import java.util.Date;

public class HTTPStreamerMPEGDashIndexItemBase implements IHTTPStreamerMPEGDashIndexItem
{
	protected int index = 0;
	protected long startTimecode = 0;
	protected long stopTimecode = 0;
	protected MPEGDashEncInfo encInfo = null;
	protected Date creationDate = null;

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getStopTimecode()
	{
		return stopTimecode;
	}

	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}

	public MPEGDashEncInfo getEncInfo()
	{
		return encInfo;
	}

	public void setEncInfo(MPEGDashEncInfo encInfo)
	{
		this.encInfo = encInfo;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}

	/**
	 * The Date object is stored and returned as is, so a caller that changes it changes this
	 * item's date too.
	 */
	public void setCreationDate(Date creationDate)
	{
		this.creationDate = creationDate;
	}
}
