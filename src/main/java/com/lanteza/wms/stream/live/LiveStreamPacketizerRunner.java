/*
 * Serializes packet and timecode-reset events for one live stream and delivers them, in order, to
 * a named set of packetizers. handlePacket and resetTimecodes only enqueue. addEvent submits this
 * runner to the thread pool only when no drain is in progress, and run drains the queue until it
 * is empty, so at most one pool thread processes events at a time. The packetizer map is shared
 * between setLiveStreamPacketizers callers and the draining thread and is guarded by its own
 * monitor, separate from the queue lock.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Hands the packets of a live stream to its live stream packetizers on the
 * handler thread pool, in arrival order. Packetizers are looked up (and
 * created) in the stream map by name when the first packet reaches them.
 */
public class LiveStreamPacketizerRunner implements Runnable
{
	/**
	 * Event type codes that run dispatches on; any other code is taken off the queue and ignored.
	 */
	private static final int EVENT_PACKET = 1;
	private static final int EVENT_RESETTIMECODES = 2;

	/**
	 * One queued event; packet is null for timecode resets.
	 */
	private static class RunnerEvent
	{
		int type;
		AMFPacket packet;

		RunnerEvent(int type, AMFPacket packet)
		{
			this.type = type;
			this.packet = packet;
		}
	}

	private IMediaStream mediaStream = null;
	private ThreadPool threadPool = null;
	/**
	 * Packetizer per name; getPacketizer may replace a value that is null or no longer active.
	 * Guarded by its own monitor, not by lock.
	 */
	private Map<String, ILiveStreamPacketizer> packetizers = new HashMap<String, ILiveStreamPacketizer>();
	private LinkedList<RunnerEvent> events = new LinkedList<RunnerEvent>();
	/**
	 * True from the moment a drain is submitted until run finds the queue empty; read and written
	 * only under lock.
	 */
	private boolean isRunning = false;
	private Object lock = new Object();

	public LiveStreamPacketizerRunner(IMediaStream mediaStream, ThreadPool threadPool)
	{
		this.mediaStream = mediaStream;
		this.threadPool = threadPool;
	}

	public void setLiveStreamPacketizers(Map liveStreamPacketizers)
	{
		synchronized(packetizers)
		{
			// The map is replaced, not merged, so names absent from the new map stop receiving
			// packets.
			packetizers.clear();
			for (Object key : liveStreamPacketizers.keySet())
				packetizers.put((String)key, (ILiveStreamPacketizer)liveStreamPacketizers.get(key));
		}
	}

	public void handlePacket(AMFPacket packet)
	{
		addEvent(new RunnerEvent(EVENT_PACKET, packet));
	}

	public void resetTimecodes()
	{
		addEvent(new RunnerEvent(EVENT_RESETTIMECODES, null));
	}

	private final void addEvent(RunnerEvent event)
	{
		boolean start = false;
		synchronized(lock)
		{
			events.add(event);
			if (!isRunning)
			{
				isRunning = true;
				start = true;
			}
		}
		// The task is submitted after leaving the lock, so the queue lock is not held while the
		// pool accepts it.
		if (start)
			threadPool.execute(this);
	}

	public void run()
	{
		while (true)
		{
			RunnerEvent event = null;
			synchronized(lock)
			{
				if (events.isEmpty())
				{
					// The flag is cleared under the same lock addEvent uses, so an event added
					// right after this check starts a new drain instead of waiting in the queue.
					isRunning = false;
					break;
				}
				event = events.removeFirst();
			}

			// A failing event is logged and the loop goes on, so the queue keeps draining and
			// isRunning is still cleared at the end.
			try
			{
				if (event.type == EVENT_PACKET)
					doPacket(event.packet);
				else if (event.type == EVENT_RESETTIMECODES)
					doResetTimecodes();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error("LiveStreamPacketizerRunner.run[" + mediaStream.getContextStr() + "]: " + e.toString());
			}
		}
	}

	private final ILiveStreamPacketizer getPacketizer(String packetizerName)
	{
		ILiveStreamPacketizer packetizer = null;
		synchronized(packetizers)
		{
			packetizer = packetizers.get(packetizerName);
		}
		// A missing or inactive packetizer is fetched again from the stream map, with true as the
		// third argument, and cached under the same name. The result may still be null, which
		// doPacket skips.
		if (packetizer == null || !packetizer.isActive())
		{
			packetizer = mediaStream.getStreams().getLiveStreamPacketizer(mediaStream.getName(), packetizerName, true);
			synchronized(packetizers)
			{
				packetizers.put(packetizerName, packetizer);
			}
		}
		return packetizer;
	}

	private final List<String> getPacketizerNames()
	{
		synchronized(packetizers)
		{
			return new ArrayList<String>(packetizers.keySet());
		}
	}

	private final void doPacket(AMFPacket packet)
	{
		// The loop runs over a copy of the names, so setLiveStreamPacketizers can change the map
		// while a packet is being delivered.
		for (String packetizerName : getPacketizerNames())
		{
			try
			{
				ILiveStreamPacketizer packetizer = getPacketizer(packetizerName);
				if (packetizer == null)
					continue;
				// startStream is called only when getAndSetStartStream returns a stream other than
				// this one. A packetizer already started for this stream just gets the packet.
				if (packetizer.getAndSetStartStream(mediaStream) != mediaStream)
					packetizer.startStream(mediaStream);
				packetizer.handlePacket(mediaStream, packet);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error("LiveStreamPacketizerRunner.doPacket[" + mediaStream.getContextStr() + "/" + packetizerName + "]: " + e.toString());
			}
		}
	}

	private final void doResetTimecodes()
	{
		// Unlike doPacket, this resets only packetizers already in the map and never looks up or
		// recreates them.
		List<ILiveStreamPacketizer> current = new ArrayList<ILiveStreamPacketizer>();
		synchronized(packetizers)
		{
			for (ILiveStreamPacketizer packetizer : packetizers.values())
			{
				if (packetizer != null)
					current.add(packetizer);
			}
		}
		// The resetStream calls run outside the map monitor, on the snapshot taken above.
		for (ILiveStreamPacketizer packetizer : current)
			packetizer.resetStream(mediaStream);
	}
}
