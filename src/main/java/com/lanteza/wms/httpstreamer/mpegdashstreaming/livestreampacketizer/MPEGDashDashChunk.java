/*
 * Holds one MPEG-DASH output chunk. Its type and index are fixed at construction, and its
 * timecode, duration and timescale are set later. Its creation time is taken when the object is
 * built. Callers fill its fragment list in place.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;

import java.util.Date;

/**
 * A chunk of MPEG-DASH output: chunk type 0 = audio and video, 1 = video, 2 = audio.
 * Timecode and duration are in units of the timescale.
 */
public class MPEGDashDashChunk
{
	private int chunkType = 0;
	private long chunkIndex = -1;
	private long timecode = 0;
	private long duration = 0;
	/**
	 * Timecode and duration are counted in units of this value, so with the default of 1000 a
	 * duration of 2000 spans two seconds.
	 */
	private long timescale = 1000;
	/**
	 * Set once when the object is built and there is no setter, so it marks when the chunk was
	 * created, not when it was filled.
	 */
	private Date creationDate = new Date();
	private PacketFragmentList fragments = new PacketFragmentList();

	public MPEGDashDashChunk(int chunkType, long chunkIndex)
	{
		this.chunkType = chunkType;
		this.chunkIndex = chunkIndex;
	}

	public int getChunkType()
	{
		return chunkType;
	}

	public long getChunkIndex()
	{
		return chunkIndex;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}

	/**
	 * Returns the field itself, so fragments added by callers go straight into this chunk.
	 */
	public PacketFragmentList getFragments()
	{
		return fragments;
	}
}
