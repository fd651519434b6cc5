/*
 * Stream listener that forwards only publish and unpublish to its recorder's onPublish and
 * onUnPublish, dropping the stream and name arguments. Play, pause, seek and stop events are
 * ignored.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;

/**
 * Passes the publish and unpublish events of the recorded stream to its recorder.
 */
public class LiveStreamRecordActionNotifier implements IMediaStreamActionNotify
{
	private LiveStreamRecorderBase liveStreamRecorder = null;

	/**
	 * The recorder must not be null, because both forwarding methods dereference it without a
	 * check.
	 */
	public LiveStreamRecordActionNotifier(LiveStreamRecorderBase liveStreamRecorder)
	{
		this.liveStreamRecorder = liveStreamRecorder;
	}

	public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
	{
		liveStreamRecorder.onPublish();
	}

	public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
	{
		liveStreamRecorder.onUnPublish();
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
