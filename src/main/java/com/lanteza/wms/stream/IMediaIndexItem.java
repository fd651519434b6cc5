/*
 * Declares a media index entry with its last access time, a checksum taken from a random access
 * reader, its extent, whether it hit the end, and a clone.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.IRandomAccessReader;

public interface IMediaIndexItem
{
	public long getLastAccessed();
	public void setLastAccessed(long lastAccessed);
	public String getChecksum();
	public void setChecksum(IRandomAccessReader reader);
	public long getExtent();
	public boolean isHitEnd();
	public IMediaIndexItem clone();
}
