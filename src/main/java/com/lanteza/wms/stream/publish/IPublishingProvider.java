/*
 * Operations a publishing source offers a Publisher: play into it, seek with an optional frame
 * mode, get and set the duration, set the real-time start and onMetadata sending, and close.
 */
package com.lanteza.wms.stream.publish;

public interface IPublishingProvider
{
	public boolean play(Publisher publisher);
	public void close();
	public boolean seek(long seekTimecode);
	public boolean seek(long seekTimecode, int frameMode);
	public long getDuration();
	public void setDuration(long duration);
	public void setRealTimeStartTime(long realTimeStartTime);
	public void setSendOnMetadata(boolean sendOnMetadata);
}
