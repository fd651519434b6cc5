package com.lanteza.wms.livestreamrecord.model;

/**
 * Run on a segment schedule event: starts a new segment of the recording.
 */
public class LiveStreamRecordCronEventWorker implements Runnable
{
	private ILiveStreamRecord liveStreamRecord = null;

	public LiveStreamRecordCronEventWorker(ILiveStreamRecord liveStreamRecord)
	{
		this.liveStreamRecord = liveStreamRecord;
	}

	/**
	 * Called once per schedule event. The recorder decides where the split falls.
	 */
	public void run()
	{
		liveStreamRecord.splitRecordingNow();
	}
}
