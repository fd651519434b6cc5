/*
 * Turns packets and stream start or reset requests into events on a queue guarded by runnerLock.
 * The first event added while no runner is active submits this object to the virtual host's
 * handler thread pool. run then drains the queue one event at a time into the abstract internal
 * hooks, and resubmits itself after a batch so one stream cannot hold a pool thread. Separately,
 * the object registers as an idle client, and onIdle periodically calls checkTimeout. That call
 * removes the packetizer from the application's streams once touch has not been called for too
 * long. init must run first, because both paths use appInstance.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

abstract public class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify, Runnable
{
	class PacketizerEventHolder
	{
		int eventType = 0;
		IMediaStream stream = null;
		AMFPacket packet = null;

		public PacketizerEventHolder(int eventType, IMediaStream stream, AMFPacket packet)
		{
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}

		public PacketizerEventHolder(int eventType, IMediaStream stream)
		{
			this.eventType = eventType;
			this.stream = stream;
		}
	}

	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;

	public static final int MAXEVENTSPERRUN = 20;

	protected LiveStreamPacketizerItem liveStreamPacketizerItem = null;
	protected IApplicationInstance appInstance = null;

	protected int streamTimeout = 12000;
	/**
	 * Evaluated once from the initial streamTimeout, so it defaults to 24000 ms. Changing
	 * streamTimeout later leaves it unchanged.
	 */
	protected int streamStartupTimeout = streamTimeout * 2;
	protected int maxEventsPerRun = MAXEVENTSPERRUN;

	/**
	 * -1 means touch has never been called, so checkTimeout applies the startup timeout instead of
	 * streamTimeout.
	 */
	protected long lastStreamUpdate = -1L;
	protected long lastStreamStartTime = -1L;
	protected long lastCheckTime = -1L;
	protected int checkTimeoutInterval = 250;

	protected Object timeoutLock = new Object();
	protected String streamName = null;
	protected String packetizerName = null;

	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();

	protected boolean isRepeater = false;
	protected boolean isRepeaterEdge = false;

	/**
	 * Read and changed only while holding runnerLock, and it is FIFO: run removes from index 0.
	 */
	protected List<PacketizerEventHolder> events = new ArrayList<PacketizerEventHolder>();
	/**
	 * True from the moment a runner is submitted until run finds the queue empty. This stops a
	 * second runner from being submitted while one is still pending or yielding.
	 */
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();

	protected int id = -1;

	protected boolean packetizeAudio = true;
	protected boolean packetizeVideo = true;
	protected boolean packetizeData = true;
	
	/**
	 * The queue cap used by addPacketizerEvent. A value of zero or less disables the cap.
	 */
	protected int maxEventCount = 10000;
	protected int maxEventCountErrors = 0;
	protected long lastEventProcessTC = -1L;
	protected long eventProcessCount = 0L;
	protected boolean inProcessEvent = false;
	
	protected AtomicReference<IMediaStream> startStream = new AtomicReference<IMediaStream>(null);

	abstract public void internalHandlePacket(IMediaStream stream, AMFPacket packet);

	abstract public void internalStartStream(IMediaStream stream);

	abstract public void internalResetStream(IMediaStream stream);

	public LiveStreamPacketizerBase()
	{

	}

	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;
		this.liveStreamPacketizerItem = liveStreamPacketizerItem;

		isRepeater = liveStreamPacketizerItem.isRepeater();

		// The application-level properties are added after the item's, so they win when both
		// define the same key.
		properties.putAll(liveStreamPacketizerItem.getProperties());
		properties.putAll(appInstance.getLiveStreamPacketizerProperties());

		// Each setting falls back to the current field value when the property is absent.
		streamTimeout = properties.getPropertyInt(Base64.subSequence(1089 / 220, ""), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(JSON.lastIndexOf("", 45 * 33), streamStartupTimeout);

		checkTimeoutInterval = properties.getPropertyInt(Base64.subSequence(37 * 53, ""), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(Base64.subSequence(738 / 170, ""), maxEventsPerRun);
		maxEventCount = properties.getPropertyInt(JSON.lastIndexOf("", 819 / 138), maxEventCount);

		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	public void run()
	{
		int eventRunCount = 0;
		PacketizerEventHolder nextEvent = null;
		boolean getNextEvent = false;
		while (true)
		{
			// On the first pass nextEvent is null, so the loop goes straight to fetching an event
			// under the lock.
			if(nextEvent != null)
			{
				inProcessEvent = true;
				eventProcessCount++;
				try
				{
					switch (nextEvent.eventType)
					{
						case EVENT_PACKET:
							internalHandlePacket(nextEvent.stream, nextEvent.packet);
							break;
						case EVENT_RESETSTREAM:
							internalResetStream(nextEvent.stream);
							break;
						case EVENT_STARTSTREAM:
							internalStartStream(nextEvent.stream);
							break;
					}
				}
				catch (Exception e)
				{
					// The exception is logged and the loop continues, so one failing event does
					// not stall the rest of the queue.
					WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error(Base64.subSequence(48 - -40,"") + e.toString());
				}
				
				inProcessEvent = false;
				eventRunCount++;
			}

			long ctimeout = System.currentTimeMillis();
			synchronized (runnerLock)
			{
				if (events.size() > 0)
				{
					// yield to the thread pool after too many events in one run
					if (eventRunCount > maxEventsPerRun)
					{
						// isRunning stays true here, so new events are not handed to a second
						// runner while this one is resubmitted.
						getNextEvent = true;
						break;
					}

					lastEventProcessTC = ctimeout;
					nextEvent = events.remove(0);
					continue;
				}
				// isRunning is cleared under the same lock that addPacketizerEvent uses. Any event
				// added afterwards therefore sees no runner and schedules one, so no event is left
				// unprocessed.
				isRunning = false;
				break;
			}
		}

		if (getNextEvent)
		{
			appInstance.getVHost().getHandlerThreadPool().execute(this);
		}
	}

	protected void addPacketizerEvent(PacketizerEventHolder event)
	{
		int size = 0;
		boolean start = false;
		boolean reportMaxError = false;
		synchronized (runnerLock)
		{
			size = events.size();
			// With maxEventCount 10000, a queue of 10000 still accepts an event, growing to 10001.
			// The next event sees 10001 and is dropped.
			if(maxEventCount > 0 && size > maxEventCount)
			{
				reportMaxError = true;
			}
			else
			{
				events.add(event);
				maxEventCountErrors = 0;
			}
			// A runner is started even when the event was dropped, so the existing backlog still
			// gets drained.
			if (!isRunning)
			{
				isRunning = true;
				start = true;
			}
		}

		if (start)
		{
			appInstance.getVHost().getHandlerThreadPool().execute(this);
		}

		if (reportMaxError)
		{
			// Only the 1st, 251st, 501st and later drops are logged, because the counter is
			// checked before it is incremented. A successful add resets the counter to zero.
			if((maxEventCountErrors % 250) == 0)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).warn( 
						Base64.subSequence(13 - -64, "") + maxEventCountErrors + 
						JSON.lastIndexOf("", 728/120) + size + 
						Base64.subSequence(-28 - -53, "") + lastEventProcessTC + 
						Base64.subSequence(19 * 41, "") + eventProcessCount + 
						Base64.subSequence(21 * 55, "") + inProcessEvent);
			}
			maxEventCountErrors++;
		}
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		addPacketizerEvent(new PacketizerEventHolder(EVENT_PACKET, stream, packet));
	}
	
	public IMediaStream getAndSetStartStream(IMediaStream stream)
	{
		return startStream.getAndSet(stream);
	}

	public void startStream(IMediaStream stream)
	{
		addPacketizerEvent(new PacketizerEventHolder(EVENT_STARTSTREAM, stream));
	}

	public void resetStream(IMediaStream stream)
	{
		addPacketizerEvent(new PacketizerEventHolder(EVENT_RESETSTREAM, stream));
	}

	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}

	public String getContextStr()
	{
		// Without an application instance this is the stream name, or an empty string when that is
		// null. Otherwise the application name, instance name and stream name are joined with no
		// separator.
		String ctxStr = streamName == null ? "" : streamName;
		if (appInstance != null)
			ctxStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		return ctxStr;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void onIdle(long cTimeStamp)
	{
		// The first call always checks, and later calls check at most once per
		// checkTimeoutInterval milliseconds of the supplied timestamp.
		if (lastCheckTime == -1L || (cTimeStamp - lastCheckTime) >= checkTimeoutInterval)
		{
			lastCheckTime = cTimeStamp;
			checkTimeout(cTimeStamp);
		}
	}
	
	public void shutdown()
	{
		synchronized(timeoutLock)
		{
			this.isActive = false;
		}
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	public boolean isActive()
	{
		boolean val = false;
		synchronized(timeoutLock)
		{
			val = this.isActive;
		}
		return val;
	}

	public void touch(long tc)
	{
		synchronized (timeoutLock)
		{
			lastStreamUpdate = tc;
		}
	}

	protected void checkTimeout(long cTimeStamp)
	{
		boolean closeStream = false;
		// Repeater packetizers and repeater edges never time out here.
		if (isRepeater)
			return;
		
		if(isRepeaterEdge)
			return;

		synchronized (timeoutLock)
		{
			if (lastStreamUpdate == -1)
			{
				// The first check without a touch only records the start time. With the default of
				// 24000 ms, removal happens once more than 24000 ms have passed since that check.
				if (lastStreamStartTime == -1)
				{
					lastStreamStartTime = cTimeStamp;
				}
				else if ((cTimeStamp - lastStreamStartTime) > streamStartupTimeout)
				{
					closeStream = true;
				}
			}
			else if ((cTimeStamp - lastStreamUpdate) > streamTimeout)
			{
				// For example, with the default 12000 ms, a last touch at 1000 and a check at
				// 13001 gives 12001, so the stream is closed.
				closeStream = true;
			}
		}

		// Removal runs outside timeoutLock, after the decision is made.
		if (closeStream)
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
	}

	public int getStreamTimeout()
	{
		int streamTimeout = 0;
		synchronized (timeoutLock)
		{
			streamTimeout = this.streamTimeout;
		}
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout)
	{
		synchronized (timeoutLock)
		{
			this.streamTimeout = streamTimeout;
		}
	}

	public int getStreamStartupTimeout()
	{
		int streamStartupTimeout = 0;
		synchronized (timeoutLock)
		{
			streamStartupTimeout = this.streamStartupTimeout;
		}
		return streamStartupTimeout;
	}

	public void setStreamStartupTimeout(int streamStartupTimeout)
	{
		synchronized (timeoutLock)
		{
			this.streamStartupTimeout = streamStartupTimeout;
		}
	}

	/**
	 * The base version adds no items, and getRepeaterLastSeqence reports -1.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> repeaterItems, long minSequenceId)
	{
	}

	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> repeaterItems, long minSequenceId)
	{
	}

	public long getRepeaterLastSeqence()
	{
		return -1L;
	}

	public int getLiveStreamPacketizerId()
	{
		return id;
	}

	public void setLiveStreamPacketizerId(int id)
	{
		this.id = id;
	}

	public boolean isRepeaterEdge()
	{
		return isRepeaterEdge;
	}

	public void setRepeaterEdge(boolean isRepeaterEdge)
	{
		this.isRepeaterEdge = isRepeaterEdge;
	}
	
	public boolean isPacketizeAudio()
	{
		return packetizeAudio;
	}

	public void setPacketizeAudio(boolean packetizeAudio)
	{
		this.packetizeAudio = packetizeAudio;
	}

	public boolean isPacketizeVideo()
	{
		return packetizeVideo;
	}

	public void setPacketizeVideo(boolean packetizeVideo)
	{
		this.packetizeVideo = packetizeVideo;
	}

	public boolean isPacketizeData()
	{
		return packetizeData;
	}

	public void setPacketizeData(boolean packetizeData)
	{
		this.packetizeData = packetizeData;
	}
	
	public int getMaxEventCount()
	{
		return maxEventCount;
	}
	
	public void setMaxEventCount(int maxEventCount)
	{
		this.maxEventCount = maxEventCount;
	}
}
