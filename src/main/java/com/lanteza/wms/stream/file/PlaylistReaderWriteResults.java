/*
 * Collects what one write pass produced: whether the end was hit, the first and last timecodes
 * written, packet counts and total size. reset() sets the timecodes back to -1 and everything else
 * to false or 0.
 */
package com.lanteza.wms.stream.file;

/**
 * What a media reader reports back after one write pass.
 */
public class PlaylistReaderWriteResults
{
	private boolean hitEnd = false;
	private long firstTC = -1;
	private long lastTC = -1;
	private int audioPackets = 0;
	private int videoPackets = 0;
	private int dataPackets = 0;
	private int totalSize = 0;

	public void reset()
	{
		hitEnd = false;
		firstTC = -1;
		lastTC = -1;
		audioPackets = 0;
		videoPackets = 0;
		dataPackets = 0;
		totalSize = 0;
	}

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}

	public long getFirstTC()
	{
		return firstTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		// The first timecode after a reset also becomes firstTC, and later calls move only lastTC;
		// for example, 100, 140, 180 leaves firstTC 100 and lastTC 180.
		if (firstTC < 0)
			firstTC = lastTC;
		this.lastTC = lastTC;
	}

	public int getAudioPackets()
	{
		return audioPackets;
	}

	public void incAudioPackets()
	{
		audioPackets++;
	}

	public int getVideoPackets()
	{
		return videoPackets;
	}

	public void incVideoPackets()
	{
		videoPackets++;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}
}
