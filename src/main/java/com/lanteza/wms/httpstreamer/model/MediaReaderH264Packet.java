/*
 * Wraps an AMF packet with values a media reader records for it: an alternate timecode, a codec, a
 * data offset, sample and sample description numbers, and a codec config flag. One constructor
 * sets codecConfig and the other sets sample and sampleDesc. The fields a constructor leaves out
 * keep their defaults, false and -1.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;

public class MediaReaderH264Packet
{
	private AMFPacket packet = null;
	private long timecodeAlt = -1;
	private int codec = -1;
	private int dataOffset = 0;
	private long sample = -1;
	private long sampleDesc = -1;
	private boolean codecConfig = false;

	public MediaReaderH264Packet(AMFPacket packet, long timecodeAlt, int codec, int dataOffset, boolean codecConfig)
	{
		this.packet = packet;
		this.timecodeAlt = timecodeAlt;
		this.codec = codec;
		this.dataOffset = dataOffset;
		this.codecConfig = codecConfig;
	}

	public MediaReaderH264Packet(AMFPacket packet, long timecodeAlt, int codec, int dataOffset, long sample, long sampleDesc)
	{
		this.packet = packet;
		this.timecodeAlt = timecodeAlt;
		this.codec = codec;
		this.dataOffset = dataOffset;
		this.sample = sample;
		this.sampleDesc = sampleDesc;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public int getPacketType()
	{
		// Returns -1 instead of failing when there is no packet.
		return packet == null ? -1 : packet.getType();
	}

	public long getTimecode()
	{
		// Uses the packet's absolute timecode; -1 when there is no packet.
		return packet == null ? -1 : packet.getAbsTimecode();
	}

	public long getTimecodeAlt()
	{
		return timecodeAlt;
	}

	/**
	 * timecodeAlt is the only value that can change after construction.
	 */
	public void setTimecodeAlt(long timecodeAlt)
	{
		this.timecodeAlt = timecodeAlt;
	}

	public int getCodec()
	{
		return codec;
	}

	public int getDataOffset()
	{
		return dataOffset;
	}

	public long getSample()
	{
		return sample;
	}

	public long getSampleDesc()
	{
		return sampleDesc;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}
}
