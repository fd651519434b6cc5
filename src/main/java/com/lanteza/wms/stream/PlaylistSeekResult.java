/*
 * Records the outcome of one seek: the seek flags requested, the reader position and timecode
 * reached, and the result type and flags. A separate video position and timecode are filled by
 * setResults only for a type 9 result. setVideoStreamPos can also set the video position on its
 * own.
 */
package com.lanteza.wms.stream;

public class PlaylistSeekResult
{
	private int seekFlags = 0;
	private IMediaReaderStreamPosition streamPos = null;
	private IMediaReaderStreamPosition videoStreamPos = null;
	private long resultTimecode = 0;
	/**
	 * Stays 0 until a type 9 result is recorded; setVideoStreamPos does not change it.
	 */
	private long resultVideoTimecode = 0;
	private int resultType = 0;
	private int resultFlags = 0;

	public PlaylistSeekResult(int seekFlags)
	{
		this.seekFlags = seekFlags;
	}

	// records where the reader landed; a video (type 9) result is also the video seek position
	public void setResults(IMediaReaderStreamPosition streamPos, long resultTimecode, int resultType, int resultFlags)
	{
		this.streamPos = streamPos;
		this.resultTimecode = resultTimecode;
		this.resultType = resultType;
		this.resultFlags = resultFlags;
		if (resultType == 9)
		{
			this.videoStreamPos = streamPos;
			this.resultVideoTimecode = resultTimecode;
		}
	}

	public IMediaReaderStreamPosition getStreamPos()
	{
		return streamPos;
	}

	public IMediaReaderStreamPosition getVideoStreamPos()
	{
		return videoStreamPos;
	}

	/**
	 * Sets only the video position, so the video timecode keeps whatever value it last had.
	 */
	public void setVideoStreamPos(IMediaReaderStreamPosition videoStreamPos)
	{
		this.videoStreamPos = videoStreamPos;
	}

	public long getResultTimecode()
	{
		return resultTimecode;
	}

	public long getResultVideoTimecode()
	{
		return resultVideoTimecode;
	}

	public String toString()
	{
		return "PlaylistSeekResult[flags:" + seekFlags + " type:" + resultType + " resultFlags:" + resultFlags + " tc:" + resultTimecode + " videoTC:" + resultVideoTimecode + "]";
	}
}
