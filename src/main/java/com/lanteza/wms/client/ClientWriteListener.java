/*
 * Tracks how the bytes of each response reach a client's connection. getPendingTracker creates the
 * tracker for the response being written. Each write request queued while that tracker exists adds
 * its size and one packet to it, and is mapped to it by write id. As the transport writes bytes
 * and completes requests, the matching tracker's remaining size and packet count drop, and the
 * last completion stamps the complete time. onResponseWriteStop drops the pending tracker, so
 * later writes are not counted until getPendingTracker is called again.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseEncoder;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.common.support.WriteRequestSupport;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class ClientWriteListener implements IWriteListener, IResponseListener
{
	private IClient client = null;
	private ClientResponseTracker pendingTracker = null;
	private ClientResponseTracker lastTracker = null;
	private Map<Long, ClientResponseTracker> trackers = new HashMap<Long, ClientResponseTracker>();
	private boolean loggedClientMismatch = false;

	public ClientWriteListener(IClient client)
	{
		this.client = client;
	}

	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		// add byte count to tracker
		if (pendingTracker != null)
		{
			boolean addTracker = true;
			int bytesQueued = 0;

			Object message = writeRequest.getMessage();
			if (message instanceof ByteBuffer)
			{
				ByteBuffer buffer = (ByteBuffer) message;
				// A plain buffer counts its limit, unless it carries a FastMinaMessage as extra
				// data; in that case the message's own size replaces the limit.
				bytesQueued = buffer.limit();

				Object extra = WriteRequestSupport.getExtra(buffer);
				if (extra != null)
				{
					if (extra instanceof FastMinaMessage)
					{
						FastMinaMessage fastMessage = (FastMinaMessage) extra;
						bytesQueued = fastMessage.getSize();
					}
				}
			}
			else if (message instanceof RtmpResponseMessage)
			{
				RtmpResponseMessage responseMessage = (RtmpResponseMessage) message;
				int headerLength = RtmpResponseEncoder.outputHeader(responseMessage, null);
				bytesQueued = headerLength + responseMessage.getBodyLength();

				// Only messages for this listener's client get the client id set on the request,
				// which lets the write and complete callbacks skip requests of other clients.
				// Messages for another client are not tracked, and the mismatch is logged at debug
				// level at most once per listener.
				if(responseMessage.getClientId() == client.getClientId())
					WriteRequestSupport.setClientId(writeRequest, client.getClientId());
				else
				{
					addTracker = false;
					if(loggedClientMismatch == false)
					{
						WMSLoggerFactory.getLogger(ClientWriteListener.class).debug(Base64.subSequence(35 - -1, "") +
								responseMessage.getClientId() + JSON.lastIndexOf("", 54 + 15) +
								client.getClientId() + Base64.subSequence(18 - 17, "") +
								client.getProtocol());
						loggedClientMismatch = true;
					}
				}
			}
			else
			{
				// Any other message type is still counted, as one packet of zero bytes.
				WMSLoggerFactory.getLogger(ClientWriteListener.class).warn(Base64.subSequence(53 - 32, ""));
			}

			if(addTracker)
			{
				long totalSize = pendingTracker.incTotalSize(bytesQueued);
				pendingTracker.incPacketCount();

				// When the returned total equals this write's own size, the tracker held no bytes
				// before this write, so the send time is taken from this first write.
				if (totalSize == bytesQueued)
					pendingTracker.setSendTime(System.currentTimeMillis());

				trackers.put(new Long(WriteRequestSupport.getWriteId(writeRequest)), pendingTracker);
			}
		}
	}

	public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long bytesWritten)
	{
		long id = WriteRequestSupport.getWriteId(writeRequest);
		
		// A negative write id marks a request that has no tracker entry to update.
		if(id < 0L)
			return;

		int wrClientId = WriteRequestSupport.getClientId(writeRequest);
		// A request without a client id (negative) passes; one tagged with another client's id is
		// ignored.
		if (wrClientId >= 0 && wrClientId != client.getClientId())
			return;

		long trackerId = id;
		Long trackerIdValue = new Long(trackerId);

		ClientResponseTracker tracker = trackers.get(trackerIdValue);
		if (tracker != null)
		{
			tracker.decRemaingSize(bytesWritten);
			lastTracker = tracker;
		}
	}

	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		long id = WriteRequestSupport.getWriteId(writeRequest);

		if(id < 0L)
			return;

		int wrClientId = WriteRequestSupport.getClientId(writeRequest);
		if (wrClientId >= 0 && wrClientId != client.getClientId())
			return;
		
		long trackerId = id;
		Long trackerIdValue = new Long(trackerId);

		// The entry is removed on completion, so the map holds only requests still in flight.
		ClientResponseTracker tracker = trackers.remove(trackerIdValue);
		if (tracker != null)
		{
			tracker.decPacketCount();

			// Once every packet of the tracker has completed, any bytes not reported as written
			// are subtracted. For example, 100 bytes still remaining at the last completion are
			// removed, so remaining ends at zero before the complete time is stamped.
			if (tracker.getPacketCount() == 0)
			{
				long remaining = tracker.getRemaining();
				if (remaining != 0L)
				{
					tracker.decRemaingSize(remaining);
				}

				tracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}

	public synchronized void onResponseWriteStart(RtmpResponseMessage response)
	{

	}

	public synchronized void onResponseWriteStop(RtmpResponseMessage response)
	{
		pendingTracker = null;
	}

	public synchronized ClientResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	public synchronized ClientResponseTracker getPendingTracker()
	{
		if (pendingTracker == null)
			pendingTracker = new ClientResponseTracker();

		return pendingTracker;
	}
}
