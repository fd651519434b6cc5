/*
 * Mutable sample handed around as an IMP4MediaPacket. The timing, type and frame-type fields are
 * plain values, and the payload sits in a PacketFragmentList that each instance creates for
 * itself.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;

/**
 * One audio, video or data sample of a fragment, held as fragments of the packet data.
 */
public class SmoothStreamingMediaPacket implements IMP4MediaPacket
{
	private int type = 0;
	private long timecode = 0;
	private long ctts = 0;
	private int frameType = 0;
	/**
	 * Starts as an empty list, so getSize works before any data is added. setFragmentList stores
	 * the given reference rather than a copy.
	 */
	private PacketFragmentList fragmentList = new PacketFragmentList();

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

	public void setFragmentList(PacketFragmentList fragmentList)
	{
		this.fragmentList = fragmentList;
	}

	public int getSize()
	{
		// Returns whatever fragmentList.size() reports, and 0 after setFragmentList(null) instead
		// of throwing.
		return fragmentList == null ? 0 : fragmentList.size();
	}
}
