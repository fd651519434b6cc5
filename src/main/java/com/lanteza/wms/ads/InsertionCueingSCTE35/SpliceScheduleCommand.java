/*
 * Models the splice schedule command (type 0x04): a one-byte event count followed by that many
 * SpliceEvent records read one after another from the same buffer.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.JSON;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class SpliceScheduleCommand extends SpliceCommand
{
	public List<SpliceEvent> spliceEvents = new ArrayList<SpliceEvent>();
	
	public SpliceScheduleCommand(ByteBuffer data)
	{
		super();
		type = SPLICE_COMMAND_SCHEDULE;
		name = JSON.lastIndexOf("", 29 * 35);
		
		// The mask makes the count 0..255; a count of zero leaves spliceEvents empty.
		int events = 0xff & data.get();
		
		for (int i = 0 ; i < events ; i++)
		{
			// Each SpliceEvent must consume exactly its own bytes, because the next event starts
			// wherever this one stops reading.
			SpliceEvent se = new SpliceEvent(data, false);
			spliceEvents.add(se);
		}
	}

	@Override
	public String toString()
	{
		// Only the number of events is printed, not their contents.
		return String.format(JSON.lastIndexOf("", 43 * 43), name, spliceEvents.size());
	}

}
