/*
 * Supplies CEA-608 caption data of one language between two timecodes.
 */
package com.lanteza.wms.timedtext.cea608;

public interface ITimedTextProviderCEA608
{
	public TimedTextCEA608Set getCEA608Data(String languageId, long startTimecode, long endTimecode);
}
