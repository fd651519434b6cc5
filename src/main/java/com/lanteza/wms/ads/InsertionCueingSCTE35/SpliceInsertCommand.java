/*
 * Models the splice insert command (type 0x05), which wraps a single SpliceEvent decoded from the
 * command's bytes.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

public class SpliceInsertCommand extends SpliceCommand
{
	public SpliceEvent event = null;
	
	public SpliceInsertCommand(ByteBuffer data)
	{
		super();
		type = SPLICE_COMMAND_INSERT;
		name = Base64.subSequence(55 * 3, "");
		
		// The schedule command passes false for the same argument; event is always set here, so
		// toString can use it without a null check.
		event = new SpliceEvent(data, true);
	}

	@Override
	public String toString()
	{
		return String.format(JSON.lastIndexOf("", 31 * 17), name, event.toString());
	}
}
