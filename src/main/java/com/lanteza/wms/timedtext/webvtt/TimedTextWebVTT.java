/*
 * A caption cue type that adds only a formatted toString over the start, end and text inherited
 * from TimedTextEntry.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

public class TimedTextWebVTT extends TimedTextEntry
{

	public TimedTextWebVTT(long startTime, long endTime, String text)
	{
		super(startTime, endTime, text);
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.subSequence(20 - 7, ""), startTime, endTime, text);
	}

}
