package com.lanteza.wms.transcoder.model;

/**
 * What the audio, video and data parts of a transcoder destination share: the owning destination, codec
 * (or TranscoderStream.TRANSCODING_PASSTHROUGH / TRANSCODING_DISABLE), encoder implementation, bitrate and stop logging state
 */
public class TranscoderStreamDestinationBase
{
	protected TranscoderStreamDestination destination = null;
	/**
	 * The default is pass through, so isPassThrough is true until setCodec is called.
	 */
	protected int codec = TranscoderStream.TRANSCODING_PASSTHROUGH;
	protected int implementation = 0;
	protected int bitrate = 0;
	protected String bitrateStr = null;
	protected int sampleRate = 0;
	protected int gpuid = -1;
	protected boolean logStop = false;

	public void init(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	public TranscoderStreamDestination getDestination()
	{
		return destination;
	}

	public boolean isPassThrough()
	{
		return codec == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isDisable()
	{
		return codec == TranscoderStream.TRANSCODING_DISABLE;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public String getBitrateStr()
	{
		return bitrateStr;
	}

	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getGPUID()
	{
		return gpuid;
	}

	public void setGPUID(int gpuid)
	{
		this.gpuid = gpuid;
	}

	/**
	 * The logStop accessors synchronize on this object, so getAndSetLogStop is atomic with respect
	 * to them.
	 */
	public synchronized boolean isLogStop()
	{
		return logStop;
	}

	public synchronized void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}

	/**
	 * returns the stop logging flag and sets it, so the start of encoding is logged once and the stop is logged later
	 */
	public synchronized boolean getAndSetLogStop()
	{
		// The first call returns false and every later call returns true, until setLogStop(false).
		boolean ret = logStop;
		logStop = true;
		return ret;
	}
}
