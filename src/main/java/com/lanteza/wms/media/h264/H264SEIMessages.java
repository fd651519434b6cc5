package com.lanteza.wms.media.h264;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The SEI messages of an H.264 frame. A frame is a run of NAL units, each preceded by its length
 * in nalUnitLen bytes; an FLV video packet holds such a run after its five byte header.
 */
public class H264SEIMessages
{
	public static final int NALTYPE_SEI = 6;

	List<H264SEIMessage> messages = new ArrayList<H264SEIMessage>();
	/**
	 * Only removeMessage sets this; addMessage leaves it as it is.
	 */
	boolean modified = false;

	public int getMessageCount()
	{
		return messages.size();
	}

	public H264SEIMessage getMessage(int index)
	{
		return messages.get(index);
	}

	public void addMessage(H264SEIMessage message)
	{
		messages.add(message);
	}

	public H264SEIMessage removeMessage(int index)
	{
		modified = true;
		return messages.remove(index);
	}

	public boolean isEmpty()
	{
		return messages.isEmpty();
	}

	public boolean isModified()
	{
		return modified;
	}

	public void setModified(boolean modified)
	{
		this.modified = modified;
	}

	/**
	 * Big endian, nalUnitLen bytes: with 4 bytes, 00 00 01 2C is 300.
	 */
	private static int readLen(byte[] buffer, int offset, int nalUnitLen)
	{
		int len = 0;
		for (int i = 0; i < nalUnitLen; i++)
			len = (len << 8) | (buffer[offset + i] & 0xFF);
		return len;
	}

	/**
	 * Reads the SEI messages of an FLV H.264 video packet (AVC NAL unit packets only).
	 * @return the messages or null if the packet has no SEI NAL unit
	 */
	public static H264SEIMessages extractSEIMessages(AMFPacket packet, int nalUnitLen)
	{
		if (packet == null || packet.getSize() <= 5)
			return null;
		byte[] data = packet.getData();
		// Needs codec id 7 (AVC) in the low nibble and packet type 1 (NAL units); sequence headers
		// (type 0) are skipped.
		if ((data[0] & 0x0F) != 7 || data[1] != 1)
			return null;
		return extractSEIMessages(data, 5, packet.getSize() - 5, nalUnitLen);
	}

	/**
	 * Reads the SEI messages of a run of length prefixed NAL units.
	 * @return the messages or null if there is no SEI NAL unit
	 */
	public static H264SEIMessages extractSEIMessages(byte[] buffer, int offset, int len, int nalUnitLen)
	{
		H264SEIMessages ret = null;
		int pos = offset;
		int end = offset + len;
		int seiUnitID = 0;
		// Strictly less, so the length field must be followed by at least one byte.
		while (pos + nalUnitLen < end)
		{
			int nalLen = readLen(buffer, pos, nalUnitLen);
			pos += nalUnitLen;
			// A zero or overrunning length ends the scan; messages read before it are kept.
			if (nalLen <= 0 || pos + nalLen > end)
				break;
			if ((buffer[pos] & 0x1F) == NALTYPE_SEI)
			{
				if (ret == null)
					ret = new H264SEIMessages();
				extractSEIMessagesFromSEIUnit(ret, seiUnitID, buffer, pos, nalLen);
				// Counts SEI units only, so the IDs run 0, 1, 2 in packet order.
				seiUnitID++;
			}
			pos += nalLen;
		}
		return ret;
	}

	/**
	 * Adds the messages of one SEI NAL unit (starting at its NAL header byte) to messages.
	 */
	public static void extractSEIMessagesFromSEIUnit(H264SEIMessages messages, int seiUnitID, byte[] buffer, int offset, int len)
	{
		if (len <= 1)
			return;
		// Skips the NAL header byte; the payloads are read from the unescaped bytes.
		byte[] rbsp = H264Utils.nalUnescape(buffer, offset + 1, len - 1);
		int pos = 0;
		while (pos < rbsp.length)
		{
			// rbsp trailing bits
			if ((rbsp[pos] & 0xFF) == 0x80 && pos == rbsp.length - 1)
				break;

			// Type and size are coded as a run of 0xFF bytes worth 255 each plus a final byte:
			// 0xFF 0x05 is 260.
			int payloadType = 0;
			while (pos < rbsp.length && (rbsp[pos] & 0xFF) == 0xFF)
			{
				payloadType += 255;
				pos++;
			}
			if (pos >= rbsp.length)
				break;
			payloadType += rbsp[pos++] & 0xFF;

			int payloadSize = 0;
			while (pos < rbsp.length && (rbsp[pos] & 0xFF) == 0xFF)
			{
				payloadSize += 255;
				pos++;
			}
			if (pos >= rbsp.length)
				break;
			payloadSize += rbsp[pos++] & 0xFF;

			// A truncated payload ends parsing; earlier messages are kept.
			if (pos + payloadSize > rbsp.length)
				break;

			byte[] payload = new byte[payloadSize];
			System.arraycopy(rbsp, pos, payload, 0, payloadSize);
			pos += payloadSize;

			H264SEIMessage message = new H264SEIMessage(payloadType, payload, 0, payloadSize);
			message.setSEIUnitID(seiUnitID);
			messages.addMessage(message);
		}
	}

