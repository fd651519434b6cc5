package com.lanteza.util;

import java.io.IOException;

/**
 * Implemented by output streams that can take data by reference instead of copying it.
 */
public interface IFasterByteArrayWriteReference
{
	/**
	 * Writes len bytes of buf starting at off; with isReference the stream keeps a reference to
	 * buf instead of copying the bytes, so the caller must not change them afterwards.
	 */
	public void write(byte[] buf, int off, int len, boolean isReference) throws IOException;
}
