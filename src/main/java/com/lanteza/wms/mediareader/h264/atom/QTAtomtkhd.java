package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.Date;

/**
 * Holds track header values. The setters only store them; no range or consistency checks are made.
 */
public class QTAtomtkhd extends QTAtom
{
	/**
	 * Stays -1 until setTrackId runs, which marks an id that was never set.
	 */
	private long trackId = -1;
	private long creationTime = 0;
	private long modificationTime = 0;
	private long duration = 0;
	private int layer = 0; 
	private int alternateGroup = 0;  
	private int volume = 0;
	private long trackWidth = 0;
	private long trackHeight = 0;
	private int flags = 0;
	/**
	 * These hold the construction time, not the header value, until the matching setter runs.
	 */
	private Date creationTimeDate = new Date();
	private Date modificationTimeDate = new Date();
	
	public QTAtomtkhd(String atomType, long startPos, long len, long maxPos)
	{
		super(atomType, startPos, len, maxPos);
	}

	public QTAtomtkhd(QTAtom atom)
	{
		super(atom.getType(), atom.getOffset(), atom.getSize(), atom.getHeaderSize());
	}

	public String toString()
	{
		return JSON.lastIndexOf("TRF|fg\u007fgej/kekcq/", 37) + getType() + JSON.lastIndexOf("!.`vwav`/", 1677) + getOffset() + Base64.subSequence(22, ":7kp`~&") + getSize() + Base64.subSequence(23, "7lk{xwTz%") + trackId + Base64.subSequence(143, "/td`r`|yy\"") + duration + Base64.subSequence(897, "!aqadrngg^bah4") + creationTimeDate + JSON.lastIndexOf("$hicaochmyg`~E{~q/", 4) + modificationTimeDate + Base64.subSequence(-60, "d14&+\"\u001d\"(9&u") + trackWidth + JSON.lastIndexOf("%ruijaCidigd+", 5) + trackHeight + "}";
	}

	public long getTrackId()
	{
		return trackId;
	}

	public void setTrackId(long trackId)
	{
		this.trackId = trackId;
	}

	public long getCreationTime()
	{
		return creationTime;
	}

	public Date getCreationTimeDate()
	{
		return creationTimeDate;
	}
	
	/**
	 * 2082844800 is the number of seconds from 1904-01-01 to 1970-01-01. A raw value of 2082844800
	 * therefore becomes epoch 0, and 2082844801 becomes 1000 ms. Values below the offset produce
	 * dates before 1970.
	 */
	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
		// seconds since 1904-01-01 shifted to the Unix epoch
		this.creationTimeDate = new Date((creationTime-2082844800)*1000L);
	}

	public long getModificationTime()
	{
		return modificationTime;
	}

	public Date getModificationTimeDate()
	{
		return modificationTimeDate;
	}
	
	/**
	 * The conversion is the same as for creation time. The subtraction is done in long, so large
	 * 32-bit header values do not overflow.
	 */
	public void setModificationTime(long modificationTime)
	{
		this.modificationTime = modificationTime;
		// seconds since 1904-01-01 shifted to the Unix epoch
		this.modificationTimeDate = new Date((modificationTime-2082844800)*1000L);
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public int getLayer()
	{
		return layer;
	}

	public void setLayer(int layer)
	{
		this.layer = layer;
	}

	public int getAlternateGroup()
	{
		return alternateGroup;
	}

	public void setAlternateGroup(int alternateGroup)
	{
		this.alternateGroup = alternateGroup;
	}

	public int getVolume()
	{
		return volume;
	}

	public void setVolume(int volume)
	{
		this.volume = volume;
	}

	public long getTrackWidth()
	{
		return trackWidth;
	}

	public void setTrackWidth(long trackWidth)
	{
		this.trackWidth = trackWidth;
	}

	public long getTrackHeight()
	{
		return trackHeight;
	}

	public void setTrackHeight(long trackHeight)
	{
		this.trackHeight = trackHeight;
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}
	
	/**
	 * Each flag check tests a single bit of the header flags, from 0x1 up to 0x8, independently of
	 * the others.
	 */
	public boolean isTrackEnabled()
	{
		return (flags &0x00000001) == 0x00000001;
	}
	
	public boolean isTrackInMovie()
	{
		return (flags &0x00000002) == 0x00000002;
	}

	public boolean isTrackInPreview()
	{
		return (flags &0x00000004) == 0x00000004;
	}

	public boolean isTrackInPoster()
	{
		return (flags &0x00000008) == 0x00000008;
	}
	
}
