package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.stream.IMediaStream;

/**
 * The application instance's control when none is set: every configured DVR recorder records.
 */
public class DefaultLiveStreamDvrRecorderControl implements ILiveStreamDvrRecorderControl
{
	/**
	 * Always true, whatever the recorder name or stream.
	 */
	public boolean shouldDvrRecord(String recorderName, IMediaStream stream)
	{
		return true;
	}
}
