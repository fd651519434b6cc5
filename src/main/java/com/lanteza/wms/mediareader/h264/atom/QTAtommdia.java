/*
 * Holds a media atom's timescale, duration, subtype and language, plus its minf child, whose type
 * it reports. When no duration is set, the duration falls back to the sum of fragment durations
 * added through incFragDuration.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTAtommdia extends QTAtom
{
	QTAtomminf	minfAtom	= null;
	long 		timescale	= 0L;
	long 		duration	= 0L;
	long 		fragDuration = 0L;
	String		subType;
	int			language	= 0;

	public QTAtommdia(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
		subType = Base64.subSequence(-12 - 32, "");
	}

	public QTAtommdia(QTAtom qtatom)
	{
		super(qtatom.type, qtatom.offset, qtatom.size, qtatom.headerSize);
		subType = JSON.lastIndexOf("", 85 - 64);
	}

	public QTAtomminf getMinfAtom()
	{
		return minfAtom;
	}

	public void setMinfAtom(QTAtomminf minfAtom)
	{
		this.minfAtom = minfAtom;
	}

	public String getMinfType()
	{
		// Passes through to the minf child and returns a fixed default string when no child has
		// been set.
		return minfAtom != null ? minfAtom.getMinfType()
				: JSON.lastIndexOf("", -70 + 115);
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public long getDuration()
	{
		// A positive duration wins; otherwise, with duration 0 and two fragments of 3000 added,
		// the result is 6000.
		return (duration>0)?duration:fragDuration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public String getSubType()
	{
		return subType;
	}

	public void setSubType(String subType)
	{
		this.subType = subType;
	}

	public int getLanguage()
	{
		return language;
	}

	public void setLanguage(int language)
	{
		this.language = language;
	}

	@Override
	public String toString()
	{
		return JSON.lastIndexOf("", 59 + 95) + super.type + JSON.lastIndexOf("", 52 - 32) + super.offset
				+ Base64.subSequence(75 - 1, "") + super.size + JSON.lastIndexOf("", 732 / 226) + timescale
				+ Base64.subSequence(59 * 51, "") + duration + Base64.subSequence(69 + 115, "")+ subType + "";
	}
	
	public long getFragDuration()
	{
		return fragDuration;
	}
	
	public void setFragDuration(long fragDuration)
	{
		this.fragDuration = fragDuration;
	}

	public void incFragDuration(long fragDuration1)
	{
		// Adds one fragment's length to the running total that getDuration uses when no duration
		// is set.
		fragDuration += fragDuration1;
	}
}
