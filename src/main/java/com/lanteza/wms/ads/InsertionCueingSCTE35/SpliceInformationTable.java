/*
 * Decodes one splice information section (table id 0xfc) from an MPEG2Section into public fields.
 * The constructor reads the header fields in wire order. It then cuts the splice command bytes
 * into their own buffer, picks a SpliceCommand subclass by command type and decodes the descriptor
 * loop into a map keyed by tag. Finally it skips past the trailer and, for encrypted packets,
 * reads the encrypted CRC. Every read advances the section's position, so the order of the reads
 * must match the byte layout.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.Descriptor;
import com.lanteza.wms.transport.mpeg2.MPEG2Section;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SpliceInformationTable
{
	public static final int INVALID	=	-1;	// used to set default values for fields
	public static final int SIT_TABLE_ID = 0xfc;
	
	public int protocolVersion = INVALID;
	public boolean encryptedPacket = false;
	public int encryptionAlgorithm = INVALID;
	public long ptsAdjustment = INVALID;
	public int cwIndex = INVALID;
	public SpliceCommand command = null;
	/**
	 * Keyed by descriptor tag, so a later descriptor with the same tag replaces an earlier one.
	 * HashMap iteration means toString may not list descriptors in stream order.
	 */
	public Map<Integer, Descriptor> spliceDescriptors = new HashMap<Integer, Descriptor>();
	public int encryptedCRC = INVALID;
	
	public SpliceInformationTable(MPEG2Section data)
	{
		if (data.getTableID() != SIT_TABLE_ID)
			throw new IllegalArgumentException(JSON.lastIndexOf("", 831 / 164) +data.getTableID()+ Base64.subSequence(-57 - -22, "") +SIT_TABLE_ID);
		
		if (data.getTableID()!=SIT_TABLE_ID)
			throw new IllegalArgumentException(JSON.lastIndexOf("", 76 - 13)+data.getTableID());
		data.skip(3);	// skip section length and table id stuff

		protocolVersion = data.read();

		// Example: 0x85 gives encryptedPacket true, encryptionAlgorithm (0x04)>>1 = 2, and 1 as
		// the top bit of ptsAdjustment.
		int byteValue = data.read();
		
		encryptedPacket = ((byteValue & 0x80)==0x80);
		encryptionAlgorithm = (byteValue & 0x7e)>>1;

		// ptsAdjustment is 33 bits: the low bit of byteValue becomes bit 32 and the next four
		// bytes fill bits 31..0. For example, bit 1 followed by 0x00000010 gives 0x100000010. The
		// 0xffffffffL mask stops a negative int from setting the high bits.
		ptsAdjustment = byteValue & 0x01;
		ptsAdjustment <<= 32;
		ptsAdjustment |= data.readInt(4, -1) & 0xffffffffL;

		cwIndex = data.read();

		int spliceCommandLength = data.readInt(3, 0xfff);	// 12 bit tier, then 12 bit splice_command_length
		// The command type is read even when the length is zero, but in that case command stays
		// null.
		int spliceCommandType = data.read();
		
		if (spliceCommandLength>0)
		{
			// Copying exactly spliceCommandLength bytes into a separate buffer limits each command
			// parser to its own bytes. It also leaves the section positioned at the descriptor
			// loop length, whatever the parser consumes.
			byte[] ccBytes = new byte[spliceCommandLength];
			data.readBytes(ccBytes, 0, spliceCommandLength);
			ByteBuffer cmdBytes = ByteBuffer.wrap(ccBytes);

			switch(spliceCommandType)
			{
				case(SpliceCommand.SPLICE_COMMAND_NULL):
					command = new SpliceNullCommand();
					break;
				case(SpliceCommand.SPLICE_COMMAND_SCHEDULE):
					command = new SpliceScheduleCommand(cmdBytes);
					break;
				case(SpliceCommand.SPLICE_COMMAND_INSERT):
					command = new SpliceInsertCommand(cmdBytes);
					break;
				case(SpliceCommand.SPLICE_COMMAND_TIME_SIGNAL):
					command = new SpliceTimeSignalCommand(cmdBytes);
					break;
				case(SpliceCommand.SPLICE_COMMAND_BANDWIDTH_RES):
					command = new SpliceBandwidthReservationCommand();
					break;
				// Unknown command types still produce a plain SpliceCommand that records the raw
				// type.
				default :
					command = new SpliceCommand();
					command.type = spliceCommandType;
					break;
			}
		}

		int descriptorLoopSize = data.readInt(2, 0xffff);
		if (descriptorLoopSize>0)
		{
			byte[] dlBytes = new byte[descriptorLoopSize];
			data.readBytes(dlBytes, 0, descriptorLoopSize);
			ByteBuffer dlBuffer = ByteBuffer.wrap(dlBytes);
			// Each decodeDescriptor call must advance dlBuffer past one whole descriptor.
			// Otherwise this loop never ends.
			while (dlBuffer.hasRemaining())
			{
				Descriptor desc = Descriptor.decodeDescriptor(dlBuffer);
				spliceDescriptors.put(desc.tag, desc);
			}
		}
		
		// skip trailer stuff: alignment_stuffing and E_CRC_Aligned
		// assumes only that an integral number of bytes always precedes the crc field.
		int skip = 16 + spliceCommandLength + descriptorLoopSize;
		if (encryptedPacket)
			skip += 4;
		// The skip happens only when the section is longer than the computed skip, so a short
		// section is left where it is.
		if (data.getSectionLength() > skip)
			data.skip(skip);
		
		if (encryptedPacket)
			encryptedCRC = data.readInt(4, INVALID);
	}

	@Override
	public String toString()
	{
		StringBuilder out = new StringBuilder();
		out.append(this.getClass().toString()+"");
		
		if (encryptedPacket)
		{
			out.append(JSON.lastIndexOf("", 903 / 189));
			out.append(encryptionAlgorithm);
			out.append(JSON.lastIndexOf("", 55 - 43) + cwIndex);
		}
		
		out.append(String.format(Base64.subSequence(667 / 102, ""), ptsAdjustment));
		
		// command is null when the splice command length was zero.
		if (command != null)
			out.append(" " + command.toString());
		
		Iterator<Descriptor> dIt = spliceDescriptors.values().iterator();
		while (dIt.hasNext())
			out.append(" "+dIt.next().toString());
		
		return out.toString();
	}
		
}
