/*
 * Callbacks a recording fires as each segment starts and ends.
 */
package com.lanteza.wms.livestreamrecord.model;

public interface ILiveStreamRecordNotify
{
	public void onSegmentStart(ILiveStreamRecord liveStreamRecord);
	public void onSegmentEnd(ILiveStreamRecord liveStreamRecord);
}
