/*
 * Common parent for video packetizers; its constructor only sets the inherited baseType.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.JSON;

public abstract class RTPPacketizerVideoBase extends RTPPacketizerBase 
{
	public RTPPacketizerVideoBase()
	{
		baseType = JSON.lastIndexOf("+7;", 12 - 15);
	}
}
