/*
 * Value object for AAC stream parameters. Setters store values without checks. getSampleCount
 * derives the decoded sample count from the raw-data-block field. equals and hashCode compare two
 * frame descriptions field by field.
 */
package com.lanteza.wms.media.aac;

/**
 * The parameters of an AAC stream, read from an ADTS frame header or from an
 * AudioSpecificConfig (see AACUtils).
 */
public class AACFrame
{
	/**
	 * Samples per raw data block; getSampleCount multiplies this by rdb + 1.
	 */
	public static final int SAMPLES_PER_BLOCK = 1024;

	private int profileObjectType = 0;
	private int rateIndex = 0;
	private int sampleRate = 0;
	private int channelIndex = 0;
	private int channels = 0;
	private int size = 0;
	private int rdb = 0;
	/**
	 * Starts true, while every other field starts at 0.
	 */
	private boolean errorBitsAbsent = true;

	public AACFrame()
	{
	}

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public void setProfileObjectType(int profileObjectType)
	{
		this.profileObjectType = profileObjectType;
	}

	public int getRateIndex()
	{
		return rateIndex;
	}

	public void setRateIndex(int rateIndex)
	{
		this.rateIndex = rateIndex;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getChannelIndex()
	{
		return channelIndex;
	}

	public void setChannelIndex(int channelIndex)
	{
		this.channelIndex = channelIndex;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	/**
	 * @return the ADTS frame length, header included
	 */
	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	/**
	 * @return number of raw data blocks in the frame minus one
	 */
	public int getRdb()
	{
		return rdb;
	}

	public void setRdb(int rdb)
	{
		this.rdb = rdb;
	}

	public boolean isErrorBitsAbsent()
	{
		return errorBitsAbsent;
	}

	public void setErrorBitsAbsent(boolean errorBitsAbsent)
	{
		this.errorBitsAbsent = errorBitsAbsent;
	}

	/**
	 * @return the number of audio samples (per channel) the frame decodes to
	 */
	public int getSampleCount()
	{
		// rdb holds the block count minus one, so rdb 0 gives 1024 samples and rdb 3 gives 4096.
		return SAMPLES_PER_BLOCK * (rdb + 1);
	}

	@Override
	public boolean equals(Object obj)
	{
		// instanceof rejects null as well as objects of other types.
		if (!(obj instanceof AACFrame))
			return false;
		AACFrame frame = (AACFrame)obj;
		// All eight fields take part, so two headers that differ only in frame size are unequal.
		return profileObjectType == frame.profileObjectType && rateIndex == frame.rateIndex && sampleRate == frame.sampleRate && channelIndex == frame.channelIndex
				&& channels == frame.channels && size == frame.size && rdb == frame.rdb && errorBitsAbsent == frame.errorBitsAbsent;
	}

	@Override
	public int hashCode()
	{
		// Covers every field compared in equals except errorBitsAbsent. Equal frames therefore
		// still hash alike, as equals requires.
		int hashCode = 17;
		hashCode = 31 * hashCode + profileObjectType;
		hashCode = 31 * hashCode + rateIndex;
		hashCode = 31 * hashCode + sampleRate;
		hashCode = 31 * hashCode + channelIndex;
		hashCode = 31 * hashCode + channels;
		hashCode = 31 * hashCode + size;
		hashCode = 31 * hashCode + rdb;
		return hashCode;
	}

	@Override
	public String toString()
	{
		// Shows the profile name from AACUtils.profileObjectTypeToString next to its number, and
		// the sample count derived by getSampleCount.
		return "{AACFrame: profile:" + AACUtils.profileObjectTypeToString(profileObjectType) + "(" + profileObjectType + ") sampleRate:" + sampleRate + " channels:" + channels
				+ " size:" + size + " samples:" + getSampleCount() + "}";
	}
}
