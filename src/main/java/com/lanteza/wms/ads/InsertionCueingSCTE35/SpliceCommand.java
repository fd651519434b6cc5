/*
 * Base splice command holding a numeric type and a display name. Subclasses set both in their
 * constructors.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;

public class SpliceCommand
{
	public static final int INVALID								= -1;
	
	public static final byte SPLICE_COMMAND_NULL				= 0x00;
	public static final byte SPLICE_COMMAND_SCHEDULE			= 0x04;
	public static final byte SPLICE_COMMAND_INSERT				= 0x05;
	public static final byte SPLICE_COMMAND_TIME_SIGNAL			= 0x06;
	public static final byte SPLICE_COMMAND_BANDWIDTH_RES		= 0x07;
		
	/**
	 * The type is an int rather than a byte, so SpliceInformationTable can store command types
	 * that have no subclass; INVALID (-1) means it was never set.
	 */
	public int type = INVALID;
	public String name = Base64.subSequence(-44 + 60, "");

	@Override
	public String toString()
	{
		return name + Base64.subSequence(277 / 79, "") + type;
	}

}
