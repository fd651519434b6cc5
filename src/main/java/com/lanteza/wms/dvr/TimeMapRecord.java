/*
 * Holds one time mapping, a DVR time with its packet and UTC timecodes and an optional name, and
 * writes it to or reads it from a byte array in a fixed layout.
 */
package com.lanteza.wms.dvr;

import java.nio.ByteBuffer;

public class TimeMapRecord
{
	public long dvrTime = 0;
	public long packetTimecode = 0;
	public long utcTimecode = 0;
	public String name = null;

	public TimeMapRecord()
	{
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode)
	{
		this.dvrTime = dvrTime;
		this.packetTimecode = packetTimecode;
		this.utcTimecode = utcTimecode;
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode, String name)
	{
		this(dvrTime, packetTimecode, utcTimecode);
		this.name = name;
	}

	public long getDvrTime()
	{
		return dvrTime;
	}

	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public long getUtcTimecode()
	{
		return utcTimecode;
	}

	private byte[] getNameBytes()
	{
		return (name == null) ? new byte[0] : name.getBytes();
	}

	/**
	 * One leading byte, three 8-byte longs and a 4-byte name length, then the name: 29 bytes with
	 * no name, 31 for a name encoding to 2 bytes.
	 */
	public int getSerializeSize()
	{
		return 1 + 8 + 8 + 8 + 4 + getNameBytes().length;
	}

	/**
	 * Writes big-endian from offset and returns the bytes written, equal to getSerializeSize; the
	 * buffer needs that much room past offset or ByteBuffer throws.
	 */
	public int serialize(byte[] buffer, int offset)
	{
		byte[] nameBytes = getNameBytes();
		ByteBuffer bb = ByteBuffer.wrap(buffer, offset, buffer.length - offset);
		bb.put((byte)1);
		bb.putLong(dvrTime);
		bb.putLong(packetTimecode);
		bb.putLong(utcTimecode);
		bb.putInt(nameBytes.length);
		bb.put(nameBytes);
		return bb.position() - offset;
	}

	public void deserialize(byte[] buffer, int offset, int len)
	{
		ByteBuffer bb = ByteBuffer.wrap(buffer, offset, len);
		bb.get();
		dvrTime = bb.getLong();
		packetTimecode = bb.getLong();
		utcTimecode = bb.getLong();
		int nameLen = bb.getInt();
		// A zero or negative length leaves name null, so a record written with an empty name reads
		// back with name null.
		if (nameLen > 0)
		{
			byte[] nameBytes = new byte[nameLen];
			bb.get(nameBytes);
			name = new String(nameBytes);
		}
		else
			name = null;
	}

	public String toString()
	{
		return "dvr:" + dvrTime + " packet:" + packetTimecode + " utc:" + utcTimecode + ((name == null) ? "" : " name:" + name);
	}
}
