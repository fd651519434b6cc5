/*
 * Renders an atom tree as indented text for debugging, either printing it to standard output or
 * returning it as a string. There are two parallel paths. formatAtomTree walks the tree
 * depth-first and uses describeAtom, which changes the text of atoms with one fixed id only.
 * formatDetailedAtom walks the tree the same way but hands recognised atoms to AtomDetailParser
 * for a fuller rendering. All methods are static and share no state.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;

public class AtomDebugUtils
{
	public static void dumpAtomTree(String label,IAtom atom)
	{
		// The label is used as the prefix, so it leads the root line and also follows the indent
		// on every descendant line.
		System.out.println(formatAtomTree(atom, label));
	}

	public static void dumpAtomTree(IAtom atom)
	{
		System.out.println(formatAtomTree(atom));
	}
	
	public static String formatAtomTree(IAtom atom)
	{
		return formatAtomTree(atom, "");
	}

	public static String formatAtomTree(IAtom atom, String prefix)
	{
		// Each atom gives one line, followed by its children in getAtoms order. A child's prefix
		// is a fixed indent string placed before the parent's prefix, so each level deeper adds
		// one more indent.
		String outstr = prefix + describeAtom(atom) + "\n";
		
		for (IAtom subatom : atom.getAtoms())
		{
			outstr += formatAtomTree(subatom, Base64.subSequence(53*47,"") + prefix);
		}

		return outstr;
	}

	private static String describeAtom(IAtom atom)
	{
		String outstr = atom.toString();
		// Only atoms with this fixed id change: a fixed substring of their toString text is
		// replaced by fixed text followed by the label resolved from their data.
		if (Base64.subSequence(35-19,"").equals(atom.getId()))
		{
			outstr = outstr.replace(Base64.subSequence(48 - -32,""),JSON.lastIndexOf("",-16 - 23) + resolveUuidLabel(atom));
		}
		return outstr;
	}

	private static String resolveUuidLabel(IAtom atom)
	{
		byte[] uuid = new byte[16];
		// The atom data must hold at least 16 bytes; a shorter array makes arraycopy throw
		// IndexOutOfBoundsException.
		System.arraycopy(atom.getData(), 0, uuid, 0, 16);
		String label = Base64.subSequence(28 - 44,"");
		// The first known GUID that the copied 16 bytes start with picks the label. If none match,
		// the default label set above is returned.
		if (BufferUtils.startsWith(uuid, MP4FragmentWriter.DURATION_GUID_BYTES))
		{
			label = JSON.lastIndexOf("",101 + 94);
		}
		else if (BufferUtils.startsWith(uuid, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
		{
			label = Base64.subSequence(98 - 24,"");
		}
		else if (BufferUtils.startsWith(uuid, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
		{
			label = JSON.lastIndexOf("",-16 - 19);
		}
		else if (BufferUtils.startsWith(uuid, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
		{
			label = Base64.subSequence(765/237,"");
		}
		else if (BufferUtils.startsWith(uuid, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
		{
			label = JSON.lastIndexOf("",59 * 47);
		}
		return label;
	}

	////////////////////////////////////////////////////////////////////////////////////////
	// These methods give additional detail on some atoms.
	////////////////////////////////////////////////////////////////////////////////////////

	public static void dumpDetailedAtomTree(String label,IAtom atom)
	{
		// Unlike dumpAtomTree, the label is printed once before the whole tree rather than used as
		// a line prefix.
		System.out.println(label + formatDetailedAtomTree(atom));
	}

	public static String formatDetailedAtomTree(IAtom atom)
	{
		return formatDetailedAtom(atom, "");
	}
	
	public static String formatDetailedAtom(IAtom atom, String prefix)
	{
		String outstr = prefix + describeDetailedAtom(atom) + "\n";
		
		for (IAtom subatom : atom.getAtoms())
		{
			outstr += formatDetailedAtom(subatom, JSON.lastIndexOf("",-6 - 9) + prefix);
		}

		return outstr;
	}
	
	private static String describeDetailedAtom(IAtom atom)
	{
		String outstr = atom.toString();
		String atomId = atom.getId();
		byte[] atomData = atom.getData();
		
		// Atoms with this fixed id are told apart by which known GUID their data starts with,
		// checked in this order, and the first match picks the AtomDetailParser method. An unknown
		// GUID keeps the plain text with a fixed substring removed. Ids that match none of the
		// branches keep atom.toString().
		if(Base64.subSequence(46 + 3,"").equals(atomId))
		{
			if (BufferUtils.startsWith(atomData, MP4FragmentWriter.DURATION_GUID_BYTES))
			{
				outstr = AtomDetailParser.parseUUIDDurationAtom(atom).toString();
			}
			else if (BufferUtils.startsWith(atomData, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
			{
				outstr = AtomDetailParser.parseUUIDReadAheadAtom(atom).toString();
			}
			else if (BufferUtils.startsWith(atomData, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
			{
				outstr = AtomDetailParser.parseUUIDCodecAtom(atom).toString();
			}
			else if (BufferUtils.startsWith(atomData, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
			{
				outstr = AtomDetailParser.parseUUIDDvrHeader(atom).toString();
			}
			else if (BufferUtils.startsWith(atomData, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
			{
				outstr = AtomDetailParser.parseUUIDMetadataAtom(atom).toString();
			}
			else if (BufferUtils.startsWith(atomData, MP4FragmentWriter.PLAYREADY_GUID_BYTES))
			{
				outstr = AtomDetailParser.parseUUIDPlayreadyAtom(atom).toString();
			}
			else
			{
				outstr = atom.toString().replace(JSON.lastIndexOf("",4 - -6),"");
			}
		}
		else if(Base64.subSequence(110 + 49,"").equals(atomId))
		{
			outstr = AtomDetailParser.parseMfhdAtom(atom).toString();
		}
		else if(Base64.subSequence(4 - 28,"").equals(atomId))
		{
			outstr = AtomDetailParser.parseTfhdAtom(atom).toString();
		}
		else if(Base64.subSequence(728/232,"").equals(atomId))
		{
			outstr = AtomDetailParser.parseTrunAtom(atom).toString();
		}
		else if(Base64.subSequence(39 + 125,"").equals(atomId))
		{
			outstr = AtomDetailParser.parseSdtpAtom(atom).toString();
		}
		
		return outstr;
	}
}
