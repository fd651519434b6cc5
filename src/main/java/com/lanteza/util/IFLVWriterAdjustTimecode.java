package com.lanteza.util;

import java.nio.ByteBuffer;

/**
 * Lets the FLV writer rewrite the timecodes embedded in data packets (cue points and the like)
 * when packets are written with new timecodes.
 */
public interface IFLVWriterAdjustTimecode
{
	/**
	 * Returns the buffer to write in place of data, carrying timeCode.
	 */
	public ByteBuffer adjustDataTimecode(ByteBuffer data, int type, long timeCode);
}
