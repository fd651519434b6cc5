package com.lanteza.wms.mediareader.h264.atom;

/**
 * The 'traf' track fragment atom; its sample data is gathered in the container's fragment track data.
 */
public class QTAtomtraf extends QTAtom
{
	public QTAtomtraf(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtomtraf(QTAtom qtatom)
	{
		super(qtatom.type, qtatom.offset, qtatom.size, qtatom.headerSize);
	}
}
