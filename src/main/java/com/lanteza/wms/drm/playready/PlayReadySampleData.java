/*
 * Gathers the per-sample encryption results of a fragment and turns them into byte entries for its
 * sample encryption box. add queues a result and records whether sub-samples occur and how long
 * the IV is. flush lays out one entry per queued result and appends it to fragments. count and
 * size keep growing across flushes; keyId, algorithmId and ivLen are only stored for other code to
 * read.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the encryption results of the samples of a fragment and, on flush, lays out the entries of its
 * sample encryption box: per sample the IV and, if any sample has sub-samples, the sub-sample map
 */
public class PlayReadySampleData
{
	private List<PlayReadyEncryptionResult> results = new ArrayList<PlayReadyEncryptionResult>();
	private List<PacketFragment> fragments = new ArrayList<PacketFragment>();
	private byte[] keyId = null;
	private int algorithmId = PlayReadyKeyInfo.ALGORITHMID_CTR;
	private int ivLen = 8;
	/**
	 * Once any added result has sub-samples this stays true; nothing resets it.
	 */
	private boolean subSamples = false;
	private int count = 0;
	private int size = 0;

	public PlayReadySampleData()
	{
	}

	public void add(PlayReadyEncryptionResult result)
	{
		if (result == null)
			return;
		results.add(result);
		if (result.isSubSamples())
			subSamples = true;
		if (result.getIv() != null)
			ivLen = result.getIv().length;
	}

	public void flush()
	{
		for(PlayReadyEncryptionResult result : results)
		{
			byte[] iv = result.getIv();
			List<int[]> segments = result.getSegments();
			// The entry is the IV, then, when any sample has sub-samples, a 2-byte count and 6
			// bytes per segment. For example, an 8-byte IV with 2 segments gives 8 + 2 + 12 = 22
			// bytes. A sample without segments still gets a count of 0 when the flag is set.
			int len = (iv == null ? 0 : iv.length) + (subSamples ? 2 + segments.size() * 6 : 0);
			byte[] entry = new byte[len];
			int offset = 0;
			if (iv != null)
			{
				System.arraycopy(iv, 0, entry, 0, iv.length);
				offset += iv.length;
			}
			if (subSamples)
			{
				BufferUtils.intToByteArray(segments.size(), entry, offset, 2);
				offset += 2;
				for(int[] segment : segments)
				{
					BufferUtils.intToByteArray(segment[0], entry, offset, 2);
					offset += 2;
					BufferUtils.intToByteArray(segment[1], entry, offset, 4);
					offset += 4;
				}
			}
			fragments.add(new PacketFragment(entry, 0, entry.length));
			size += entry.length;
			count++;
		}
		// Only the queued results are dropped; the built fragments, count and size stay.
		results.clear();
	}

	public List<PacketFragment> getFragments()
	{
		return fragments;
	}

	public int getCount()
	{
		return count;
	}

	public int getSize()
	{
		return size;
	}

	public boolean isSubSamples()
	{
		return subSamples;
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	public int getIvLen()
	{
		return ivLen;
	}

	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}
}
