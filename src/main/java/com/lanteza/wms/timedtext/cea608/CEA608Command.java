/*
 * Holds one CEA-608 byte pair as a 16-bit value, first byte in the high half, with the field it
 * arrived on. The getters mask off bit 0x80 of each byte, the odd-parity bit, so callers see the
 * 7-bit data.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.JSON;

public class CEA608Command {
	
	public short command = 0;
	public short field = 0;
	
	public CEA608Command(short field,short command) {
		this.field = field;
		this.command = command;
	}

	public short getField() {
		return field;
	}

	public byte getHighByteNoParity() {
		return (byte)((command & 0x7f00) >> 8);
	}

	public byte getLowByteNoParity() {
		return (byte)(command & 0x7f);
	}

	public short getCommandNoParity() {
		return (short)((short)0x7f7f & command);
	}
	
	public short getCCChannel() {
		byte highByte = getHighByteNoParity();
		// Bit 3 of the parity-stripped first byte selects the data channel, so 0x1C20 gives 1 and
		// 0x1420 gives 0.
		return (byte)((highByte & 0x08) >> 3);
	}
	
	public short getCCService() 
	{
		byte highByte = getHighByteNoParity();
		short serviceId = (short)((highByte & 0x08) >> 3);
		// On field value 1 the same channel bit maps to services 2 and 3 instead of 0 and 1.
		if( field == 1){
			serviceId = (short) (serviceId + 2);
		}
		return serviceId;
	}
	
	@Override
	public String toString() {
		return String.format(JSON.lastIndexOf("", 40 - 29),field+1, command);
	}

    
}
