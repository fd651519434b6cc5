package com.lanteza.wms.mediareader.mp3;

import com.lanteza.wms.stream.IMediaReaderStreamPosition;

/**
 * A position in an MP3 file: the file offset of a frame and its frame (sample) number.
 */
public class MP3StreamPosition implements IMediaReaderStreamPosition
{
	/**
	 * A negative filePos marks an unset position, so the default constructor yields one that
	 * isValid rejects.
	 */
	long filePos = -1L;
	/**
	 * Sample counts frames times samples per frame.
	 */
	long sample = 0L;

	public MP3StreamPosition()
	{
	}

	public MP3StreamPosition(long filePos, long sample)
	{
		this.filePos = filePos;
		this.sample = sample;
	}

	public long getFilePos()
	{
		return filePos;
	}

	public void setFilePos(long filePos)
	{
		this.filePos = filePos;
	}

	public long getSample()
	{
		return sample;
	}

	public void setSample(long sample)
	{
		this.sample = sample;
	}

	public boolean isValid()
	{
		return filePos >= 0;
	}

	public String toString()
	{
		return "{MP3StreamPosition: filePos:" + filePos + " sample:" + sample + "}";
	}
}
