/*
 * Callbacks that name the store whose recording started, paused, resumed, stopped or was reset;
 * timeReset also passes frame and packet times and a time map record.
 */
package com.lanteza.wms.dvr;

public interface IDvrRecordingListener
{
	public void recordingPaused(IDvrStreamStore store);
	public void recordingReset(IDvrStreamStore store);
	public void recordingResumed(IDvrStreamStore store);
	public void recordingStarted(IDvrStreamStore store);
	public void recordingStopped(IDvrStreamStore store);
	public void timeReset(IDvrStreamStore stream, long frameTime, long packetTime, TimeMapRecord timeMap);
}
