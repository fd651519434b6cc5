/*
 * Queues packet and timecode-reset events from a live stream and drains them on one pool task at a
 * time. addEvent schedules run() only when no task is active, and run() clears isRunning under the
 * same lock when it finds the queue empty. As a result, events are handled in queue order and an
 * event added later always gets a task. Each event goes to a fresh copy of the recorder list, and
 * an exception from one recorder is logged without stopping the others.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Hands the packets of a live stream to its DVR recorders on the handler
 * thread pool, in arrival order. A recorder is started on the stream before
 * its first packet.
 */
public class LiveStreamDvrRunner implements Runnable
{
	private static final int EVENT_PACKET = 1;
	private static final int EVENT_RESETTIMECODES = 2;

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
	private List<ILiveStreamDvrRecorder> dvrRecorders = new ArrayList<ILiveStreamDvrRecorder>();
	/**
	 * Touched only by run(); never cleared, even when setLiveStreamDvrs replaces the list, so a
	 * recorder that returns is not started again.
	 */
	private Set<ILiveStreamDvrRecorder> startedRecorders = new HashSet<ILiveStreamDvrRecorder>();
	private LinkedList<RunnerEvent> events = new LinkedList<RunnerEvent>();
	private boolean isRunning = false;
	private Object lock = new Object();

	public LiveStreamDvrRunner(IMediaStream mediaStream, ThreadPool threadPool)
	{
		this.mediaStream = mediaStream;
		this.threadPool = threadPool;
	}

	/**
	 * Replaces the recorders with the map's non-null values; the map is raw, so a value that is
	 * not a recorder throws ClassCastException partway through, leaving the list cleared and only
	 * partly refilled.
	 */
	public void setLiveStreamDvrs(Map liveStreamDvrs)
	{
		synchronized(dvrRecorders)
		{
			dvrRecorders.clear();
			for (Object recorder : liveStreamDvrs.values())
			{
				if (recorder != null)
					dvrRecorders.add((ILiveStreamDvrRecorder)recorder);
			}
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
			// Only the event that finds no task running schedules one; later events are picked up
			// by that same run loop.
			if (!isRunning)
			{
				isRunning = true;
				start = true;
			}
		}
		if (start)
			threadPool.execute(this);
	}

	private final List<ILiveStreamDvrRecorder> getRecorders()
	{
		synchronized(dvrRecorders)
		{
			// A copy is iterated, so setLiveStreamDvrs can replace recorders while an event is
			// being handed out.
			return new ArrayList<ILiveStreamDvrRecorder>(dvrRecorders);
		}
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
					isRunning = false;
					break;
				}
				event = events.removeFirst();
			}

			for (ILiveStreamDvrRecorder recorder : getRecorders())
			{
				try
				{
					if (event.type == EVENT_PACKET)
					{
						// HashSet.add is true only the first time, so startStream runs once per
						// recorder just before its first packet; a reset event never starts a
						// recorder.
						if (startedRecorders.add(recorder))
							recorder.startStream(mediaStream);
						recorder.handlePacket(mediaStream, event.packet);
					}
					else if (event.type == EVENT_RESETTIMECODES)
					{
						recorder.resetStream(mediaStream);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamDvrRunner.class).error("LiveStreamDvrRunner.run[" + mediaStream.getContextStr() + "]: " + e.toString());
				}
			}
		}
	}
}