	/**
	 * Builds one SEI NAL unit (with emulation prevention) that holds all messages.
	 */
	public byte[] toSEIUnit()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (H264SEIMessage message : messages)
		{
			int value = message.getPayloadType();
			// The same 255 coding as on read: type 300 is written as 0xFF 0x2D.
			while (value >= 255)
			{
				out.write(0xFF);
				value -= 255;
			}
			out.write(value);
			value = message.getPayloadLen();
			while (value >= 255)
			{
				out.write(0xFF);
				value -= 255;
			}
			out.write(value);
			out.write(message.getPayloadBuffer(), message.getPayloadOffset(), message.getPayloadLen());
		}
		out.write(0x80);
		byte[] rbsp = out.toByteArray();
		// Escaping runs after the stop byte is appended, so it covers the whole RBSP.
		if (H264Utils.needsNALEscape(rbsp, 0, rbsp.length))
			rbsp = H264Utils.nalEscape(rbsp, 0, rbsp.length);
		byte[] unit = new byte[rbsp.length + 1];
		// Header byte with nal_ref_idc 0 and type 6 (SEI).
		unit[0] = NALTYPE_SEI;
		System.arraycopy(rbsp, 0, unit, 1, rbsp.length);
		return unit;
	}

	/**
	 * Replaces the SEI NAL units of a run of length prefixed NAL units with one SEI NAL unit that
	 * holds these messages. The new unit goes before the first slice (after access unit
	 * delimiter and parameter sets).
	 */
	public PacketFragmentList injectSEIMessages(byte[] buffer, int offset, int len, int nalUnitLen)
	{
		PacketFragmentList ret = new PacketFragmentList();
		// With no messages, nothing is injected and the existing SEI units are still left out.
		boolean injected = messages.isEmpty();
		int pos = offset;
		int end = offset + len;
		while (pos + nalUnitLen < end)
		{
			int nalLen = readLen(buffer, pos, nalUnitLen);
			if (nalLen <= 0 || pos + nalUnitLen + nalLen > end)
				break;
			int nalType = buffer[pos + nalUnitLen] & 0x1F;
			// Type 9 is the access unit delimiter. The new unit goes before the first unit that is
			// not a delimiter, a parameter set or an SEI.
			if (!injected && nalType != 9 && nalType != H264Utils.NALTYPE_SPS && nalType != H264Utils.NALTYPE_PPS && nalType != NALTYPE_SEI)
			{
				addUnit(ret, toSEIUnit(), nalUnitLen);
				injected = true;
			}
			// Old SEI units are left out, so only the new unit carries SEI messages.
			if (nalType != NALTYPE_SEI)
				ret.addPacketFragment(new PacketFragment(buffer, pos, nalUnitLen + nalLen));
			pos += nalUnitLen + nalLen;
		}
		// If the run holds no other unit, the SEI unit goes at the end.
		if (!injected)
			addUnit(ret, toSEIUnit(), nalUnitLen);
		// Trailing bytes that do not form a whole unit are kept as they are.
		if (pos < end)
			ret.addPacketFragment(new PacketFragment(buffer, pos, end - pos));
		return ret;
	}

	private static void addUnit(PacketFragmentList list, byte[] unit, int nalUnitLen)
	{
		byte[] lenBytes = new byte[nalUnitLen];
		for (int i = 0; i < nalUnitLen; i++)
			lenBytes[i] = (byte) ((unit.length >> (8 * (nalUnitLen - 1 - i))) & 0xFF);
		list.addPacketFragment(new PacketFragment(lenBytes, 0, nalUnitLen));
		list.addPacketFragment(new PacketFragment(unit, 0, unit.length));
	}

	/**
	 * Replaces the SEI NAL units of an FLV H.264 video packet with these messages.
	 */
	public void injectSEIMessages(AMFPacket packet, int nalUnitLen)
	{
		if (packet == null || packet.getSize() <= 5)
			return;
		byte[] data = packet.getData();
		PacketFragmentList fragments = injectSEIMessages(data, 5, packet.getSize() - 5, nalUnitLen);
		byte[] newData = new byte[5 + fragments.size()];
		// The five byte FLV video header is copied unchanged.
		System.arraycopy(data, 0, newData, 0, 5);
		int pos = 5;
		for (com.lanteza.util.IPacketFragment fragment : fragments.getFragments())
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), newData, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		packet.setDataBuffer(newData);
		// The packet now matches the message list.
		modified = false;
	}
}
