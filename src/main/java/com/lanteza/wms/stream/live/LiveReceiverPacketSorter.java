package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Holds incoming packets for a short window and hands them back in timecode
 * order, so packets that arrive slightly out of order (audio/video from
 * different sources) leave sorted.
 */
public class LiveReceiverPacketSorter
{
	private static class SortItem
	{
		AMFPacket packet;
		long addTime;

		SortItem(AMFPacket packet, long addTime)
		{
			this.packet = packet;
			this.addTime = addTime;
		}
	}

	// kept sorted by absolute timecode; equal timecodes keep their arrival order
	private LinkedList<SortItem> items = new LinkedList<SortItem>();

	/**
	 * Scans back from the tail, because packets mostly arrive almost in order and the spot is
	 * usually found within a step or two.
	 */
	public synchronized void addPacket(AMFPacket packet, long addTime)
	{
		long tc = packet.getAbsTimecode();
		ListIterator<SortItem> it = items.listIterator(items.size());
		while (it.hasPrevious())
		{
			SortItem prev = it.previous();
			if (prev.packet.getAbsTimecode() <= tc)
			{
				// Step back over the item just read so the new packet goes after it; equal
				// timecodes therefore keep arrival order. Example: 10, 20, 30 plus a new 20 gives
				// 10, 20, 20 (new), 30.
				it.next();
				break;
			}
		}
		// Reached only with no smaller-or-equal timecode found, or after the step above; in the
		// first case the iterator is at the head.
		it.add(new SortItem(packet, addTime));
	}

	public void addAudio(AMFPacket packet, long addTime)
	{
		addPacket(packet, addTime);
	}

	public void addVideo(AMFPacket packet, long addTime)
	{
		addPacket(packet, addTime);
	}

	public void addData(AMFPacket packet, long addTime)
	{
		addPacket(packet, addTime);
	}

	/**
	 * Returns, in timecode order, the packets that have waited at least sortTime
	 * milliseconds, together with every packet with a timecode no later than theirs.
	 */
	public synchronized List<AMFPacket> getPackets(long now, int sortTime)
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();

		// Becomes the highest timecode among packets that have waited long enough; found tells
		// whether any did.
		long flushTC = Long.MIN_VALUE;
		boolean found = false;
		for (SortItem item : items)
		{
			if (now - item.addTime >= sortTime)
			{
				long tc = item.packet.getAbsTimecode();
				if (!found || tc > flushTC)
					flushTC = tc;
				found = true;
			}
		}

		// Flushing everything up to that timecode also releases newer-arrived packets with earlier
		// timecodes. Example: sortTime 500, now 1000, timecode 100 added at 0 and timecode 150
		// added at 900 give flushTC 100, so only the first leaves. With an empty list the result
		// is empty.
		if (found)
		{
			while (!items.isEmpty() && items.getFirst().packet.getAbsTimecode() <= flushTC)
				ret.add(items.removeFirst().packet);
		}

		return ret;
	}
}
