/*
 * Counts bytes and packets for each response as MINA write requests pass through the queued,
 * written and completed stages. getPendingTracker creates the current response's tracker lazily,
 * and onResponseWriteStop clears it. While a pending tracker exists, each queued request's write
 * id is mapped to it. Written bytes lower that tracker's remaining size and record it as the last
 * tracker. Completion removes the mapping and stamps a finish time once the tracker's packet count
 * reaches zero. Every method synchronizes on the instance, and unhook drops the session and all
 * trackers.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.common.support.WriteRequestSupport;

public class RTPWriteListener implements IWriteListener, IResponseListener
{

	private RTPSession session = null;
	private RTPResponseTracker pendingTracker = null;
	private RTPResponseTracker lastTracker = null;
	/**
	 * Maps a write id to the tracker of the response that queued it. Entries are added on queue
	 * and removed on completion.
	 */
	private Map<Long, RTPResponseTracker> trackers = new HashMap<Long, RTPResponseTracker>();
	private boolean active = false;

	public RTPWriteListener(RTPSession session)
	{
		this.session = session;
	}

	public synchronized void unhook()
	{
		this.session = null;
		this.pendingTracker = null;
		this.lastTracker = null;
		this.trackers.clear();
	}

	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		// Requests queued while no tracker is pending are not tracked at all. A message that is
		// not a ByteBuffer is counted with length 0 but still adds a packet.
		if (pendingTracker != null)
		{
			int toWrite = 1;
			int totalLen = 0;
			Object messageObj = writeRequest.getMessage();

			if (messageObj instanceof ByteBuffer)
			{
				ByteBuffer message = (ByteBuffer)messageObj;
				totalLen = message.limit();
			}
			else
			{
				WMSLoggerFactory.getLogger(null).warn(JSON.lastIndexOf("",49*63));
			}

			if (toWrite != 0)
			{
				long remaining = pendingTracker.incTotalSize(totalLen);

				pendingTracker.incPacketCount();

				// The send time is stamped when incTotalSize returns exactly this request's
				// length.
				if (remaining == totalLen)
				pendingTracker.setSendTime(System.currentTimeMillis());

				trackers.put(new Long(WriteRequestSupport.getWriteId(writeRequest)), pendingTracker);
			}
		}
	}

	public synchronized void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long size)
	{
		long writeId = WriteRequestSupport.getWriteId(writeRequest);
		// Requests with a negative write id were never mapped, so they are ignored.
		if (writeId < 0)
		{
			return;
		}

		RTPResponseTracker tracker = trackers.get(new Long(writeId));
		if (tracker != null)
		{
			tracker.decRemaingSize(size);
			lastTracker = tracker;
		}

	}

	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		long writeId = WriteRequestSupport.getWriteId(writeRequest);
		if (writeId < 0)
		{
			return;
		}

		RTPResponseTracker tracker = trackers.remove(new Long(writeId));
		if (tracker != null)
		{
			tracker.decPacketCount();
			// When the last packet of a tracker completes, whatever getRemaining still reports is
			// subtracted before the completion time is set.
			if (tracker.getPacketCount() == 0)
			{
				long remaining = tracker.getRemaining();
				if (remaining != 0)
				{
					tracker.decRemaingSize(remaining);
				}
				tracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}

	public synchronized void onResponseWriteStart(RtmpResponseMessage rtmpResponseMsg)
	{}


	public synchronized void onResponseWriteStop(RtmpResponseMessage rtmpResponseMsg)
	{
		// Mappings already made stay in place. Later writes are tracked only after
		// getPendingTracker is called again.
		pendingTracker = null;
	}

	public synchronized RTPResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	public synchronized RTPResponseTracker getPendingTracker()
	{
		if (pendingTracker == null)
		{
			pendingTracker = new RTPResponseTracker();
		}
		return pendingTracker;
	}

}
