package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The 'moof' movie fragment atom. Keeps the file offset of the fragment and the track fragment
 * values by track id.
 */
public class QTAtommoof extends QTAtom
{
	long moofFileOffset = 0;
	/**
	 * LinkedHashMap keeps insertion order, so setMdatFileOffset visits the tracks in the order
	 * they were first requested.
	 */
	Map<Integer, QTFragmentMfhdData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentMfhdData>();

	public QTAtommoof(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoof(QTAtom qtatom)
	{
		super(qtatom.type, qtatom.offset, qtatom.size, qtatom.headerSize);
	}

	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	/**
	 * Returns the track fragment values of the track, created on first use.
	 */
	public QTFragmentMfhdData getFragmentTrakData(int trackId)
	{
		QTFragmentMfhdData data = fragmentTrakData.get(new Integer(trackId));
		if (data == null)
		{
			data = new QTFragmentMfhdData(trackId);
			fragmentTrakData.put(new Integer(trackId), data);
		}
		return data;
	}

	/**
	 * Sets the start of the media data for the track fragments whose sample data offsets were not
	 * known when the fragment was parsed.
	 */
	public void setMdatFileOffset(long mdatFileOffset, QTMediaContainer mc)
	{
		for (QTFragmentMfhdData mfhd : fragmentTrakData.values())
		{
			// Each entry is shifted at most once, because its flag is cleared after the offset is
			// added and a repeated call skips it.
			if (!mfhd.doFileoffset)
				continue;
			// The offset goes to the container's data for the same track id, not to the entry held
			// in this map.
			mc.getFragmentTrakData(mfhd.trakId).addChunkFileOffset(mdatFileOffset);
			mfhd.doFileoffset = false;
		}
	}
}
