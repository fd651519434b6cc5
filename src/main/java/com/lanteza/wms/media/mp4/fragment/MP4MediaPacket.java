/*
 * Mutable holder for one media sample written into an MP4 fragment. Setters fill the type,
 * timecode, composition offset and frame type. The fragment list is created with the packet and
 * returned by reference, so callers add data to that same list rather than replacing it.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

/**
 * A media sample held as a list of fragments of other buffers.
 */
public class MP4MediaPacket implements IMP4MediaPacket
{
	/**
	 * Extra field beyond IMP4MediaPacket, so code that only holds the interface never sees it.
	 */
	private int type = 0;
	private long timecode = 0;
	private long ctts = 0;
	private int frameType = 0;
	private PacketFragmentList fragmentList = new PacketFragmentList();

	public MP4MediaPacket()
	{
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getCTTS()
	{
		return ctts;
	}

	public void setCTTS(long ctts)
	{
		this.ctts = ctts;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	public PacketFragmentList getFragmentList()
	{
		return fragmentList;
	}

	/**
	 * Size comes straight from the fragment list, so it changes as fragments are added to the list
	 * returned by getFragmentList.
	 */
	public int getSize()
	{
		return fragmentList.size();
	}
}
