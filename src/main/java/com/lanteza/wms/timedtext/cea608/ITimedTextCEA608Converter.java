/*
 * Contract for turning the text captions of one language of a timed text representation into a
 * list of TimedTextCEA608 items, with a timed text context given through init.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.List;

public interface ITimedTextCEA608Converter
{
	public void init(ITimedTextContext ctx);
	public List<TimedTextCEA608> convertTextCaptionsToCEA608(TimedTextRepresentation timedText, String languageId, List<TimedTextEntry> captions);
}
