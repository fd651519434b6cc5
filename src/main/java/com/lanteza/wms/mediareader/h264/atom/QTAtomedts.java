package com.lanteza.wms.mediareader.h264.atom;

/**
 * The 'edts' edit atom; its edit list entries are stored on the track.
 */
public class QTAtomedts extends QTAtom
{
	public QTAtomedts(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtomedts(QTAtom qtatom)
	{
		// Copies only the type, offset, size and header size of the generic atom.
		super(qtatom.type, qtatom.offset, qtatom.size, qtatom.headerSize);
	}
}
