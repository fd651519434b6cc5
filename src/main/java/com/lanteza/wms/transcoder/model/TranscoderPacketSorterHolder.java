/*
 * Gathers one encoded packet as a list of copied fragments, then passes itself to the sender it
 * was built with.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

/**
 * An encoded packet (made of fragments) waiting in the packet sorter; packetType 8=audio, 9=video, 18=data
 */
public class TranscoderPacketSorterHolder
{
	public ITranscoderWorkerSorterSender sender = null;
	public int packetType = 0;
	public long packetTimecode = -1;
	public long submitTimecode = -1;
	public long addIndex = 0;
	public PacketFragmentList fragmentList = new PacketFragmentList();

	public TranscoderPacketSorterHolder(ITranscoderWorkerSorterSender sender, int packetType, long packetTimecode)
	{
		this.sender = sender;
		this.packetType = packetType;
		this.packetTimecode = packetTimecode;
		// Starts equal to the packet timecode; the two differ only if a caller reassigns one of
		// them.
		this.submitTimecode = packetTimecode;
	}

	public void addFragment(byte[] buffer, int offset, int len)
	{
		// Copies the slice so the caller may reuse its buffer; for example offset 4 and len 10
		// keep bytes 4 to 13 as a new 10-byte fragment starting at 0.
		byte[] copy = new byte[len];
		System.arraycopy(buffer, offset, copy, 0, len);
		fragmentList.addPacketFragment(new PacketFragment(copy, 0, len));
	}

	public void send()
	{
		// With a null sender, send does nothing.
		if (sender != null)
			sender.addSorterPacket(this);
	}
}
