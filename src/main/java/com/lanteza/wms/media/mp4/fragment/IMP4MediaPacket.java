package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

/**
 * A media sample to be written into an MP4 fragment.
 */
public interface IMP4MediaPacket
{
	/**
	 * @return the sample size in bytes
	 */
	public int getSize();

	/**
	 * Decode time of the sample; each sample's duration is taken as the gap to the next packet's
	 * timecode.
	 */
	public long getTimecode();

	/**
	 * @return the composition time offset
	 */
	public long getCTTS();

	/**
	 * @return 1 for a key frame
	 */
	public int getFrameType();

	public PacketFragmentList getFragmentList();
}
