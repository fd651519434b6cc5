package com.lanteza.wms.transport.mpeg2;

/**
 * Passes the PES payload of an audio elementary stream to the stream listener.
 */
public class MPEG2AudioPacketProcessor extends MPEG2PESPacketProcessor
{
	public MPEG2AudioPacketProcessor(int pid, IMPEG2StreamListener listener)
	{
		this.PID = pid;
		this.listener = listener;
	}

	@Override
	public void handlePESData(int length, MPEG2PESPacket.PESHeader pesHeader)
	{
		// Without a listener the PES bytes are skipped, so the read position still moves past this
		// payload.
		if (listener != null)
			listener.audioAvailable(currentPacket, length, pesHeader);
		else
			currentPacket.payloadSkip(length);
	}
}
