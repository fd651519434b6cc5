/*
 * Watches application instances for streams whose names were registered and turns their publish
 * and unpublish events into start, switch and stop callbacks. Three maps keyed by application
 * instance hold the registered names with their opaques, the stream now recorded under each name,
 * and one listener per instance. All three maps are guarded by the streamNames monitor. Callbacks
 * run after that lock is released, so listener code never executes under it.
 */
package com.lanteza.wms.livestreamrecord.streamnamerecorder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

/**
 * Records streams by name: when a stream with a registered name is published in its application instance
 * the listener is told to start recording it, and to stop when it is unpublished.
 */
public class LiveStreamRecordStreamNameRecorder
{
	private static final Class<LiveStreamRecordStreamNameRecorder> logClass = LiveStreamRecordStreamNameRecorder.class;

	private IVHost vhost = null;
	/**
	 * Stays null until init. Every notification site checks it, so events that arrive before init
	 * still update the maps but fire no callback.
	 */
	private ILiveStreamRecordStreamNameRecorderActionNotify actionNotify = null;

	// per application instance: registered stream name to opaque
	private Map<IApplicationInstance, Map<String, Object>> streamNames = new HashMap<IApplicationInstance, Map<String, Object>>();
	// per application instance: registered stream name to the stream being recorded
	private Map<IApplicationInstance, Map<String, IMediaStream>> recordingStreams = new HashMap<IApplicationInstance, Map<String, IMediaStream>>();
	/**
	 * One StreamListener per application instance, added on the first registration there. No
	 * method of this class removes it, even after every name is unregistered.
	 */
	private Map<IApplicationInstance, StreamListener> streamListeners = new HashMap<IApplicationInstance, StreamListener>();

	/**
	 * Bound to one application instance. As a stream-creation listener it attaches itself to each
	 * new stream, and as an action listener it relays that stream's publish and unpublish to the
	 * outer class.
	 */
	class StreamListener implements IMediaStreamNotify, IMediaStreamActionNotify
	{
		private IApplicationInstance appInstance = null;

		public StreamListener(IApplicationInstance appInstance)
		{
			this.appInstance = appInstance;
		}

		public void onMediaStreamCreate(IMediaStream stream)
		{
			stream.addClientListener(this);
		}

		public void onMediaStreamDestroy(IMediaStream stream)
		{
			stream.removeClientListener(this);
		}

		public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			streamPublished(appInstance, stream, streamName);
		}

