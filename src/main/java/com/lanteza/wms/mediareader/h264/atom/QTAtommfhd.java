/*
 * Holds the 'mfhd' movie fragment header atom's type, offset, size and header size, given directly
 * or copied from a generic QTAtom.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * The 'mfhd' movie fragment header atom.
 */
public class QTAtommfhd extends QTAtom
{
	public QTAtommfhd(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommfhd(QTAtom qtatom)
	{
		super(qtatom.type, qtatom.offset, qtatom.size, qtatom.headerSize);
	}
}
