package com.lanteza.wms.transport.mpeg2;

/**
 * Passes the PES payload of a video elementary stream to the stream listener.
 */
public class MPEG2VideoPacketProcessor extends MPEG2PESPacketProcessor
{
	public MPEG2VideoPacketProcessor(int pid, IMPEG2StreamListener listener)
	{
		this.PID = pid;
		this.listener = listener;
	}

	@Override
	public void handlePESData(int length, MPEG2PESPacket.PESHeader pesHeader)
	{
		if (listener != null)
			listener.videoAvailable(currentPacket, length, pesHeader);
		else
			currentPacket.payloadSkip(length);
	}
}
