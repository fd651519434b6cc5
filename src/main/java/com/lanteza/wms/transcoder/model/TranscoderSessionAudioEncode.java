/*
 * Holds the audio encoder state for one named destination of a session and points back to the
 * session audio object that created it. Every member is a plain getter or setter with no locking
 * of its own. The setup flag, codec private data, channel count, sample rate and codec info are
 * only stored here; private data, channels and sample rate have no getter in this class.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

/**
 * Audio encode state of one destination of a transcoding session: encoder output format, codec private data and codec info
 */
public class TranscoderSessionAudioEncode
{
	private TranscoderSessionAudio sessionAudio = null;
	private String name = null;
	/**
	 * Null until setLock is called; this class never synchronizes on it itself.
	 */
	private Object lock = null;
	private boolean setup = false;
	private byte[] audioPrivateData = null;
	private int encoderChannels = 0;
	private int encoderSampleRate = 0;
	private MediaCodecInfoAudio codecInfo = null;

	public TranscoderSessionAudioEncode(TranscoderSessionAudio sessionAudio, String name)
	{
		this.sessionAudio = sessionAudio;
		this.name = name;
	}

	public TranscoderSessionAudio getSessionAudio()
	{
		return sessionAudio;
	}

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

	public void setAudioPrivateData(byte[] audioPrivateData)
	{
		this.audioPrivateData = audioPrivateData;
	}

	public void setEncoderAudioInfo(int channels, int sampleRate)
	{
		this.encoderChannels = channels;
		this.encoderSampleRate = sampleRate;
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		this.codecInfo = codecInfo;
	}
}
