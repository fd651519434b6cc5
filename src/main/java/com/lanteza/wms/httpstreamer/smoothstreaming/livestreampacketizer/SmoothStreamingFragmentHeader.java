package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;

/**
 * The moof box (and mdat header) that starts a fragment.
 */
public class SmoothStreamingFragmentHeader
{
	/**
	 * Null until set; audio and video headers end with the 8 byte mdat box header.
	 */
	private PacketFragment headerData = null;

	public PacketFragment getHeaderData()
	{
		return headerData;
	}

	public void setHeaderData(PacketFragment headerData)
	{
		this.headerData = headerData;
	}
}
