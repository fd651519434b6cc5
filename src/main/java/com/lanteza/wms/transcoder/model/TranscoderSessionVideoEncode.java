package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Video encode state of one destination of a transcoding session: encoder output size and frame rate,
 * frame skipping (skip count set by the behind filter, key frames only) and codec info
 */
public class TranscoderSessionVideoEncode
{
	private TranscoderSessionVideo sessionVideo = null;
	private String name = null;
	/**
	 * Null until setLock is called; this class never synchronizes on it itself.
	 */
	private Object lock = null;
	private boolean setup = false;
	private int encoderWidth = 0;
	private int encoderHeight = 0;
	private double encoderFrameRate = 0.0;
	private int skipFrameCount = 0;
	private boolean keyFramesOnly = false;
	private int framesSkipped = 0;
	private MediaCodecInfoVideo codecInfo = null;

	/**
	 * Instances come from TranscoderSessionVideo.addEncodeSession, which keeps one per name.
	 */
	public TranscoderSessionVideoEncode(TranscoderSessionVideo sessionVideo, String name)
	{
		this.sessionVideo = sessionVideo;
		this.name = name;
	}

	public TranscoderSessionVideo getSessionVideo()
	{
		return sessionVideo;
	}

	/**
	 * getEncode matches on this with equals, so the name must not be null for the lookup to work.
	 */
	public String getName()
	{
		return name;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public boolean isSetup()
	{
		return setup;
	}

	public void setSetup(boolean setup)
	{
		this.setup = setup;
	}

	public void setEncoderWidth(int encoderWidth)
	{
		this.encoderWidth = encoderWidth;
	}

	public void setEncoderHeight(int encoderHeight)
	{
		this.encoderHeight = encoderHeight;
	}

	public void setEncoderFrameRate(double encoderFrameRate)
	{
		this.encoderFrameRate = encoderFrameRate;
	}

	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	public boolean isKeyFramesOnly()
	{
		return keyFramesOnly;
	}

	public int getFramesSkipped()
	{
		return framesSkipped;
	}

	public void setFramesSkipped(int framesSkipped)
	{
		this.framesSkipped = framesSkipped;
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	// frame notifications: hooks around each encoded frame; no frame listeners are kept in this build

	public void notifyOnBeforeEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long frameCount)
	{
	}

	public void notifyOnAfterEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long frameCount)
	{
	}
}
