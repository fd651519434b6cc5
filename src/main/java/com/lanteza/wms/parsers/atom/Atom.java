package com.lanteza.wms.parsers.atom;

/**
 * An atom of a parsed tree: a 4 character id and either data bytes or child atoms.
 */
public class Atom extends AtomBase
{
	public static final int HEADERSIZE = 8;

	public Atom(String id)
	{
		super(id);
	}

	/**
	 * The 8-byte header plus own data plus children; for example, 100 data bytes and no children
	 * give 108.
	 */
	public int getAtomLength()
	{
		return HEADERSIZE + getDataLen() + getChildrenAtomLength();
	}
}
