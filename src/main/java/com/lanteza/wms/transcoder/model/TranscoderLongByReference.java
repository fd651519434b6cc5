package com.lanteza.wms.transcoder.model;

/**
 * Holds a long value the native transcoder writes back (out parameter)
 */
public class TranscoderLongByReference
{
	/**
	 * Stays 0 when the no-argument constructor is used.
	 */
	public long value = 0;

	public TranscoderLongByReference()
	{
	}

	public TranscoderLongByReference(long value)
	{
		this.value = value;
	}
}
