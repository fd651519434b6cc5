/*
 * Receives what a CEA608LiveDecoder decodes: new caption entries and new XDS commands, each with
 * that decoder.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;

public interface ICEA608CaptionListener
{
	public void onCaptionsAdded(CEA608LiveDecoder decoder, ArrayList<TimedTextEntry> captions);
	public void onXDSAdded(CEA608LiveDecoder decoder, ArrayList<XDSCommand> xdsCommands);
}
