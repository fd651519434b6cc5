/*
 * Serializes and parses a sound sample description entry. After the base class's 4 bytes of
 * version and revision level come 16 bytes: vendor, channel count, sample size, compression id,
 * packet size and sample rate. parse reads these from a raw entry, and getBytes writes them back
 * unless the entry is pre-formatted. equals compares these fields first and then the base fields.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;

/**
 * A sound sample description entry: vendor, channel count, sample size, compression id, packet
 * size and the sample rate (16.16 fixed point).
 */
public class QTWriterTrackCodecConfigAudio extends QTWriterTrackCodecConfig
{
	// vendor, channels, sampleSize, compressionId, packetSize, sampleRate
	private static int fixedSize = 16;

	/**
	 * Defaults describe 2 channels of 16-bit samples; the sample rate stays 0 until it is set or
	 * parsed.
	 */
	private int vendor = 0;
	private int audioChannelCount = 2;
	private int audioSampleSize = 16;
	private int compressionId = 0;
	private int packetSize = 0;
	private int audioSampleRate = 0;

	public QTWriterTrackCodecConfigAudio()
	{
		super();
	}

	public int getAudioChannelCount()
	{
		return audioChannelCount;
	}

	public void setAudioChannelCount(int audioChannelCount)
	{
		this.audioChannelCount = audioChannelCount;
	}

	public int getAudioSampleRate()
	{
		return audioSampleRate;
	}

	public void setAudioSampleRate(int audioSampleRate)
	{
		this.audioSampleRate = audioSampleRate;
	}

	public byte[] getBytes()
	{
		if (super.isPreFormatted())
			return super.getBytes();

		return serialize();
	}

	/**
	 * For an entry that is not pre-formatted this is the 4 base bytes plus the 16 fixed bytes, 20
	 * in all.
	 */
	public int getSize()
	{
		return super.getSize() + fixedSize;
	}

	public boolean equals(Object obj)
	{
		boolean result = false;
		if (obj instanceof QTWriterTrackCodecConfigAudio)
		{
			QTWriterTrackCodecConfigAudio container = (QTWriterTrackCodecConfigAudio) obj;
			if (this.vendor == container.vendor
					&& this.audioChannelCount == container.audioChannelCount
					&& this.audioSampleSize == container.audioSampleSize
					&& this.compressionId == container.compressionId
					&& this.packetSize == container.packetSize
					&& this.audioSampleRate == container.audioSampleRate)
				result = super.equals(obj);
		}
		return result;
	}

	public int parse(byte[] buf)
	{
		// The base parse returns 0 for an entry shorter than 20 bytes and position 20 otherwise,
		// so the whole entry must hold at least 36 bytes or 0 is returned.
		int pos = super.parse(buf);
		if (pos > 0)
		{
			if (buf.length < pos + fixedSize)
				return 0;
			vendor = BufferUtils.byteArrayToInt(buf, pos);
			pos += 4;
			audioChannelCount = BufferUtils.byteArrayToShort(buf, pos);
			pos += 2;
			audioSampleSize = BufferUtils.byteArrayToShort(buf, pos);
			pos += 2;
			compressionId = BufferUtils.byteArrayToShort(buf, pos);
			pos += 2;
			packetSize = BufferUtils.byteArrayToShort(buf, pos);
			pos += 2;
			// The rate is 16.16 fixed point and only its integer part is kept. 44100 is stored as
			// 0xAC440000; the arithmetic shift gives 0xFFFFAC44, and the mask strips the copied
			// sign bits to leave 0xAC44, which is 44100.
			audioSampleRate = (BufferUtils.byteArrayToInt(buf, pos) >> 16) & 0xFFFF;
			pos += 4;
		}
		return pos;
	}

	private final byte[] serialize()
	{
		byte[] b = new byte[getSize()];
		int pos = 0;
		// super.getBytes() puts the version and revision level in its first 4 bytes; only
		// super.getSize() bytes, 4 here, are copied.
		System.arraycopy(super.getBytes(), 0, b, pos, super.getSize());
		pos += super.getSize();
		BufferUtils.intToByteArray(vendor, b, pos, 4);
		pos += 4;
		BufferUtils.intToByteArray(audioChannelCount, b, pos, 2);
		pos += 2;
		BufferUtils.intToByteArray(audioSampleSize, b, pos, 2);
		pos += 2;
		BufferUtils.intToByteArray(compressionId, b, pos, 2);
		pos += 2;
		BufferUtils.intToByteArray(packetSize, b, pos, 2);
		pos += 2;
		// Moves the rate back into the integer half of the 16.16 field; the fraction bytes stay
		// zero.
		BufferUtils.intToByteArray(audioSampleRate << 16, b, pos, 4);
		pos += 4;
		return b;
	}
}
