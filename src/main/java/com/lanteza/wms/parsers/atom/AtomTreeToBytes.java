package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;

/**
 * Writes an atom tree back out as bytes: each atom as 4 byte size, 4 character id, its data and
 * then its children. The root holder that AtomBytesToTree.bytesToAtoms returns has no header of
 * its own, only its children are written.
 */
public class AtomTreeToBytes
{
	/**
	 * Sizes the array from the root's getAtomLength, so that length must equal exactly what
	 * writeAtom writes: every header, data array and child below it.
	 */
	public byte[] toBytes(IAtom atom)
	{
		byte[] bytes = new byte[atom.getAtomLength()];
		writeAtom(atom, bytes, 0);
		return bytes;
	}

	/**
	 * Returns the offset just past this atom and all its descendants. An EmptyAtomHolder writes no
	 * header or data, only its children.
	 */
	private final int writeAtom(IAtom atom, byte[] bytes, int offset)
	{
		if (!(atom instanceof EmptyAtomHolder))
		{
			BufferUtils.intToByteArray(atom.getAtomLength(), bytes, offset, 4);
			offset += 4;

			// Ids shorter than 4 bytes are padded with spaces and longer ones are cut to 4, so
			// each header is always 8 bytes.
			byte[] idBytes = atom.getId().getBytes();
			for (int i = 0; i < 4; i++)
				bytes[offset + i] = i < idBytes.length ? idBytes[i] : (byte)' ';
			offset += 4;

			byte[] data = atom.getData();
			// An atom with null data writes only its header and children.
			if (data != null)
			{
				System.arraycopy(data, 0, bytes, offset, data.length);
				offset += data.length;
			}
		}

		for (IAtom child : atom.getAtoms())
			offset = writeAtom(child, bytes, offset);

		return offset;
	}
}
