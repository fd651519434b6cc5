package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The whole parsed file: the movie atom and, for a fragmented file, the sample tables of each
 * track gathered from the movie fragments.
 */
public class QTMediaContainer extends QTAtom
{
	QTAtommoov moovAtom = null;
	boolean fragmented = false;
	Map<Integer, QTFragmentTrakData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentTrakData>();

	public QTMediaContainer(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}

	public void setMoovAtom(QTAtommoov moovAtom)
	{
		this.moovAtom = moovAtom;
	}

	public void setFragmented(boolean fragmented)
	{
		this.fragmented = fragmented;
	}

	/**
	 * Returns the fragment sample tables of the track, created on first use.
	 */
	public QTFragmentTrakData getFragmentTrakData(int trackId)
	{
		QTFragmentTrakData data = fragmentTrakData.get(new Integer(trackId));
		if (data == null)
		{
			data = new QTFragmentTrakData(trackId);
			fragmentTrakData.put(new Integer(trackId), data);
		}
		return data;
	}

	/**
	 * Writes the sample tables gathered from the movie fragments to the tracks of the movie atom.
	 */
	public void flush()
	{
		if (!fragmented || moovAtom == null)
			return;

		for (QTFragmentTrakData trd : fragmentTrakData.values())
		{
			QTAtomtrak trak = moovAtom.getTrackById(trd.getTrakId());
			if (trak == null || trak.getMdiaAtom() == null || trak.getMdiaAtom().getMinfAtom() == null)
				continue;
			trd.flush(trak.getMdiaAtom().getMinfAtom().getStblAtom());
		}
	}
}
