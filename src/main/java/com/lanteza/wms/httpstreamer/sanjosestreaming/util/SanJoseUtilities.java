package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

public class SanJoseUtilities
{
	/**
	 * Size of a string in a bootstrap (abst) box: its bytes plus the terminating zero.
	 */
	public static int getABSTStringLength(String str)
	{
		// A null string still counts one byte, for the terminator.
		return (str == null ? 0 : str.getBytes().length) + 1;
	}

	/**
	 * Converts a packet holder into an FLV tag (11 byte tag header, packet data,
	 * 4 byte previous tag size) as carried in the mdat box of a fragment.
	 */
	public static byte[] holderToRTMPBlock(SanJosePacketHolder holder)
	{
		if (holder == null)
			return null;

		AMFPacket packet = holder.getPacket();
		if (packet == null)
			return null;

		byte[] data = packet.getData();
		if (data == null)
			return null;

		int size = packet.getSize();
		// The size is capped at the array length, so the copy below cannot read past the end of
		// data.
		if (size > data.length)
			size = data.length;

		long timecode = holder.getTimecode();
		int type = holder.getType();

		// 11 byte tag header, then the payload, then a 4 byte trailer, e.g. 100 data bytes make a
		// 115 byte block.
		byte[] block = new byte[11 + size + 4];
		int pos = 0;

		block[pos++] = (byte)type;

		block[pos++] = (byte)((size >> 16) & 0xFF);
		block[pos++] = (byte)((size >> 8) & 0xFF);
		block[pos++] = (byte)(size & 0xFF);

		// The lower 24 bits of the timecode go first, then bits 24 to 31 as an extension byte,
		// e.g. 0x01020304 is written as 02 03 04 01.
		block[pos++] = (byte)((timecode >> 16) & 0xFF);
		block[pos++] = (byte)((timecode >> 8) & 0xFF);
		block[pos++] = (byte)(timecode & 0xFF);
		block[pos++] = (byte)((timecode >> 24) & 0xFF);

		// Stream id, always zero.
		block[pos++] = 0;
		block[pos++] = 0;
		block[pos++] = 0;

		System.arraycopy(data, 0, block, pos, size);
		pos += size;

		// The previous tag size covers the 11 byte header plus the data, e.g. 100 data bytes give
		// 111.
		int prev = size + 11;
		block[pos++] = (byte)((prev >> 24) & 0xFF);
		block[pos++] = (byte)((prev >> 16) & 0xFF);
		block[pos++] = (byte)((prev >> 8) & 0xFF);
		block[pos++] = (byte)(prev & 0xFF);

		return block;
	}
}
