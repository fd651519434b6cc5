/*
 * Root container with a fixed id and no data; AtomBytesToTree.bytesToAtoms uses it to hold the
 * top-level atoms, and its length is the sum of its children's lengths.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class EmptyAtomHolder extends AtomBase
{

	public EmptyAtomHolder()
	{
		super(Base64.subSequence(23*27, ""));
	}

	public byte[] getData()
	{
		return null;
	}

	public int getDataLen()
	{
		return 0;
	}
	
	public int getAtomLength()
	{
		return super.getChildrenAtomLength();
	}


}
