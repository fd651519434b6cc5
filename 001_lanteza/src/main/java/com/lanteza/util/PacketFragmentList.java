package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A packet made of fragments; size is the sum of the fragment lengths.
 */
public class PacketFragmentList
{
	protected List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	protected int size = 0;

	public void addPacketFragment(IPacketFragment fragment)
	{
		fragments.add(fragment);
		size += fragment.getLen();
	}

	public List<IPacketFragment> getFragments()
	{
		return fragments;
	}

	public int size()
	{
		return size;
	}
}
