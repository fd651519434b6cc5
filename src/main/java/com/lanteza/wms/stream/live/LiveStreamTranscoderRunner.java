/*
 * Queues packet, metadata, timecode-reset, close and shutdown events for one live stream and
 * replays each one, in order, on every transcoder in the current list, using one pool task at a
 * time. The public methods only enqueue. addEvent submits the runner when no drain is running, and
 * run takes events until the queue is empty, then clears isRunning under the same lock. The
 * transcoder list has its own monitor and is copied for each event, so it can be replaced during a
 * drain. A shutdown event empties the list after every transcoder has handled it.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Hands the packets, metadata and life-cycle events of a live stream to its
 * live stream transcoders on the handler thread pool, in arrival order.
 */
public class LiveStreamTranscoderRunner implements Runnable
{
	/**
	 * Event type codes for run's switch; an unknown code reaches no case and does nothing.
	 */
	private static final int EVENT_PACKET = 1;
	private static final int EVENT_ONMETADATA = 2;
	private static final int EVENT_RESETTIMECODES = 3;
	private static final int EVENT_CLOSE = 4;
	private static final int EVENT_SHUTDOWN = 5;

	private static class RunnerEvent
	{
		int type;
		AMFPacket packet;
		/**
		 * timecode and hasPrefix are used only by onMetadata events; other events pass 0 and
		 * false.
		 */
		long timecode;
		boolean hasPrefix;

		RunnerEvent(int type, AMFPacket packet, long timecode, boolean hasPrefix)
		{
			this.type = type;
			this.packet = packet;
			this.timecode = timecode;
			this.hasPrefix = hasPrefix;
		}
	}

	private IMediaStream mediaStream = null;
	private ThreadPool threadPool = null;
	private List<ILiveStreamTranscoder> transcoders = new ArrayList<ILiveStreamTranscoder>();
	private LinkedList<RunnerEvent> events = new LinkedList<RunnerEvent>();
	private boolean isRunning = false;
	private Object lock = new Object();

	public LiveStreamTranscoderRunner(IMediaStream mediaStream, ThreadPool threadPool)
	{
		this.mediaStream = mediaStream;
		this.threadPool = threadPool;
	}

	public void setLiveStreamTranscoders(Map liveStreamTranscoders)
	{
		synchronized(transcoders)
		{
			// Null values in the given map are dropped, so the list holds only transcoders.
			transcoders.clear();
			for (Object transcoder : liveStreamTranscoders.values())
			{
				if (transcoder != null)
					transcoders.add((ILiveStreamTranscoder)transcoder);
			}
		}
	}

	public void handlePacket(AMFPacket packet)
	{
		addEvent(new RunnerEvent(EVENT_PACKET, packet, 0, false));
	}

	public void handleOnMetadata(AMFPacket packet, long timecode, boolean hasPrefix)
	{
		addEvent(new RunnerEvent(EVENT_ONMETADATA, packet, timecode, hasPrefix));
	}

	public void resetTimecodes()
	{
		addEvent(new RunnerEvent(EVENT_RESETTIMECODES, null, 0, false));
	}

	public void close()
	{
		addEvent(new RunnerEvent(EVENT_CLOSE, null, 0, false));
	}

	public void shutdown()
	{
		addEvent(new RunnerEvent(EVENT_SHUTDOWN, null, 0, false));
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
		if (start)
			threadPool.execute(this);
	}

	private final List<ILiveStreamTranscoder> getTranscoders()
	{
		synchronized(transcoders)
		{
			return new ArrayList<ILiveStreamTranscoder>(transcoders);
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
					// The flag is cleared under the lock addEvent uses, so a later event starts a
					// fresh drain.
					isRunning = false;
					break;
				}
				event = events.removeFirst();
			}

			// Each transcoder is handled inside its own try, so an exception from one is logged
			// and the others still receive the event.
			for (ILiveStreamTranscoder transcoder : getTranscoders())
			{
				try
				{
					switch (event.type)
					{
						case EVENT_PACKET:
							transcoder.handlePacket(mediaStream, event.packet);
							break;
						case EVENT_ONMETADATA:
							transcoder.handleOnMetadata(mediaStream, event.packet, event.timecode, event.hasPrefix);
							break;
						case EVENT_RESETTIMECODES:
							transcoder.resetStream(mediaStream);
							break;
						case EVENT_CLOSE:
							transcoder.close(mediaStream);
							break;
						case EVENT_SHUTDOWN:
							transcoder.shutdown(mediaStream);
							// After a transcoder is shut down, the application instance is told it
							// was destroyed for this stream.
							mediaStream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(transcoder, mediaStream);
							break;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error("LiveStreamTranscoderRunner.run[" + mediaStream.getContextStr() + "]: " + e.toString());
				}
			}

			// The list is cleared after the loop, so later events reach no transcoder until
			// setLiveStreamTranscoders is called again.
			if (event.type == EVENT_SHUTDOWN)
			{
				synchronized(transcoders)
				{
					transcoders.clear();
				}
			}
		}
	}
}
