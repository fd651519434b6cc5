package com.lanteza.wms.media.h264;

/**
 * One SEI message of an H.264 SEI NAL unit: the payload type and the payload bytes (without the
 * emulation prevention bytes).
 */
public class H264SEIMessage
{
	int payloadType = 0;
	byte[] payloadBuffer = null;
	int payloadOffset = 0;
	int payloadLen = 0;
	// index of the SEI NAL unit the message was read from, -1 for a message not read from a packet
	int seiUnitID = -1;

	/**
	 * The buffer is kept, not copied; offset and length mark the payload within it.
	 */
	public H264SEIMessage(int payloadType, byte[] payloadBuffer, int payloadOffset, int payloadLen)
	{
		this.payloadType = payloadType;
		this.payloadBuffer = payloadBuffer;
		this.payloadOffset = payloadOffset;
		this.payloadLen = payloadLen;
	}

	public int getPayloadType()
	{
		return payloadType;
	}

	public byte[] getPayloadBuffer()
	{
		return payloadBuffer;
	}

	public int getPayloadOffset()
	{
		return payloadOffset;
	}

	public int getPayloadLen()
	{
		return payloadLen;
	}

	public void setSEIUnitID(int seiUnitID)
	{
		this.seiUnitID = seiUnitID;
	}
}
