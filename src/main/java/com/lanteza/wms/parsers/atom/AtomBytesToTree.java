/*
 * Parses a byte array of length-prefixed atoms into Atom objects. Each atom starts with a 4-byte
 * length that counts the 8-byte header and a 4-byte type string. Atoms of container types are
 * parsed recursively as children, and the others get a copy of their payload. The offset field is
 * a cursor shared across recursion, so an instance must not parse two buffers at once; each public
 * entry point resets it to 0.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class AtomBytesToTree
{
	/**
	 * Absolute read position in the current buffer, advanced by parseAtoms and parseAtom.
	 */
	private int offset = 0;
	
	public IAtom bytesToAtoms(byte[] dataBytes)
	{
		IAtom rootAtom = new EmptyAtomHolder();

		offset = 0;
		parseAtoms(rootAtom,dataBytes,dataBytes.length);
		
		return rootAtom;
	}
	
	private final void parseAtoms(IAtom parentAtom, byte[] dataBytes, int packetLen)
	{
		// packetLen is the absolute end, exclusive, of the container being parsed, not a length
		// relative to offset.
		while (offset < packetLen)
		{
			int startOffset=offset;
			int atomLen = BufferUtils.byteArrayToInt(dataBytes, offset, 4);
			// A length of 0 or less, or one that overruns the container, skips the rest of the
			// container. At offset 0 of a 20-byte buffer, a length of 24 stops parsing.
			if (atomLen<=0 || atomLen>packetLen-offset)
			{
				offset=packetLen;
				break;
			}
				
			offset += 4;
			String atomType = BufferUtils.byteArrayToString(dataBytes, offset, 4);
			offset += 4;
			// If the header reaches the container end, no atom is created, so an atom consisting
			// only of its 8-byte header at the very end is not added.
			if (offset >= packetLen)
				break;
			IAtom newAtom = new Atom(atomType);
			if (parentAtom != null)
			{
				parentAtom.addAtom(newAtom);
			}

			if (containsChildren(atomType))
			{
				// Children are bounded by this atom's end: an atom at offset 100 with length 40
				// has its children parsed from 108 up to 140.
				parseAtoms(newAtom, dataBytes, startOffset+atomLen);
			}
			else
			{
				// Payload size is the length minus the 8-byte header; a payload of size 0 leaves
				// data null.
				int atomBytesLen = atomLen - 8;
				if (atomBytesLen > 0)
				{
					byte[] atomBytes = new byte[atomBytesLen];
					System.arraycopy(dataBytes, offset, atomBytes, 0, atomBytesLen);
					newAtom.setData(atomBytes);
				}
			}
			
			// Jumps to the next sibling by the declared length, whatever position the child
			// parsing reached.
			offset=startOffset+atomLen;
		}
	}

	/**
	 * Returns true for a fixed set of container type ids, compared with string equality.
	 */
	public boolean containsChildren(String atomId)
	{
		if (JSON.lastIndexOf("", 938/167).equals(atomId)) return true;
        else if (Base64.subSequence(469/126, "").equals(atomId)) return true;
        else if (Base64.subSequence(94-13, "").equals(atomId)) return true;
        else if (Base64.subSequence(1287/216, "").equals(atomId)) return true;
        else if (JSON.lastIndexOf("684?", -18-19).equals(atomId)) return true;
        else if (Base64.subSequence(432/71, "").equals(atomId)) return true;
        else if (Base64.subSequence(589/108, "aoin").equals(atomId)) return true;
        else if (JSON.lastIndexOf("vred", 316/53).equals(atomId)) return true;
		return false;
	}
	
	/**
	 * Parses the top-level sequence like bytesToAtoms but returns only the last atom parsed;
	 * earlier siblings are dropped, and null means no valid atom was found.
	 */
	public IAtom bytesToAtom(byte[] dataBytes)
	{
		offset = 0;
		return parseAtom(dataBytes,dataBytes.length);
	}
	
	private final IAtom parseAtom(byte[] dataBytes, int packetLen)
	{
		IAtom newAtom = null;
		
		while (offset < packetLen)
		{
			int startOffset=offset;
			int atomLen = BufferUtils.byteArrayToInt(dataBytes, offset, 4);
			if (atomLen<=0 || atomLen>packetLen-offset)
			{
				offset=packetLen;
				break;
			}
				
			offset += 4;
			String atomType = BufferUtils.byteArrayToString(dataBytes, offset, 4);
			offset += 4;
			if (offset >= packetLen)
				break;
			newAtom = new Atom(atomType);

			if (containsChildren(atomType))
			{
				parseAtoms(newAtom, dataBytes, startOffset+atomLen);
			}
			else
			{
				int atomBytesLen = atomLen - 8;
				if (atomBytesLen > 0)
				{
					byte[] atomBytes = new byte[atomBytesLen];
					System.arraycopy(dataBytes, offset, atomBytes, 0, atomBytesLen);
					newAtom.setData(atomBytes);
				}
			}
			
			offset=startOffset+atomLen;
		}
		
		return newAtom;
	}

}
