/*
 * Declares a reader position that IMediaReader hands out and takes back, with a validity check.
 */
package com.lanteza.wms.stream;

public interface IMediaReaderStreamPosition
{
	public boolean isValid();
}
