package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

/**
 * A source packet waiting to be decoded along with the system time it arrived
 */
public class TranscoderAMFPacketHolder
{
	public AMFPacket packet = null;
	public long systime = -1;

	public TranscoderAMFPacketHolder(AMFPacket packet)
	{
		this.packet = packet;
		// The arrival time is taken at construction, so create the holder as soon as the packet
		// arrives.
		this.systime = System.currentTimeMillis();
	}
}
