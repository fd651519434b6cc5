/*
 * Holds a single sequence number and renders it through a fixed format string.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class MfhdData
{
	public int sequence = 0;

	public MfhdData(int sequence)
	{
		this.sequence = sequence;
	}

	public String toString()
	{
		return String.format(Base64.subSequence(29+29, ""), sequence);
	}
}
