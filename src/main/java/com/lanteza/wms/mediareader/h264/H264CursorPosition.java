package com.lanteza.wms.mediareader.h264;

/**
 * A saved state of an H264Cursor: the sample of each track cursor and whether it is at its end.
 */
public class H264CursorPosition
{
	/**
	 * The defaults describe a cursor with no track: no sample, at its end.
	 */
	public long videoSample = -1L;
	public long audioSample = -1L;
	public long dataSample = -1L;
	public boolean videoAtEnd = true;
	public boolean audioAtEnd = true;
	public boolean dataAtEnd = true;

	public String toString()
	{
		return "{H264CursorPosition: videoSample:" + videoSample + (videoAtEnd ? "(end)" : "") + " audioSample:" + audioSample + (audioAtEnd ? "(end)" : "") + " dataSample:" + dataSample + (dataAtEnd ? "(end)" : "") + "}";
	}
}