		public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			streamUnpublished(appInstance, stream, streamName);
		}

		public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset)
		{
		}

		public void onPause(IMediaStream stream, boolean isPause, long location)
		{
		}

		public void onSeek(IMediaStream stream, double location)
		{
		}

		public void onStop(IMediaStream stream)
		{
		}
	}

	public void init(IVHost vhost, ILiveStreamRecordStreamNameRecorderActionNotify actionNotify)
	{
		this.vhost = vhost;
		this.actionNotify = actionNotify;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	/**
	 * Registering a name again replaces its opaque. If the name's stream is already recorded,
	 * streamPublished finds that same stream in the map and fires nothing, so re-registration
	 * never restarts a recording.
	 */
	public void registerStreamName(IApplicationInstance appInstance, String streamName, Object opaque)
	{
		IMediaStream stream = null;
		synchronized (streamNames)
		{
			Map<String, Object> names = streamNames.get(appInstance);
			if (names == null)
			{
				names = new HashMap<String, Object>();
				streamNames.put(appInstance, names);
			}
			names.put(streamName, opaque);

			if (!streamListeners.containsKey(appInstance))
			{
				StreamListener listener = new StreamListener(appInstance);
				streamListeners.put(appInstance, listener);
				appInstance.addMediaStreamListener(listener);
				// Streams that already exist get the listener directly, because no creation event
				// will come for them.
				for (IMediaStream existingStream : appInstance.getStreams().getStreams())
					existingStream.addClientListener(listener);
			}

			// the stream may already be published
			stream = appInstance.getStreams().getStream(streamName);
			// A found stream whose isPlay() is true is skipped. Any other stream under the name
			// starts recording right away.
			if (stream != null && stream.isPlay())
				stream = null;
		}

		// Runs outside the lock. streamPublished takes the lock again and re-checks the
		// registration, so a name unregistered in between fires nothing.
		if (stream != null)
			streamPublished(appInstance, stream, streamName);
	}

	/**
	 * Removes the name and its recorded stream together, so a later unpublish of that stream finds
	 * no entry and fires no second stop.
	 */
	public void unregisterStreamName(IApplicationInstance appInstance, String streamName)
	{
		Object opaque = null;
		IMediaStream stream = null;
		synchronized (streamNames)
		{
			Map<String, Object> names = streamNames.get(appInstance);
			if (names == null || !names.containsKey(streamName))
				return;
			opaque = names.remove(streamName);

			Map<String, IMediaStream> recording = recordingStreams.get(appInstance);
			if (recording != null)
				stream = recording.remove(streamName);
		}

		// Fires only if a stream was being recorded. Unlike the event paths, an exception from
		// onStopRecord here is not caught and reaches the caller.
		if (stream != null && actionNotify != null)
			actionNotify.onStopRecord(appInstance, stream, streamName, opaque);
	}

	public Object getStreamOpaque(IApplicationInstance appInstance, String streamName)
	{
		synchronized (streamNames)
		{
			Map<String, Object> names = streamNames.get(appInstance);
			return (names == null) ? null : names.get(streamName);
		}
	}

	/**
	 * Returns a copy of the registered stream names of the application instance with their opaques.
	 */
	public Map<String, Object> getStreamOpaques(IApplicationInstance appInstance)
	{
		// Shallow copy: the opaque objects are shared, and an unknown instance gives an empty map
		// rather than null.
		Map<String, Object> ret = new HashMap<String, Object>();
		synchronized (streamNames)
		{
			Map<String, Object> names = streamNames.get(appInstance);
			if (names != null)
				ret.putAll(names);
		}
		return ret;
	}

	/**
	 * Picks the callback from the stream previously recorded under the name. For example, on name
	 * cam1 the first publish of stream A finds no old stream and fires onStartRecord. A publish of
	 * B then finds A and fires onSwitchRecord(A, B), and a repeated event for B finds B and fires
	 * nothing.
	 */
	protected void streamPublished(IApplicationInstance appInstance, IMediaStream stream, String streamName)
	{
		Object opaque = null;
		IMediaStream oldStream = null;
		synchronized (streamNames)
		{
			Map<String, Object> names = streamNames.get(appInstance);
			if (names == null || !names.containsKey(streamName))
				return;
			opaque = names.get(streamName);

			Map<String, IMediaStream> recording = recordingStreams.get(appInstance);
			if (recording == null)
			{
				recording = new HashMap<String, IMediaStream>();
				recordingStreams.put(appInstance, recording);
			}
			oldStream = recording.put(streamName, stream);
		}

		if (actionNotify == null)
			return;

		// Listener exceptions are logged and swallowed. The map already holds the new stream, so
		// later events are judged against it.
		try
		{
			if (oldStream != null && oldStream != stream)
				actionNotify.onSwitchRecord(appInstance, oldStream, stream, streamName, opaque);
			else if (oldStream == null)
				actionNotify.onStartRecord(appInstance, stream, streamName, opaque);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("LiveStreamRecordStreamNameRecorder.streamPublished[" + streamName + "]: " + e.toString());
		}
	}

	/**
	 * Only the stream now recorded under the name ends the recording. After a switch from A to B,
	 * unpublishing A finds B and returns, while unpublishing B removes the entry and fires
	 * onStopRecord. The name stays registered, so a new publish starts recording again.
	 */
	protected void streamUnpublished(IApplicationInstance appInstance, IMediaStream stream, String streamName)
	{
		Object opaque = null;
		synchronized (streamNames)
		{
			Map<String, IMediaStream> recording = recordingStreams.get(appInstance);
			if (recording == null || recording.get(streamName) != stream)
				return;
			recording.remove(streamName);

			Map<String, Object> names = streamNames.get(appInstance);
			opaque = (names == null) ? null : names.get(streamName);
		}

		if (actionNotify == null)
			return;

		try
		{
			actionNotify.onStopRecord(appInstance, stream, streamName, opaque);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("LiveStreamRecordStreamNameRecorder.streamUnpublished[" + streamName + "]: " + e.toString());
		}
	}
}
