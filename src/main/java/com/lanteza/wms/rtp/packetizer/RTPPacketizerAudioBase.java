/*
 * Audio packetizer base whose constructor replaces the inherited base type.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.JSON;

public abstract class RTPPacketizerAudioBase extends RTPPacketizerBase {
	
	public RTPPacketizerAudioBase()
	{
		baseType = JSON.lastIndexOf("",-1);
	}

}
