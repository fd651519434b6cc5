/*
 * Declares a source of WebVTT cue data for one language over a timecode window, plus the timed
 * text representation behind it.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

public interface ITimedTextProviderWebVTT
{
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageId, long startTimecode, long endTimecode);
	public TimedTextRepresentation getTimedTextRepresentation();
}
