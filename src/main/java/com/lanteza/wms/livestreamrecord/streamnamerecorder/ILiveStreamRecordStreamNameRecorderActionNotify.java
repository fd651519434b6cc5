/*
 * Callbacks from LiveStreamRecordStreamNameRecorder. They fire on start when a registered name is
 * published, on switch when a new stream takes over the name, and on stop when that stream ends.
 * opaque is the value given at registration.
 */
package com.lanteza.wms.livestreamrecord.streamnamerecorder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamRecordStreamNameRecorderActionNotify
{
	public void onStartRecord(IApplicationInstance appInstance, IMediaStream stream, String streamName, Object opaque);
	public void onSwitchRecord(IApplicationInstance appInstance, IMediaStream stream, IMediaStream newStream, String streamName, Object opaque);
	public void onStopRecord(IApplicationInstance appInstance, IMediaStream stream, String streamName, Object opaque);
}
