/*
 * DvrPurgeControllerBase implements this, purging entries older than the dvr window as the time
 * advances.
 */
package com.lanteza.wms.dvr;

public interface IDvrPurgeController
{
	public void init(IDvrStreamStore streamStore);
	public void setCurrentDvrTime(long currentDvrTime);
	public long getCurrentTime();
	public long getLastPurgeTime();
}
