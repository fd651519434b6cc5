/*
 * Pairs the parameters of a start-record request with the recorder that carries it out. The caller
 * fills the parameters as public fields. The recorder reference is read and replaced under this
 * object's monitor, so threads see a consistent value.
 */
package com.lanteza.wms.livestreamrecord.http;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecord;

/**
 * A recording started through the HTTP provider: its request parameters and the recorder writing it.
 */
public class HTTPRecorder
{
	/**
	 * A non-static inner class, so each instance is bound to an HTTPRecorder. The defaults record
	 * from a key frame with no appending, versioning or data, an unknown format, zero segment size
	 * and duration, and a null schedule.
	 */
	public class StartRecordParameters
	{
		public String action = null;
		public IApplicationInstance appInstance = null;
		public String fullStreamName = null;
		public String outputPath = null;
		public String outputFile = null;
		public String fileTemplate = null;
		public boolean append = false;
		public boolean versionFile = false;
		public boolean startOnKeyFrame = true;
		public boolean recordData = false;
		public int format = HTTPLiveStreamRecord.FORMAT_UNKNOWN;
		public long segmentSize = 0;
		public long segmentDuration = 0;
		public String segmentSchedule = null;
	}

	public StartRecordParameters recordParams = new StartRecordParameters();

	private ILiveStreamRecord streamRecorder = null;

	public synchronized ILiveStreamRecord getStreamRecorder()
	{
		return streamRecorder;
	}

	public synchronized void setStreamRecorder(ILiveStreamRecord streamRecorder)
	{
		this.streamRecorder = streamRecorder;
	}
}
