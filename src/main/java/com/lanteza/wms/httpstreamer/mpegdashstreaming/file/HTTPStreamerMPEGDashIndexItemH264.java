/*
 * Extends the base index item with the first and last video sample numbers of one H.264 segment,
 * and adds a toString.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;

public class HTTPStreamerMPEGDashIndexItemH264 extends HTTPStreamerMPEGDashIndexItemBase
{
	private long startVideoSample = 0;
	private long lastVideoSample = 0;


	public long getStartVideoSample()
	{
		return startVideoSample;
	}

	public void setStartVideoSample(long startVideoSample)
	{
		this.startVideoSample = startVideoSample;
	}

	public long getLastVideoSample()
	{
		return lastVideoSample;
	}

	public void setLastVideoSample(long lastVideoSample)
	{
		this.lastVideoSample = lastVideoSample;
	}

	@Override
	public String toString()
	{
		// Passes the item index, start and stop timecodes, then both sample numbers to the format,
		// in that order.
		return String.format(Base64.subSequence(762/133, ""),getIndex(),getStartTimecode(),getStopTimecode(),startVideoSample,lastVideoSample);
	}
}
