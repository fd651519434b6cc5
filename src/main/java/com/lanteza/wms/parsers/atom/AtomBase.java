/*
 * Base for nodes of an atom tree. Each node has an id, optional data bytes and an ordered list of
 * child atoms. Lookups and removals match the first child by id, optionally also requiring that
 * its data start with given bytes. getChildrenAtomLength sums each child's getAtomLength, which
 * subclasses define.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AtomBase implements IAtom
{
	private String id = null;
	/**
	 * getAtoms returns this list itself, not a copy, so callers that change it change the tree.
	 */
	private List<IAtom> children = new ArrayList<IAtom>();
	private byte[] data = null;

	public AtomBase(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	public byte[] getData()
	{
		return data;
	}

	public int getDataLen()
	{
		return data == null ? 0 : data.length;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}
	
	/**
	 * Sums getAtomLength of each child, so an atom with no children gives 0.
	 */
	public int getChildrenAtomLength()
	{
		int atomLen = 0;
		Iterator<IAtom> iter = children.iterator();
		while (iter.hasNext())
		{
			IAtom atom = iter.next();
			atomLen += atom.getAtomLength();
		}
		return atomLen;
	}

	public List<IAtom> getAtoms()
	{
		return children;
	}

	public void addAtom(IAtom atom)
	{
		children.add(atom);
	}

	/**
	 * Returns the first child in insertion order whose id equals atomId, or null if none does. A
	 * null atomId throws NullPointerException.
	 */
	public IAtom getAtom(String atomId)
	{
		Iterator<IAtom> iter = children.iterator();
		while (iter.hasNext())
		{
			IAtom atom = iter.next();
			if (atomId.equals(atom.getId()))
			{
				return atom;
			}
		}
		return null;
	}
	
	/**
	 * A null prefix returns null, and an empty prefix falls back to matching on id alone.
	 * Otherwise the child's data must be at least as long as the prefix and start with it: prefix
	 * {1,2} matches data {1,2,3} but not {1}.
	 */
	public IAtom getAtom(String atomId,byte[] firstDataBytes)
	{
		if (firstDataBytes == null)
		{
			return null;
		}
		
		int firstDataBytesLen = firstDataBytes.length;
		
		if (firstDataBytesLen == 0)
		{
			return getAtom(atomId);
		}
		
		Iterator<IAtom> iter = children.iterator();
		while (iter.hasNext())
		{
			IAtom atom = iter.next();
			if (atomId.equals(atom.getId()))
			{
				if (firstDataBytesLen <= atom.getDataLen() && BufferUtils.startsWith(atom.getData(), firstDataBytes))
				{
					return atom;
				}			
			}
		}
		return null;
	}
	
	/**
	 * Removes only the first child with a matching id; later duplicates stay.
	 */
	public void removeAtom(String atomId)
	{
		int idx = -1;
		for (int i = 0; i < children.size(); i++)
		{
			IAtom atom = children.get(i);
			if (atomId.equals(atom.getId()))
			{
				idx = i;
				break;
			}
		}
		if (idx != -1)
		{
			children.remove(idx);
		}
	}
	
	/**
	 * Matches with the same prefix rules as getAtom(String, byte[]) and removes the first match; a
	 * null prefix removes nothing.
	 */
	public void removeAtom(String atomId,byte[] firstDataBytes)
	{
		if (firstDataBytes == null)
		{
			return;
		}
		
		int firstDataBytesLen = firstDataBytes.length;
		
		if (firstDataBytesLen == 0)
		{
			removeAtom(atomId);
			return;
		}
		
		int idx = -1;
		for (int i = 0; i < children.size(); i++)
		{
			IAtom atom = children.get(i);
			if (atomId.equals(atom.getId()))
			{
				if (firstDataBytesLen <= atom.getDataLen() && BufferUtils.startsWith(atom.getData(), firstDataBytes))
				{
					idx = i;
					break;
				}
			}
		}
		
		if (idx != -1)
		{
			children.remove(idx);
		}
	}
	
	public String toString()
	{
		return String.format(Base64.subSequence(37*9, ""), getId(), getDataLen(), getDebugAtomBytes(data));
	}

	/**
	 * Dumps at most the first 16 bytes and strips newlines so the result fits on one line; null
	 * data gives an empty string.
	 */
	protected String getDebugAtomBytes(byte[] bytes)
	{
		if (bytes==null)
			return "";
		return DebugUtils.formatBytes(bytes, 0, Math.min(bytes.length, 16)).replaceAll("\n", "");
	}

}
