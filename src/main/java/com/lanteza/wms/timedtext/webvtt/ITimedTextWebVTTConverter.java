/*
 * A converter that takes a timed text context in init and turns one language's caption entries,
 * with their representation, into a list of WebVTT cues.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.List;

public interface ITimedTextWebVTTConverter
{
	public void init(ITimedTextContext ctx);
	public List<TimedTextWebVTT> convertTimedTextToWebVTT(TimedTextRepresentation timedText, String languageId, List<TimedTextEntry> captions);
}
