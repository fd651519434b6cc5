/*
 * Stand-in, written for this project: finds and decodes MPEG audio frame headers held in byte
 * buffers (ISO 11172-3 / 13818-3), with the bit rate and sampling frequency tables of Header.
 * Not part of the jlayer release.
 */
package javazoom.jl.decoder.buffered;

import javazoom.jl.decoder.Header;

public class MP3BufferedDecoder
{
	/**
	 * Reads the 32 header bits at the start of bytes and returns them when they are a valid frame
	 * header (sync word, version, layer, bit rate and sampling frequency all allowed), else 0.
	 * A syncMode other than 0 is a header of an earlier frame: the new one must then have its version,
	 * layer and sampling frequency.
	 */
	public static int syncHeader(byte syncMode, byte[] bytes, MP3HeaderData headerData)
	{
		if (bytes == null || bytes.length < 4)
			return 0;
		int header = ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
		if ((header & 0xffe00000) != 0xffe00000)
			return 0;
		int versionBits = (header >>> 19) & 0x03;
		int layerBits = (header >>> 17) & 0x03;
		int bitrateIndex = (header >>> 12) & 0x0f;
		int frequencyBits = (header >>> 10) & 0x03;
		if (versionBits == 1 || layerBits == 0 || bitrateIndex == 0x0f || frequencyBits == 3)
			return 0;
		if (syncMode != 0 && headerData != null && headerData.header != 0 && (header & 0xfffe0c00) != (headerData.header & 0xfffe0c00))
			return 0;
		return header;
	}

	/**
	 * Decodes the header bits that syncHeader returned into headerData. offset counts bits to skip
	 * at the top of header (0 for a header that syncHeader returned).
	 */
	public static void decodeHeader(int header, int offset, MP3HeaderData headerData)
	{
		header <<= offset;
		int versionBits = (header >>> 19) & 0x03;
		headerData.header = header;
		headerData.h_version = versionBits == 3 ? Header.MPEG1 : (versionBits == 2 ? Header.MPEG2_LSF : Header.MPEG25_LSF);
		headerData.h_layer = 4 - ((header >>> 17) & 0x03);
		headerData.h_protection_bit = (header >>> 16) & 0x01;
		headerData.h_bitrate_index = (header >>> 12) & 0x0f;
		headerData.h_sample_frequency = (header >>> 10) & 0x03;
		headerData.h_padding_bit = (header >>> 9) & 0x01;
		headerData.h_mode = (header >>> 6) & 0x03;
		headerData.h_mode_extension = (header >>> 4) & 0x03;
		headerData.h_copyright = ((header >>> 3) & 0x01) != 0;
		headerData.h_original = ((header >>> 2) & 0x01) != 0;
	}

	/**
	 * The sampling frequency in Hz.
	 */
	public static int frequency(MP3HeaderData headerData)
	{
		return Header.frequencies[headerData.h_version][headerData.h_sample_frequency];
	}

	/**
	 * The number of audio samples (per channel) a frame holds.
	 */
	public static int samples_per_frame(MP3HeaderData headerData)
	{
		switch (headerData.h_layer)
		{
		case 1:
			return 384;
		case 2:
			return 1152;
		case 3:
			return headerData.h_version == Header.MPEG1 ? 1152 : 576;
		default:
			return 0;
		}
	}

	/**
	 * The size in bytes of the frame that follows the 4 header bytes (0 for the free format).
	 */
	public static int calculateFrameSize(MP3HeaderData headerData)
	{
		int bitrate = headerData.bitrate_instant();
		int frequency = frequency(headerData);
		if (bitrate <= 0 || frequency <= 0)
			return 0;
		int frameSize;
		if (headerData.h_layer == 1)
			frameSize = ((12 * bitrate / frequency) + headerData.h_padding_bit) * 4;
		else if (headerData.h_layer == 3 && headerData.h_version != Header.MPEG1)
			frameSize = (72 * bitrate / frequency) + headerData.h_padding_bit;
		else
			frameSize = (144 * bitrate / frequency) + headerData.h_padding_bit;
		return frameSize - 4;
	}
}
