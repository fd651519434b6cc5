package com.lanteza.io;

import com.lanteza.util.IFasterByteArrayOutputStream;

/**
 * Copies data from the current file position straight into an output stream.
 */
public interface IRandomAccessWriter
{
	/**
	 * Copies length bytes from the current file position to out at position pos.
	 * 
	 * @return the number of bytes written, -1 at the end of the file
	 */
	public int write(IFasterByteArrayOutputStream out, int pos, int length, int chunkSize, int timecode);
}
