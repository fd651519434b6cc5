/*
 * Takes a stream manager in init and loads archived recordings.
 */
package com.lanteza.wms.dvr;

public interface IDvrRecordingsLoader
{
	public void init(IDvrStreamManager dvrStreamManager);
	public void loadArchivedRecordings();
}
