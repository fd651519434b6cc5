package com.lanteza.wms.transcoder.model;

/**
 * An encoded packet returned by the native transcoder (filled in by the native side)
 */
public class TranscoderPacket
{
	public byte[] buffer = null;
	public long len = 0;
	public long timecode = 0;
	public long timecodeOffset = 0;
	public int frameType = 0;

	public TranscoderPacket()
	{
	}
}
