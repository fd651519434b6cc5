/*
 * Holds a chunk group duration and maps a timecode to a group identifier.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunker
{
	public int getChunkGroupDuration();
	public String determineChunkGroupIdentifier(long timecode);
	public void setChunkGroupDuration(int chunkGroupDuration);
}
