package com.lanteza.wms.parsers.atom;

import java.util.List;

/**
 * A node of an atom tree: a 4 character id, optional data and an ordered list of child atoms.
 */
public interface IAtom
{
	public String getId();

	public byte[] getData();

	public int getDataLen();

	public void setData(byte[] data);

	/**
	 * @return the size of the atom when written out: header, data and children
	 */
	public int getAtomLength();

	public int getChildrenAtomLength();

	public List<IAtom> getAtoms();

	public void addAtom(IAtom atom);

	public IAtom getAtom(String atomId);

	public IAtom getAtom(String atomId, byte[] firstDataBytes);

	public void removeAtom(String atomId);

	public void removeAtom(String atomId, byte[] firstDataBytes);
}
