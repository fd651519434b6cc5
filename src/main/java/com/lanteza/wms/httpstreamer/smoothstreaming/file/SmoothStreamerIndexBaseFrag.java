package com.lanteza.wms.httpstreamer.smoothstreaming.file;

/**
 * One fragment of an on demand index: its start timecode and its end timecode
 * (negative when it runs to the end of the track).
 */
public class SmoothStreamerIndexBaseFrag
{
	public long timecode = 0;
	/**
	 * Defaults to -1, so a fragment runs to the end of the track until an end is set.
	 */
	public long endTimecode = -1;
}
