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
		// size takes the fragment's length at the moment it is added. It is not updated if that
		// length changes afterwards.
		size += fragment.getLen();
	}

	public void addPacketFragments(PacketFragmentList fragmentList)
	{
		for (IPacketFragment fragment : fragmentList.getFragments())
			addPacketFragment(fragment);
	}

	public List<IPacketFragment> getFragments()
	{
		// This is the live list; add through addPacketFragment so that size stays the sum of the
		// lengths.
		return fragments;
	}

	public List<IPacketFragment> getFragmentsInternal()
	{
		return fragments;
	}

	public byte[] toByteArray()
	{
		return toByteArray(true);
	}

	/**
	 * the bytes of all fragments in one array; when copy is false and there is one fragment covering its
	 * whole buffer that buffer is returned as it is
	 */
	public byte[] toByteArray(boolean copy)
	{
		if (!copy && fragments.size() == 1)
		{
			IPacketFragment fragment = fragments.get(0);
			// Only a single fragment covering its whole array is returned uncopied; the caller
			// then shares that array with the fragment.
			if (fragment.getOffset() == 0 && fragment.getBuffer() != null && fragment.getLen() == fragment.getBuffer().length)
				return fragment.getBuffer();
		}
		// Relies on size matching the fragment lengths, otherwise arraycopy throws.
		byte[] out = new byte[size];
		int offset = 0;
		for (IPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), out, offset, fragment.getLen());
			offset += fragment.getLen();
		}
		return out;
	}

	public int size()
	{
		return size;
	}
}
