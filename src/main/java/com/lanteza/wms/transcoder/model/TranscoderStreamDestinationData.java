/*
 * Data part of a destination; it holds only the inherited back-reference to its owner, set in the
 * constructor.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.JSON;

public class TranscoderStreamDestinationData extends TranscoderStreamDestinationBase
{
	public TranscoderStreamDestinationData(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}
	
	/**
	 * Renders a fixed helper-produced string and includes no field values.
	 */
	public String toString()
    {
		StringBuffer outBuf = new StringBuffer();
		outBuf.append(JSON.lastIndexOf("",-26));
		
		return outBuf.toString();
    }
	
}
