package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.RolloverLong;
import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * The RTP sequence number (16 bits, header bytes 2-3) of the last packet,
 * extended past its rollover.
 */
public class RTPSequence
{
	/**
	 * Keeps the 16-bit number extended across wraps.
	 */
	private RolloverLong sequence = new RolloverLong(16);
	private boolean isSet = false;

	/**
	 * Packets shorter than 4 bytes leave the stored sequence unchanged.
	 */
	public void handleRTPPacket(RTPTrack track, byte[] packet, int offset, int dataSize)
	{
		if (dataSize < 4)
			return;
		// Big-endian sequence number from header bytes 2 and 3.
		long seq = ((packet[offset + 2] & 0xff) << 8) | (packet[offset + 3] & 0xff);
		sequence.set(seq);
		isSet = true;
	}

	public long longValue()
	{
		return sequence.get();
	}

	@Override
	public String toString()
	{
		return String.valueOf(sequence.get());
	}
}
