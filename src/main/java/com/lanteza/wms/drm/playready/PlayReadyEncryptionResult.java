package com.lanteza.wms.drm.playready;

import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of encrypting one sample: the IV, the output data and, for video, the clear/encrypted byte counts of each sub-sample
 */
public class PlayReadyEncryptionResult
{
	private byte[] iv = null;
	private PacketFragmentList fragments = new PacketFragmentList();
	/**
	 * Each entry is {clear bytes, encrypted bytes}. While the list is empty, isSubSamples returns
	 * false.
	 */
	private List<int[]> segments = new ArrayList<int[]>();

	public PlayReadyEncryptionResult()
	{
	}

	public byte[] getIv()
	{
		return iv;
	}

	public void setIv(byte[] iv)
	{
		this.iv = iv;
	}

	public PacketFragmentList getFragments()
	{
		return fragments;
	}

	public void addSegment(int clearLen, int encLen)
	{
		segments.add(new int[]{clearLen, encLen});
	}

	/**
	 * sub-samples as {clear bytes, encrypted bytes}
	 */
	public List<int[]> getSegments()
	{
		return segments;
	}

	public boolean isSubSamples()
	{
		return segments.size() > 0;
	}
}
