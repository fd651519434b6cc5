package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.stream.IMediaReaderStreamPosition;

/**
 * A position in an MP4 file: the current audio, video and data sample (-1 when the track is not
 * played or is at its end).
 */
public class H264StreamPosition implements IMediaReaderStreamPosition
{
	/**
	 * The constructor takes audio, video, data in that order, unlike the video-first order of
	 * H264Cursor.
	 */
	long audioSample = -1L;
	long videoSample = -1L;
	long dataSample = -1L;

	public H264StreamPosition()
	{
	}

	public H264StreamPosition(long audioSample, long videoSample, long dataSample)
	{
		this.audioSample = audioSample;
		this.videoSample = videoSample;
		this.dataSample = dataSample;
	}

	public long getAudioSample()
	{
		return audioSample;
	}

	public void setAudioSample(long audioSample)
	{
		this.audioSample = audioSample;
	}

	public long getVideoSample()
	{
		return videoSample;
	}

	public void setVideoSample(long videoSample)
	{
		this.videoSample = videoSample;
	}

	public long getDataSample()
	{
		return dataSample;
	}

	public void setDataSample(long dataSample)
	{
		this.dataSample = dataSample;
	}

	public boolean isValid()
	{
		// Valid when any track has a sample; a default position with all -1 is invalid.
		return audioSample >= 0 || videoSample >= 0 || dataSample >= 0;
	}

	public String toString()
	{
		return "{H264StreamPosition: audioSample:" + audioSample + " videoSample:" + videoSample + " dataSample:" + dataSample + "}";
	}
}
