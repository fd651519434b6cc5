package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The 'trak' atom: the track header, the media atom, the user data, the edit list and, for
 * PlayReady protected fragmented files, the sample encryption indexes by first sample.
 */
public class QTAtomtrak extends QTAtom
{
	QTAtommdia mdiaAtom = null;
	QTAtomtkhd tkhdAtom = null;
	QTAtomudta udtaAtom = null;
	int trackId = -1;
	int trackIndex = -1;
	List<QTEditListEntry> editList = new ArrayList<QTEditListEntry>();
	TreeMap<Long, PlayReadySampleIndex> playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();

	public QTAtomtrak(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtomtrak(QTAtom qtatom)
	{
		super(qtatom.type, qtatom.offset, qtatom.size, qtatom.headerSize);
	}

	public QTAtommdia getMdiaAtom()
	{
		return mdiaAtom;
	}

	public void setMdiaAtom(QTAtommdia mdiaAtom)
	{
		this.mdiaAtom = mdiaAtom;
	}

	public void setTkhdAtom(QTAtomtkhd tkhdAtom)
	{
		this.tkhdAtom = tkhdAtom;
	}

	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}

	public int getTrackId()
	{
		return trackId;
	}

	public void setTrackId(int trackId)
	{
		this.trackId = trackId;
	}

	public int getTrackIndex()
	{
		return trackIndex;
	}

	public void setTrackIndex(int trackIndex)
	{
		this.trackIndex = trackIndex;
	}

	public String getMinfType()
	{
		return mdiaAtom == null ? null : mdiaAtom.getMinfType();
	}

	private boolean isMinfType(String[] minfTypes)
	{
		String minfType = getMinfType();
		if (minfType == null)
			return false;
		for (int i = 0; i < minfTypes.length; i++)
		{
			if (minfType.equals(minfTypes[i]))
				return true;
		}
		return false;
	}

	public boolean isAudio()
	{
		return isMinfType(QTAtommoov.MINFTYPES_AUDIO);
	}

	public boolean isVideo()
	{
		return isMinfType(QTAtommoov.MINFTYPES_VIDEO);
	}

	/**
	 * The ISO-639-2/T language code of the media header: three 5-bit letters, each stored as its
	 * value minus 0x60. Empty when no language is set.
	 */
	public String getLanguageStr()
	{
		int language = mdiaAtom == null ? 0 : mdiaAtom.getLanguage();
		if (language <= 0)
			return "";
		char[] chars = new char[3];
		chars[0] = (char) (((language >> 10) & 0x1F) + 0x60);
		chars[1] = (char) (((language >> 5) & 0x1F) + 0x60);
		chars[2] = (char) ((language & 0x1F) + 0x60);
		return new String(chars);
	}

	public void addEditListEntry(QTEditListEntry entry)
	{
		editList.add(entry);
	}

	/**
	 * Adds the sample encryption index of the track fragment that starts at the sample.
	 */
	public void addPlayReadyIndex(long startSample, PlayReadySampleIndex playReadySampleIndex)
	{
		playReadyIndexes.put(new Long(startSample), playReadySampleIndex);
	}

	public boolean isPlayReadySampleInfo()
	{
		return playReadyIndexes.size() > 0;
	}

	/**
	 * Reads the encryption values (IV and sub-sample map) of the sample from the sample
	 * encryption index of the fragment that holds it.
	 */
	public PlayReadySampleInfo getPlayReadySampleInfo(IRandomAccessReader reader, long sample)
	{
		Map.Entry<Long, PlayReadySampleIndex> entry = playReadyIndexes.floorEntry(new Long(sample));
		if (entry == null)
			return null;
		return entry.getValue().getSampleInfo(reader, sample - entry.getKey().longValue());
	}
}
