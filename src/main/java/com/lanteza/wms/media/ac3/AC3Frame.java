package com.lanteza.wms.media.ac3;

/**
 * The parameters of an AC-3 or Enhanced AC-3 (E-AC-3) sync frame, or of the dac3/dec3 box of an
 * MP4 sample description (see AC3Utils).
 */
public class AC3Frame
{
	/**
	 * Package-private fields, filled in directly by AC3Utils.
	 */
	boolean eac3 = false;
	int fscod = 0;
	int fscod2 = 0;
	int frmsizecod = 0;
	int bsid = 0;
	int bsmod = 0;
	int acmod = 0;
	int lfeon = 0;
	int strmtyp = 0;
	int substreamid = 0;
	/**
	 * The defaults describe a frame of six 256-sample blocks.
	 */
	int numblkscod = 3;

	int sampleRate = 0;
	int channels = 0;
	int samplesPerFrame = 1536;
	int frameSize = 0;
	/**
	 * Bits per second.
	 */
	int bitrate = 0;

	public AC3Frame()
	{
	}

	public boolean isEAC3()
	{
		return eac3;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public int getChannels()
	{
		return channels;
	}

	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}

	/**
	 * @return the size of the sync frame in bytes
	 */
	public int getFrameSize()
	{
		return frameSize;
	}

	@Override
	public String toString()
	{
		return "{AC3Frame: " + (eac3 ? "E-AC-3" : "AC-3") + " sampleRate:" + sampleRate + " channels:" + channels + " samplesPerFrame:" + samplesPerFrame + " frameSize:"
				+ frameSize + " bitrate:" + bitrate + " bsid:" + bsid + " bsmod:" + bsmod + " acmod:" + acmod + " lfeon:" + lfeon + "}";
	}
}
