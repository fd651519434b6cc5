/*
 * Wraps another AMFPacket and attaches a UTC time to it. Every overridden packet method forwards
 * to the wrapped packet, so size, type, source, sequence, timecodes and data all live there.
 * Changes made through this wrapper land on the wrapped packet, and utcTime is the only value this
 * wrapper keeps itself.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;

import java.nio.ByteBuffer;

public class DvrAMFPacket extends AMFPacket
{

	/**
	 * The wrapped packet must be non-null, since each forwarding method dereferences it.
	 */
	private AMFPacket packet = null;
	private long utcTime = 0;
	
	public DvrAMFPacket(AMFPacket packet, long utcTime)
	{
		this.packet = packet;
		this.utcTime = utcTime;
	}
	
	@Override
	public AMFPacket clone()
	{
		// The copy wraps the wrapped packet's clone and carries the same utcTime.
		return new DvrAMFPacket(packet.clone(),utcTime);
	}

	public long getUtcTime()
	{
		return utcTime;
	}
	
	public void setUtcTime(long utcTime)
	{
		this.utcTime = utcTime;
	}
	
	public AMFPacket getPacket()
	{
		return packet;
	}

	@Override
	public int getSize()
	{
		return packet.getSize();
	}

	@Override
	public void setSize(int realSize)
	{
		packet.setSize(realSize);
	}

	@Override
	public void truncatePacket(int len)
	{
		packet.truncatePacket(len);
	}

	@Override
	public int getMissing()
	{
		return packet.getMissing();
	}

	@Override
	public void setDataBuffer(ByteBuffer buf)
	{
		packet.setDataBuffer(buf);
	}

	@Override
	public void setDataBuffer(byte[] packBuffer)
	{
		packet.setDataBuffer(packBuffer);
	}

	@Override
	public int addData(byte[] packData, int len, int off)
	{
		// Arguments pass through in the same order, length before offset.
		return packet.addData(packData, len, off);
	}

	@Override
	public int getType()
	{
		return packet.getType();
	}

	@Override
	public void setType(int messageType)
	{
		packet.setType(messageType);
	}

	@Override
	public int getSrc()
	{
		return packet.getSrc();
	}

	@Override
	public void setSrc(int src)
	{
		packet.setSrc(src);
	}

	@Override
	public long getTimecode()
	{
		return packet.getTimecode();
	}

	@Override
	public void setTimecodes(long timecode, long absTimecode)
	{
		packet.setTimecodes(timecode, absTimecode);
	}

	@Override
	public void setTimecode(long timecode)
	{
		packet.setTimecode(timecode);
	}

	@Override
	public long getAbsTimecode()
	{
		return packet.getAbsTimecode();
	}

	@Override
	public void setAbsTimecode(long absTimecode)
	{
		packet.setAbsTimecode(absTimecode);
	}

	@Override
	public long getSeq()
	{
		return packet.getSeq();
	}

	@Override
	public void setSeq(long seq)
	{
		packet.setSeq(seq);
	}

	@Override
	public boolean isAudio()
	{
		return packet.isAudio();
	}

	@Override
	public boolean isVideo()
	{
		return packet.isVideo();
	}

	@Override
	public ByteBuffer getDataBuffer()
	{
		return packet.getDataBuffer();
	}

	@Override
	public byte[] getData()
	{
		return packet.getData();
	}

	@Override
	public int getFirstByte()
	{
		return packet.getFirstByte();
	}

	@Override
	public int getSecondByte()
	{
		return packet.getSecondByte();
	}

	@Override
	public int addDataEx(byte[] packData, int len, int off, int realLen)
	{
		return packet.addDataEx(packData, len, off, realLen);
	}
	
	@Override
	public String toString()
	{
		// Formats the wrapped packet's size, type, source, sequence, absolute timecode and
		// timecode, followed by utcTime, in that order.
		return String.format(JSON.lastIndexOf("",39*13), (packet.getSize()), (packet.getType()), (packet.getSrc()),
				(packet.getSeq()), (packet.getAbsTimecode()), (packet.getTimecode()), (utcTime));
	}

}
