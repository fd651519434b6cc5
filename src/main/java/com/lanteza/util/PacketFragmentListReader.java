/*
 * Reads a byte stream that is spread over a list of IPacketFragment slices (buffer, offset,
 * length) as if it were one contiguous array. It also offers a static trim that cuts such a list
 * to a given length. fragmentIndex, fragmentPos and the current* fields cache the active slice.
 * getByte advances through the slices, and skip and get are built on it. bytesRead counts consumed
 * bytes against the totalLen that the caller passes in.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class PacketFragmentListReader {
	
	private List<IPacketFragment> fragments = null;
	private int fragmentIndex = -1;
	private int fragmentPos = 0;
	private int bytesRead = 0;
	private byte[] currentBuffer = null;
	private int currentOffset = 0;
	private int currentLen = 0;
	private int totalLen = 0;
	
	public PacketFragmentListReader(List<IPacketFragment> fragments,int totalLen)
	{
		this.fragments = fragments;
		this.totalLen = totalLen;
	}
	
    /**
     * Keeps fragments while they sum to no more than trimSize, shortens the one that crosses the
     * limit, and removes the rest. For example, lengths 4,4,4 with trimSize 6 keep the first, cut
     * the second to 2 and remove the third.
     */
    public static void trim(List<IPacketFragment> fragments,int trimSize)
    {
    	int l = 0;
    	ArrayList<IPacketFragment> trimFragments = null;
    	for(IPacketFragment frag:fragments)
    	{
    		if (l >= trimSize)
    		{
    			if (trimFragments == null)
    				trimFragments = new ArrayList<IPacketFragment>();
    			trimFragments.add(frag);
    			continue;
    		}
    		
    		int flen = frag.getLen();
    		if ((l+flen) <= trimSize)
    		{
    			l+=flen;
    			continue;
    		}
    		
    		frag.setLen(trimSize - l);
    		l+=(trimSize - l);
    	}
    	
    	// Removals are gathered first because removing inside the for-each loop would throw
    	// ConcurrentModificationException.
    	if (trimFragments != null)
    		fragments.removeAll(trimFragments);
    }
	
	public int remaining()
	{
		// This is based on the caller-supplied totalLen, not on the fragment lengths.
		return totalLen - bytesRead;
	}
	
	public int count()
	{
		return bytesRead;
	}
	
	/**
	 * Returns the next byte as 0..255 and moves to the next fragment once fragmentPos reaches
	 * currentLen. After the last fragment it returns 0 and bytesRead stays unchanged.
	 */
	public int getByte()
	{
		int b = 0;
		if (fragmentIndex == -1 || fragmentPos >= currentLen)
		{
			while(true)
			{
				fragmentIndex++;
				currentBuffer = null;
				if (fragmentIndex < fragments.size())
				{
					IPacketFragment fragment = fragments.get(fragmentIndex);
					currentBuffer = fragment.getBuffer();
					currentOffset = fragment.getOffset();
					currentLen = fragment.getLen();
					// skip fragments that have a buffer but no data
					if (currentBuffer != null && currentLen <= 0)
						continue;
				}
				
				fragmentPos = 0;
				break;
			}
		}
		
		if (currentBuffer != null)
		{
			b = ((int)currentBuffer[currentOffset + fragmentPos] & 0xff);
			fragmentPos++;
			bytesRead++;
		}
			
		return b;
	}
	
	public void skip()
	{
		getByte();
	}
	
	/**
	 * Consumes one byte with getByte so that a fragment is loaded, then jumps within fragments by
	 * moving fragmentPos and bytesRead directly. It calls getByte again to cross each boundary.
	 * With fragments of 3 and 5 bytes, skip(4) reads byte 1, jumps 2, then reads the first byte of
	 * the second fragment.
	 */
	public void skip(int nBytes)
	{
		if (nBytes <= 0)
		{
			if (nBytes < 0)
				WMSLoggerFactory.getLogger(PacketFragmentListReader.class).warn(Base64.subSequence(-66 - 9, "") + nBytes);
			return;
		}
		
		// force a getByte to move to the first fragment
		int b = 0;
		getByte();
		b++;
		do
		{
			int bytesLeft = (nBytes - b);
			if (bytesLeft == 0)
				break;

			if (bytesLeft > (currentLen - fragmentPos))
			{
				int fragLeft = currentLen - fragmentPos;
				b+=fragLeft;
				fragmentPos+=fragLeft;
				bytesRead+=fragLeft;
				getByte();
				b++;
			}
			else
			{
				b+=bytesLeft;
				fragmentPos+=bytesLeft;
				bytesRead+=bytesLeft;
			}
		}
		while(b != nBytes);
	}

	public void get(byte[] arrDest)
	{
		get(arrDest,0,arrDest.length);
	}

	/**
	 * Copies the bytes one at a time through getByte, so positions past the end of the data are
	 * filled with 0.
	 */
	public void get(byte[] arrDest,int offDest,int lenDest)
	{
		for(int i=0;i<lenDest;i++)
			arrDest[offDest+i] = (byte)getByte();
	}
	
}
