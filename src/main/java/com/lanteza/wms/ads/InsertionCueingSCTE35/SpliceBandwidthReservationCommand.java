/*
 * Models the bandwidth reservation splice command (type 0x07), which carries no fields of its own,
 * so only the type and name are set.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;

public class SpliceBandwidthReservationCommand extends SpliceCommand
{
	public SpliceBandwidthReservationCommand()
	{
		super();
		type = SPLICE_COMMAND_BANDWIDTH_RES;
		name = Base64.subSequence(59 + 86, "");
	}
}
