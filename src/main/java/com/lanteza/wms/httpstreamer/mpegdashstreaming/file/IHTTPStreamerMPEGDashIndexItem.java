/*
 * Contract for one MPEG-DASH index item: a position number, a start and stop timecode range, the
 * encryption info that applies to it and a creation date, each readable and settable.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;

import java.util.Date;

public interface IHTTPStreamerMPEGDashIndexItem
{
	public int getIndex();
	public void setIndex(int index);
	public long getStartTimecode();
	public void setStartTimecode(long startTimecode);
	public long getStopTimecode();
	public void setStopTimecode(long stopTimecode);
	public MPEGDashEncInfo getEncInfo();
	public void setEncInfo(MPEGDashEncInfo encInfo);
	public Date getCreationDate();
	public void setCreationDate(Date creationDate);
}
