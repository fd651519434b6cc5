/*
 * Contract for recording a live stream to file. init binds the recorder to an application
 * instance. One start method then writes either a single file or segments split by size, duration
 * or a schedule string, and stopRecording ends the recording. Listeners added through addListener
 * are told when each segment starts and ends, and file naming can go through a version delegate.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;
import java.util.Map;

import org.joda.time.DateTime;

public interface ILiveStreamRecord
{
	public void init(IApplicationInstance appInstance);
	public void startRecording(IMediaStream stream, String filePath, boolean append);
	public void startRecordingSegmentBySize(IMediaStream stream, String filePath, Map<String, Object> configuration, long segmentSize);
	public void startRecordingSegmentByDuration(IMediaStream stream, String filePath, Map<String, Object> configuration, long segmentDuration);
	public void startRecordingSegmentBySchedule(IMediaStream stream, String filePath, Map<String, Object> configuration, String segmentSchedule);
	public void stopRecording();
	/**
	 * LiveStreamRecordCronEventWorker.run calls this on each schedule event, so implementations
	 * are invoked from that worker's thread as well as from their own.
	 */
	public void splitRecordingNow();
	public long getCurrentSize();
	public long getCurrentDuration();
	public void setSegmentSize(long value);
	public void setSegmentDuration(long value);
	public CrontabEvent getSegmentSchedule();
	public int getSegmentNumber();
	public String getBaseFilePath();
	public void setBaseFilePath(String filePath);
	public String getCurrentFile();
	public String getFilePath();
	public void setFilePath(String filePath);
	public String getStreamName();
	public DateTime getStartTime();
	public boolean isStartOnKeyFrame();
	public void setStartOnKeyFrame(boolean startOnKeyFrame);
	public void setRecordData(boolean recordData);
	public boolean isVersionFile();
	public void setVersionFile(boolean versionFile);
	public ILiveStreamRecordFileVersionDelegate getFileVersionDelegate();
	public ILiveStreamRecordNotify addListener(ILiveStreamRecordNotify listener);
	public boolean removeListener(ILiveStreamRecordNotify listener);
}
