package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

/**
 * The 'sinf' protection scheme info atom of a protected sample description. Holds the original
 * format and the PlayReady track encryption values when present.
 */
public class QTAtomsinf extends QTAtom
{
	/**
	 * Stays null unless set, and QTAtomstbl treats null as a track that is not PlayReady
	 * protected.
	 */
	PlayReadyTrackInfo playReadyTrackInfo = null;

	public QTAtomsinf(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtomsinf(QTAtom qtatom)
	{
		super(qtatom.type, qtatom.offset, qtatom.size, qtatom.headerSize);
	}

	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		return playReadyTrackInfo;
	}

	public void setPlayReadyTrackInfo(PlayReadyTrackInfo playReadyTrackInfo)
	{
		this.playReadyTrackInfo = playReadyTrackInfo;
	}
}
