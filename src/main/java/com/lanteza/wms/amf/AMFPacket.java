package com.lanteza.wms.amf;

import java.nio.ByteBuffer;

/**
 * One media message (audio 8, video 9, data 18/15, ...) with its RTMP message type, stream
 * (src), timecodes and payload. A packet created with a size is filled by addData() until
 * nothing is missing.
 */
public class AMFPacket implements Cloneable
{
	private int type = 0;
	private int src = 0;
	private int size = 0;
	private int filled = 0;
	private byte[] data = new byte[0];
	private long timecode = 0;
	private long absTimecode = 0;
	private long seq = 0;

	public AMFPacket()
	{
	}

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		// A negative size is treated as 0.
		this.size = size < 0 ? 0 : size;
		this.data = new byte[this.size];
	}

	@Override
	public AMFPacket clone()
	{
		return clone(true);
	}

	/**
	 * copy of this packet; its data is copied when copyData is set, else shared
	 */
	public AMFPacket clone(boolean copyData)
	{
		AMFPacket packet = new AMFPacket();
		packet.type = type;
		packet.src = src;
		packet.size = size;
		packet.filled = filled;
		// With shared data, writes through either packet show in the other.
		packet.data = copyData ? data.clone() : data;
		packet.timecode = timecode;
		packet.absTimecode = absTimecode;
		packet.seq = seq;
		return packet;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isAudio()
	{
		return getType() == 8;
	}

	public boolean isVideo()
	{
		return getType() == 9;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getSize()
	{
		return size;
	}

	/**
	 * Sets the payload size; the buffer grows when needed.
	 */
	public void setSize(int size)
	{
		if (size < 0)
			size = 0;
		// The buffer only grows. After shrinking, getData() may be longer than size. Only the
		// filled bytes are copied.
		if (data.length < size)
		{
			byte[] newData = new byte[size];
			System.arraycopy(data, 0, newData, 0, Math.min(filled, data.length));
			data = newData;
		}
		this.size = size;
		if (filled > size)
			filled = size;
	}

	/**
	 * Cuts the payload to len bytes.
	 */
	public void truncatePacket(int len)
	{
		// A negative len or one not below size leaves the packet unchanged; otherwise the new
		// array is exactly len bytes.
		if (len < 0 || len >= size)
			return;
		byte[] newData = new byte[len];
		System.arraycopy(data, 0, newData, 0, len);
		data = newData;
		size = len;
		if (filled > len)
			filled = len;
	}

	/**
	 * Number of payload bytes still to be added.
	 */
	public int getMissing()
	{
		return size - filled;
	}

	/**
	 * Appends payload bytes (no more than are missing) and returns the number still missing.
	 */
	public int addData(byte[] buffer, int offset, int len)
	{
		// Bytes beyond the missing count are ignored. For example, with size 100, filled 90 and
		// len 20, 10 bytes are copied and 0 is returned.
		int count = Math.min(len, size - filled);
		if (count > 0)
		{
			System.arraycopy(buffer, offset, data, filled, count);
			filled += count;
		}
		return size - filled;
	}

	/**
	 * Copies len bytes to the payload position dataOffset and returns the number of bytes
	 * still missing.
	 */
	public int addDataEx(byte[] buffer, int offset, int dataOffset, int len)
	{
		// filled becomes the highest end written, so gaps below it count as filled. A dataOffset
		// at or past size copies nothing.
		int count = Math.min(len, size - dataOffset);
		if (count > 0)
		{
			System.arraycopy(buffer, offset, data, dataOffset, count);
			if (dataOffset + count > filled)
				filled = dataOffset + count;
		}
		return size - filled;
	}

	public byte[] getData()
	{
		// The array may be longer than size; use getSize() for the payload length.
		return data;
	}

	public ByteBuffer getDataBuffer()
	{
		// The wrap does not copy, and the view is limited to size bytes.
		return ByteBuffer.wrap(data, 0, size);
	}

	/**
	 * Uses the remaining bytes of the buffer as the complete payload.
	 */
	public void setDataBuffer(ByteBuffer buffer)
	{
		if (buffer == null)
		{
			setDataBuffer((byte[])null);
			return;
		}
		// duplicate() leaves the caller's buffer position unchanged.
		ByteBuffer dup = buffer.duplicate();
		byte[] bytes = new byte[dup.remaining()];
		dup.get(bytes);
		setDataBuffer(bytes);
	}

	/**
	 * Uses the array as the complete payload.
	 */
	public void setDataBuffer(byte[] buffer)
	{
		// The array is kept as given, not copied.
		data = buffer == null ? new byte[0] : buffer;
		size = data.length;
		filled = size;
	}

	public int getFirstByte()
	{
		return size > 0 ? data[0] & 0xff : 0;
	}

	public int getSecondByte()
	{
		return size > 1 ? data[1] & 0xff : 0;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public void setTimecodes(long timecode, long absTimecode)
	{
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	@Override
	public String toString()
	{
		return "AMFPacket[type:" + getType() + " size:" + getSize() + " src:" + getSrc() + " seq:" + getSeq() + " absTimecode:" + getAbsTimecode() + " timecode:" + getTimecode() + "]";
	}
}
